/*
 * Sorts categories in ascending order of getOrder(), so lower order values come first.
 */
package com.gardeza.countit.util;

import com.gardeza.commons.objects.Category;

import java.util.Comparator;

public class CategoryComparator implements Comparator<Category> {

    @Override
    public int compare(Category left, Category right) {
        return left.getOrder() - right.getOrder();
    }
}
