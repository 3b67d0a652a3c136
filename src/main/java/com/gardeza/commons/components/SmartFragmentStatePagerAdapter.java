/*
 * Wraps FragmentStatePagerAdapter's create and destroy calls to mirror its live fragments in a
 * SparseArray keyed by position. instantiateItem adds or replaces an entry, and destroyItem drops
 * it. The map therefore holds only pages the pager currently keeps. refreshFragments walks that
 * map and calls refresh on each page that is a RefreshableFragment.
 */
package com.gardeza.commons.components;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.gardeza.commons.ui.fragments.RefreshableFragment;

/**
 * Keeps the fragments the pager currently holds, by position, so the host can reach and refresh
 * them.
 */
public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Holds at most one fragment per position, because a position instantiated again overwrites
     * its entry.
     */
    private SparseArray<Fragment> mRegisteredFragments = new SparseArray<>();

    public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // super may hand back the fragment it already holds for this position, so registering it
        // again keeps the same instance.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mRegisteredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removed by position, so the entry goes whatever object it held.
        mRegisteredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Null when the pager holds no fragment at that position.
     */
    public Fragment getRegisteredFragment(int position) {
        return mRegisteredFragments.get(position);
    }

    public void refreshFragments() {
        // Non-refreshable pages are skipped, and an empty map does nothing.
        for (int i = 0; i < mRegisteredFragments.size(); i++) {
            Fragment fragment = mRegisteredFragments.valueAt(i);
            if (fragment instanceof RefreshableFragment) {
                ((RefreshableFragment) fragment).refresh();
            }
        }
    }
}
