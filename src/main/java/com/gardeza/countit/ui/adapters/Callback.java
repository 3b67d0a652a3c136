/*
 * Lets a row's checkbox report a category's new checked state to its adapter.
 */
package com.gardeza.countit.ui.adapters;

import com.gardeza.commons.objects.Category;

interface Callback {
    public void onCheckedChanged(Category category, boolean checked);
}
