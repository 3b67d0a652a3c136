/*
 * Pager adapter with one ItemsListFragment page per category, headed by an extra "all" page; page
 * titles come from the category names.
 */
package com.gardeza.countit.ui.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.gardeza.commons.components.SmartFragmentStatePagerAdapter;
import com.gardeza.commons.objects.Category;
import com.gardeza.countit.ui.fragments.ItemsListFragment;
import com.gardeza.inventory.R;

import java.util.List;

public class ItemsListAdapter extends SmartFragmentStatePagerAdapter {

    private List<Category> mCategories;
    /**
     * Stored as given and returned by getCategoriesVersion; nothing in this class compares it.
     */
    private int mCategoriesVersion;

    public ItemsListAdapter(FragmentManager fm, List<Category> categories, Context context, int categoriesVersion) {
        super(fm);
        // Inserts into the caller's own list, so that list grows by one and every original
        // category shifts one position right. The "all" entry at index 0 is built with -1 for both
        // numeric arguments.
        categories.add(0, new Category(context.getString(R.string.category_all), -1, -1));
        this.mCategories = categories;
        this.mCategoriesVersion = categoriesVersion;
    }

    public Category getCategory(int position) {
        return mCategories.get(position);
    }

    public List<Category> getCategories() {
        return mCategories;
    }

    @Override
    public Fragment getItem(int position) {
        return ItemsListFragment.create(mCategories.get(position));
    }

    @Override
    public int getCount() {
        return mCategories.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mCategories.get(position).getName();
    }

    public int getCategoriesVersion() {
        return mCategoriesVersion;
    }

}
