/*
 * Shared keys for the inventory-update broadcast and its extras, plus integer codes used across
 * the store package.
 */
package com.gardeza.iap.iap;

class Constants {

    static final String ACTION_INVENTORY_UPDATE = "action_inventory_update";

    static final String EXTRA_SUCCESS = "extra_success";
    static final String EXTRA_MESSAGE = "extra_message";

    static final int INVALID_ID = -1;

    static final int PLAY_UNLOCK_CODE = 1003;
}
