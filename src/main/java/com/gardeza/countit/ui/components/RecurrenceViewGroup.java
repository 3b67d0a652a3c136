/*
 * Lets the user pick an action and a repeat rule (none, hourly, or daily with an interval) and
 * turns that choice into rule text. Both spinners report to onItemSelected, which stores each
 * chosen position in its ListSpinnerAdapter. getRecurrenceRule and updateIntervalLabels read the
 * recurrence adapter's index, not the spinner's. setValues fills the controls from a saved rule
 * and raises ignoreSelection so the selection callback it causes keeps the loaded interval. Every
 * edit to the interval field, including edits made by code, refreshes the plural labels around it.
 */
package com.gardeza.countit.ui.components;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.codetroopers.betterpickers.recurrencepicker.EventRecurrence;
import com.gardeza.commons.components.MySpinner;
import com.gardeza.countit.automation.Action;
import com.gardeza.inventory.R;

public class RecurrenceViewGroup extends RelativeLayout implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    private MySpinner spAction;
    private MySpinner spRecurrence;
    private ListSpinnerAdapter recurrenceAdapter;
    private ListSpinnerAdapter actionAdapter;
    private View repeatPeriodContainer;
    private EditText etInterval;
    private TextView tvIntervalType1;
    private TextView tvIntervalType2;
    /**
     * Set by setValues before a programmatic selection and cleared by the next non-zero recurrence
     * selection. That selection then keeps the interval setValues wrote instead of resetting it to
     * 1.
     */
    private boolean ignoreSelection;

    public RecurrenceViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        View view = inflate(context, R.layout.custom_view_recurrence_container, this);

        spAction = (MySpinner) view.findViewById(R.id.sp_action);
        // The action spinner lists every Action constant in declaration order, so a spinner
        // position equals the constant's ordinal, which setValues relies on.
        actionAdapter = new ListSpinnerAdapter(context, Action.values());
        spAction.setAdapter(actionAdapter);
        spAction.setOnItemSelectedListener(this);

        spRecurrence = (MySpinner) view.findViewById(R.id.sp_recurrence);
        // Recurrence positions are fixed by the code: 0 means no repeat, 1 hourly and 2 daily, so
        // the string array must keep that order.
        recurrenceAdapter = new ListSpinnerAdapter(context, getResources().getStringArray(R.array.my_recurrence_freq));
        spRecurrence.setAdapter(recurrenceAdapter);
        spRecurrence.setOnItemSelectedListener(this);

        etInterval = (EditText) view.findViewById(R.id.et_interval);
        tvIntervalType1 = (TextView) view.findViewById(R.id.tv_interval_type_1);
        tvIntervalType2 = (TextView) view.findViewById(R.id.tv_interval_type_2);

        repeatPeriodContainer = findViewById(R.id.ll_interval);

        //listening on input edition
        etInterval.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Update plurals
                updateIntervalLabels();
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == spAction) {
            actionAdapter.setSelectedIndex(position);
        } else if (parent == spRecurrence) {
            // Position 0 hides the interval row with INVISIBLE rather than GONE, so the row still
            // takes its space in the layout.
            if (position == 0) {
                // no recurrence
                repeatPeriodContainer.setVisibility(INVISIBLE);
            } else {
                repeatPeriodContainer.setVisibility(VISIBLE);
                // A pick by the user resets the interval to 1. A pick caused by setValues only
                // clears the flag, since setValues has already written the saved interval and this
                // callback may arrive afterwards.
                if (!ignoreSelection) {
                    etInterval.setText(String.valueOf(1));
                } else {// Ignore selection because not from the user
                    ignoreSelection = false;
                }
            }

            // The adapter index must be set before updateIntervalLabels, which reads it to choose
            // hourly or daily wording.
            recurrenceAdapter.setSelectedIndex(position);
            updateIntervalLabels();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Returns null when no repeat is chosen. Otherwise position 1 gives HOURLY and any other
     * position gives DAILY. An interval of 0 or 1, or text that is not an integer such as an empty
     * field, is stored as 0, which setValues reads back as 1. Example: daily with "3" yields
     * interval 3.
     */
    public String getRecurrenceRule() {
        if (recurrenceAdapter.getSelectedIndex() == 0) {
            return null;
        } else {
            EventRecurrence eventRecurrence = new EventRecurrence();
            eventRecurrence.freq = recurrenceAdapter.getSelectedIndex() == 1 ? EventRecurrence.HOURLY : EventRecurrence.DAILY;
            int interval = 0;
            try {
                interval = Integer.valueOf(etInterval.getText().toString());
            } catch (NumberFormatException e) {
            }

            if (interval <= 1) {
                eventRecurrence.interval = 0;
            } else {
                eventRecurrence.interval = interval;
            }

            return eventRecurrence.toString();
        }
    }

    /**
     * Reads the spinner's own position and maps it to an Action through Action.valueAt.
     */
    public Action getRecurrenceAction() {
        return Action.valueAt(spAction.getSelectedItemPosition());
    }

    @Override
    public void onClick(View v) {
        // Ignored
    }

    /**
     * A null rule selects "no repeat" and a null action selects the first action. Frequencies
     * other than HOURLY and DAILY leave the recurrence spinner where it is.
     */
    public void setValues(final EventRecurrence eventRecurrence, Action action) {
        if (eventRecurrence == null) {
            spRecurrence.setSelection(0);
        } else {
            ignoreSelection = true;

            if (eventRecurrence.freq == EventRecurrence.HOURLY) {
                spRecurrence.setSelection(1);
            } else if (eventRecurrence.freq == EventRecurrence.DAILY) {
                spRecurrence.setSelection(2);
            }

            // Interval 0 counts as unset and is shown as 1. Setting the text also fires the
            // TextWatcher, which updates the labels.
            if (eventRecurrence.interval == 0) {
                etInterval.setText(String.valueOf(1));
            } else {
                etInterval.setText(String.valueOf(eventRecurrence.interval));
            }
        }

        if (action == null) {
            spAction.setSelection(0);
        } else {
            spAction.setSelection(action.ordinal());
        }
    }

    /**
     * Chooses the plural resource from the selected frequency and returns early for "no repeat".
     * The quantity comes from the interval field and stays 1 when the text is not an integer. The
     * plural string is split at its %d placeholder: the text before it goes to the first label and
     * the text after it to the second, so the two labels frame the number field.
     */
    private void updateIntervalLabels() {
        int res;
        if (recurrenceAdapter.getSelectedIndex() == 1) {
            res = R.plurals.recurrence_interval_hourly;
        } else if (recurrenceAdapter.getSelectedIndex() == 2) {
            res = R.plurals.recurrence_interval_daily;
        } else {
            return;
        }

        int quantity = 1; //default value
        try {
            quantity = Integer.valueOf(etInterval.getText().toString());
        } catch (NumberFormatException e) {
        }

        String[] parts = getResources()
                .getQuantityString(res, quantity)
                .split("%d");

        tvIntervalType1.setText(parts[0]);
        tvIntervalType2.setText(parts[1]);
    }
}
