/*
 * Replaces the spinner's own popup. Each click builds a new dialog whose grid shows the adapter's
 * drop-down views, and it ends either in a selection or a hand-off to the add callback. mPopup
 * holds the dialog only while it is open and is cleared after either action.
 */
package com.gardeza.countit.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.gardeza.inventory.R;

/**
 * A spinner that shows its items in a grid inside a dialog. The grid uses the
 * spinner's adapter, and the dialog has an add button that calls the add listener.
 */
public class GridSpinner extends Spinner {

    private Dialog mPopup;
    private View.OnClickListener mAddListener;

    public GridSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GridSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridSpinner(Context context) {
        super(context);
    }

    @Override
    public boolean performClick() {
        Context context = getContext();
        mPopup = new Dialog(context, R.style.ModernDialog);
        LayoutInflater inflater = LayoutInflater.from(context);

        View layout = inflater.inflate(R.layout.dialog_grid, null, false);
        final GridView view = (GridView) layout.findViewById(R.id.gv_colors);
        view.setAdapter(new BaseAdapter() {
            // The spinner's adapter is captured once, when the dialog is built. Setting a
            // different adapter while the dialog is open does not change the grid.
            private SpinnerAdapter mAdapter = getAdapter();

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Drop-down views are reused so the grid cells look like the spinner's own
                // drop-down rows.
                return mAdapter.getDropDownView(position, convertView, parent);
            }

            @Override
            public long getItemId(int position) {
                return mAdapter.getItemId(position);
            }

            @Override
            public Object getItem(int position) {
                return mAdapter.getItem(position);
            }

            @Override
            public int getCount() {
                return mAdapter.getCount();
            }
        });

        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // setSelection updates the spinner just as picking from a normal drop-down would,
                // and then the dialog closes.
                setSelection(position);
                mPopup.dismiss();
                mPopup = null;
            }
        });

        layout.findViewById(R.id.bt_add).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the callback runs. setOnAddListener must have been
                // called first, because mAddListener is invoked without a check.
                mPopup.dismiss();
                mPopup = null;
                mAddListener.onClick(v);
            }
        });

        mPopup.setContentView(layout);
        mPopup.show();
        return true;
    }

    public void setOnAddListener(OnClickListener addListener) {
        this.mAddListener = addListener;
    }
}
