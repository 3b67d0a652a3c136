package com.gardeza.commons.ui.fragments;

import androidx.fragment.app.Fragment;

/**
 * A pager page that reloads its content when the host's data changes.
 */
public abstract class RefreshableFragment extends Fragment {

    public abstract void refresh();
}
