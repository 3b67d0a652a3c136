/*
 * Backup wrapper that Gson maps to the JSON keys counters, version and timestamp. The constructor
 * sets the timestamp to its moment of creation, and no getter exposes it.
 */
package com.gardeza.countit.backup;

import com.google.gson.annotations.SerializedName;
import com.gardeza.commons.objects.Item;

import java.util.Date;
import java.util.List;

public class ItemsList {

    @SerializedName("counters")
    private List<Item> mItems;

    @SerializedName("version")
    private String mVersion;

    @SerializedName("timestamp")
    private Date mDate;

    public ItemsList(List<Item> items, String version) {
        this.mItems = items;
        this.mVersion = version;
        this.mDate = new Date();
    }

    public List<Item> getItems() {
        return mItems;
    }

    public String getVersion() {
        return mVersion;
    }
}
