package com.gardeza.commons.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A category items can belong to. Equality is by id only, so copies read back from a bundle or a
 * backup match the cached ones; the SerializedName keys are part of the backup format.
 */
public class Category implements Serializable {

    @SerializedName("name")
    private String mName;

    @SerializedName("id")
    private int mId;

    @SerializedName("order")
    private int mOrder;

    public Category(String name, int id, int order) {
        this.mName = name;
        this.mId = id;
        this.mOrder = order;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public int getId() {
        return mId;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        this.mOrder = order;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Category)) {
            return false;
        }
        return mId == ((Category) o).mId;
    }

    @Override
    public int hashCode() {
        return mId;
    }
}
