/*
 * Shows one item's count, limits, total value, notes and picture, and lets the user change the
 * count. Taps on increment or decrement use the item's own step, and a long press asks for a
 * custom amount. Both paths go through requestDescription, which may ask for a note, then
 * doAction. doAction clamps the new count to the item's limits, saves it through ItemsManager,
 * updates the widget and asks an ItemDetailsActivity host to reload. mItem is the shared state: it
 * is read from ItemsManager on creation and by refresh, then changed in place by doAction.
 */
package com.gardeza.countit.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.gardeza.commons.objects.Item;
import com.gardeza.commons.ui.fragments.RefreshableFragment;
import com.gardeza.commons.utils.Utils;
import com.gardeza.countit.database.LogEvent;
import com.gardeza.countit.managers.ItemsManager;
import com.gardeza.countit.managers.PreferencesManager;
import com.gardeza.countit.ui.BaseActivity;
import com.gardeza.countit.ui.ItemDetailsActivity;
import com.gardeza.countit.util.ActivityUtils;
import com.gardeza.inventory.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ItemDetailsFragment extends RefreshableFragment implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Holds the item as last read from ItemsManager; doAction edits it in place before saving it.
     */
    private Item mItem;
    private TextView mTvCount;
    private TextView mTvName;
    private TextView mTvMin;
    private TextView mTvMax;
    private View mContainerMin;
    private View mContainerMax;
    private TextView mTvUnitary;
    private ImageView picture;
    private TextView mTvReference;
    private TextView mTvNotes;

    /**
     * Takes no arguments because onCreateView reads the item from the host activity's intent.
     */
    public static RefreshableFragment create() {
        return new ItemDetailsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_details, container, false);
        // The item's id comes from the host activity's intent under "extra_item", not from
        // fragment arguments; the item itself is read back as saved, since the page may be
        // created again after changes.
        mItem = (Item) getActivity().getIntent().getSerializableExtra("extra_item");
        mItem = ItemsManager.getInstance(getActivity()).getItem(mItem.id);

        setUiComponents(view);

        return view;
    }

    @Override
    public void refresh() {
        // Reads the item again by id, taken from the copy already held, so values saved elsewhere
        // are shown.
        mItem = ItemsManager.getInstance(getActivity()).getItem(mItem.id);
        updateContent();
    }

    private void setUiComponents(View view) {
        mTvName = (TextView) view.findViewById(R.id.tv_name);
        mTvReference = (TextView) view.findViewById(R.id.tv_reference);
        mTvNotes = (TextView) view.findViewById(R.id.tv_notes);
        picture = (ImageView) view.findViewById(R.id.iv_picture);
        mTvCount = (TextView) view.findViewById(R.id.tv_count);
        mTvMin = (TextView) view.findViewById(R.id.tv_min);
        mTvMax = (TextView) view.findViewById(R.id.tv_max);
        mTvUnitary = (TextView) view.findViewById(R.id.tv_unitary);
        mContainerMin = view.findViewById(R.id.ll_min);
        mContainerMax = view.findViewById(R.id.ll_max);

        // Short taps on increment, decrement and restart go to onClick. Only increment and
        // decrement also take long presses, which onLongClick relies on.
        view.findViewById(R.id.tv_decrement).setOnClickListener(this);
        view.findViewById(R.id.tv_increment).setOnClickListener(this);
        view.findViewById(R.id.tv_restart).setOnClickListener(this);

        view.findViewById(R.id.tv_decrement).setOnLongClickListener(this);
        view.findViewById(R.id.tv_increment).setOnLongClickListener(this);

        updateContent();
    }

    /**
     * Each text view is hidden when its field is empty, so no blank rows are shown.
     */
    private void updateContent() {
        mTvName.setText(mItem.title);
        mTvName.setVisibility(TextUtils.isEmpty(mItem.title) ? View.GONE : View.VISIBLE);

        mTvReference.setText(mItem.reference);
        mTvReference.setVisibility(TextUtils.isEmpty(mItem.reference) ? View.GONE : View.VISIBLE);

        mTvNotes.setText(mItem.notes);
        mTvNotes.setVisibility(TextUtils.isEmpty(mItem.notes) ? View.GONE : View.VISIBLE);

        mTvCount.setText(Utils.formatNumber(mItem.current));

        // A unit value of 0 hides the total. Otherwise the total is unit value times count; for
        // example, 2.5 and 4 show a formatted 10 in parentheses.
        if (mItem.unitaryValue == 0) {
            mTvUnitary.setVisibility(View.GONE);
        } else {
            mTvUnitary.setText("(" + Utils.formatNumber(mItem.unitaryValue * mItem.current) + ")");
            mTvUnitary.setVisibility(View.VISIBLE);
        }

        // hasLimitMin and hasLimit decide whether limitMin and limit are shown at all, matching
        // doAction, which clamps only when these flags are set.
        if (mItem.hasLimitMin) {
            mContainerMin.setVisibility(View.VISIBLE);
            mTvMin.setText(Utils.formatNumber(mItem.limitMin));
        } else {
            mContainerMin.setVisibility(View.GONE);
        }

        if (mItem.hasLimit) {
            mContainerMax.setVisibility(View.VISIBLE);
            mTvMax.setText(Utils.formatNumber(mItem.limit));
        } else {
            mContainerMax.setVisibility(View.GONE);
        }

        // The picture is loaded from a local file path; a null path hides the image view.
        if (mItem.imagePath != null) {
            Picasso.get().load(new File(mItem.imagePath)).into(picture);
            picture.setVisibility(View.VISIBLE);
        } else {
            picture.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_increment: {
                // Both buttons use the item's configured step, and the boolean carries the
                // direction.
                requestDescription(true, mItem.increment);
                break;
            }
            case R.id.tv_decrement: {
                requestDescription(false, mItem.increment);
                break;
            }
            case R.id.tv_restart: {
                // restoreItemsValue takes a list, so the single item is wrapped in one.
                List<Item> itemsToReset = new ArrayList<>();
                itemsToReset.add(mItem);
                ItemsManager.getInstance(getActivity()).restoreItemsValue(itemsToReset, false);

                // Only an ItemDetailsActivity host is told to reload; other hosts get no refresh
                // from here.
                if (getActivity() instanceof ItemDetailsActivity) {
                    ((ItemDetailsActivity) getActivity()).reloadData();
                }
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only tv_increment and tv_decrement have this listener, so any view other than increment
        // means decrement.
        final boolean isIncrement = (v.getId() == R.id.tv_increment);

        new MaterialDialog.Builder(getActivity()).title(isIncrement ? R.string.increment_by : R.string.decrement_by)
                .customView(R.layout.dialog_value_picker, false)
                .cancelable(true)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .autoDismiss(true)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        EditText view = (EditText) dialog.findViewById(R.id.et_value);
                        if (TextUtils.isEmpty(view.getText())) {
                            //ignored when empty
                            return;
                        }

                        // The field takes numbers, but a lone "." or "-" is no number and is
                        // ignored too.
                        double number;
                        try {
                            number = Double.parseDouble(view.getText().toString());
                        } catch (NumberFormatException ignored) {
                            return;
                        }

                        // Without the "limits" purchase, amounts with a fractional part are
                        // refused and showDecimalDialog is shown instead. Whole numbers pass for
                        // everyone; for example, 2.5 is blocked and 3 is allowed.
                        if (!((BaseActivity) getActivity()).getInAppPurchaseManager()
                                .hasSku("limits") && com.gardeza.countit.util.Utils.isDecimal(number)) {
                            com.gardeza.countit.util.Utils.showDecimalDialog(getActivity());
                            return;
                        }

                        requestDescription(isIncrement, number);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        // Ignore
                    }
                }).show();
        // Returning true consumes the long press, so no click and no step change follows it.
        return true;
    }

    /**
     * When the item asks for descriptions, a dialog offers Done, which passes the typed text
     * (possibly empty), Skip, which passes null, and Cancel, which changes nothing. Without that
     * flag the change is applied at once with no description.
     */
    private void requestDescription(final boolean isIncrement, final double change) {
        if (mItem.requestDescription) {
            new MaterialDialog.Builder(getActivity()).title(R.string.description_dialog_title)
                    .customView(R.layout.dialog_description, false)
                    .cancelable(true)
                    .positiveText(R.string.done)
                    .neutralText(R.string.skip)
                    .negativeText(R.string.cancel)
                    .autoDismiss(true)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            EditText view = (EditText) dialog.findViewById(R.id.et_description);
                            doAction(isIncrement, change, view.getText().toString());
                        }

                        @Override
                        public void onNeutral(MaterialDialog dialog) {
                            doAction(isIncrement, change, null);
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            //ignored
                        }
                    }).show();
        } else {
            doAction(isIncrement, change, null);
        }
    }

    private void doAction(boolean isIncrement, double change, String description) {
        boolean limitReached;
        boolean vibrate = PreferencesManager.isVibrate(getActivity());

        //Calculate the new value without going over limits
        LogEvent.EventType type;
        if (isIncrement) {
            // BigDecimal.valueOf uses each double's shortest decimal text, so 0.1 plus 0.2 gives
            // 0.3 rather than the binary sum 0.30000000000000004.
            double value = BigDecimal.valueOf(mItem.current).add(BigDecimal.valueOf(change)).doubleValue();
            Timber.d("increment current=" + mItem.current + ";increment=" + change + ";value=" + value+";description="+description);
            // Clamping on increment: with count 8, step 5 and limit 10, the value 13 exceeds 10,
            // so the count becomes 10 and limitReached is true. Without hasLimit the count grows
            // freely.
            limitReached = mItem.hasLimit && value > mItem.limit;
            if (limitReached) {
                mItem.current = mItem.limit;
            } else {
                mItem.current = value;
            }
            type = LogEvent.EventType.INCREMENT;
        } else {
            double value = BigDecimal.valueOf(mItem.current).subtract(BigDecimal.valueOf(change)).doubleValue();
            Timber.d("decrement current=" + mItem.current + ";increment=" + change + ";value=" + value+";description="+description);
            // Clamping on decrement: with count 2, step 5 and minimum 0, the value -3 is below 0,
            // so the count becomes 0. Without hasLimitMin the count can go negative.
            limitReached = mItem.hasLimitMin && value < mItem.limitMin;
            if (limitReached) {
                mItem.current = mItem.limitMin;
            } else {
                mItem.current = value;
            }
            type = LogEvent.EventType.DECREMENT;
        }

        // The timestamp is set on every change, clamped or not, before saving.
        mItem.timestamp = System.currentTimeMillis();

        // With vibration on, the flag passed to vibrate tells whether a limit was hit. With
        // vibration off, only a limit hit gives feedback, as a toast.
        if (limitReached) {
            if (vibrate) {
                Utils.vibrate(getActivity(), true);
            } else {
                Toast.makeText(getActivity(), R.string.item_max_limit_reached, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (vibrate) {
                Utils.vibrate(getActivity(), false);
            }
        }

        // Saving comes before the widget update and the reload so both read the new count.
        // limitReached, the event type and the description are passed along with the item.
        ItemsManager.getInstance(getActivity()).updateItem(mItem, limitReached, type, description, false, false);
        ActivityUtils.updateWidget(getActivity());
        if (getActivity() instanceof ItemDetailsActivity) {
            ((ItemDetailsActivity) getActivity()).reloadData();
        }
    }
}
