/*
 * Supplies the three pages of an item's detail pager: details, event log list and event log
 * charts. Each page is created by its fragment's factory method, and titles are read from string
 * resources once at construction.
 */
package com.gardeza.countit.ui.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.gardeza.commons.components.SmartFragmentStatePagerAdapter;
import com.gardeza.countit.ui.fragments.ItemDetailsFragment;
import com.gardeza.countit.ui.fragments.LogEventChartsFragment;
import com.gardeza.countit.ui.fragments.LogEventListFragment;
import com.gardeza.inventory.R;

public class ItemDetailsAdapter extends SmartFragmentStatePagerAdapter {
    private String[] mTitles;

    public ItemDetailsAdapter(FragmentManager fm, Context context) {
        super(fm);
        // The title array's length sets the page count, so a new page needs both a title here and
        // a branch in getItem.
        mTitles = new String[3];
        mTitles[0] = context.getString(R.string.counter_details_details);
        mTitles[1] = context.getString(R.string.counter_details_list);
        mTitles[2] = context.getString(R.string.counter_details_charts);
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to 2 return null; getCount keeps the pager within that range.
        if (position == 0) {
            return ItemDetailsFragment.create();
        } else if (position == 1) {
            return LogEventListFragment.create();
        } else if (position == 2) {
            return LogEventChartsFragment.create();
        }
        return null;
    }

    @Override
    public int getCount() {
        return mTitles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }

}
