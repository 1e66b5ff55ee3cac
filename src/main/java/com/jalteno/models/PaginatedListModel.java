/*
 * Wraps one page of results of any element type together with paging counters and next/previous
 * flags supplied by the caller. It computes nothing itself and has no setters.
 */
package com.jalteno.models;

import java.util.List;

public class PaginatedListModel<T> {

    private List<T> collection;

    private int totalCount;

    private int position;

    private int size;

    private boolean hasnext;

    private boolean hasprevious;

    private int totalPageCount;

    /**
     * The constructor takes totalPageCount third, before position and size, which differs from the
     * field order; all values are stored as given, without range checks.
     */
    public PaginatedListModel(List<T> collection, int totalCount, int totalPageCount, int position, int size, boolean hasnext, boolean hasprevious) {
        this.collection = collection;
        this.totalCount = totalCount;
        this.position = position;
        this.size = size;
        this.hasnext = hasnext;
        this.hasprevious = hasprevious;
        this.totalPageCount = totalPageCount;
    }

    public List<T> getCollection() {
        return collection;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getPosition() {
        return position;
    }

    public int getSize() {
        return size;
    }

    public boolean isHasnext() {
        return hasnext;
    }

    public int getTotalPageCount() {
        return totalPageCount;
    }

    public boolean isHasprevious() {
        return hasprevious;
    }
}
