package com.gardeza.countit.automation;

import com.gardeza.inventory.R;

/**
 * What a scheduled recurrence does to an item. The ordinal is stored in item_recurrence_action
 * and is the position in the action spinner, so the constants must keep their order; 0 (RESTART)
 * is what items without an action store.
 */
public enum Action {
    RESTART, INCREMENT, DECREMENT;

    public static Action valueAt(int position) {
        return values()[position];
    }

    public int getString() {
        switch (this) {
            case INCREMENT:
                return R.string.recurrence_action_increment;
            case DECREMENT:
                return R.string.recurrence_action_decrement;
            default:
                return R.string.recurrence_action_restart;
        }
    }
}
