/*
 * Request body for a paged list call, serialized by Jackson with null fields omitted. The
 * three-argument constructor derives skip and limit from the page number and size and sets a
 * default sort. The no-argument constructor leaves filter and sort null, so they are not sent.
 */
package com.privivel.uploader.model;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PagedRequest {

    private Filter filter;
    private boolean allrecords;
    private int page;
    private int pagesize;
    private int skip;
    private int limit;

    private String sortField;
    private String sortOrder;

    public PagedRequest() {}

    public PagedRequest(Filter filter, int page, int pageSize) {
        this.filter = filter;
        this.page = page;
        this.pagesize = pageSize;
        // Pages count from 1: page 3 with size 20 gives skip 40 and limit 20. The setters do not
        // redo this, so changing page or pagesize later leaves skip and limit as they were.
        this.skip = (page - 1) * pageSize;
        this.limit = pageSize;

        this.sortField = "order_date";
        this.sortOrder = "desc";
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public boolean isAllrecords() {
        return allrecords;
    }

    public void setAllrecords(boolean allrecords) {
        this.allrecords = allrecords;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPagesize() {
        return pagesize;
    }

    public void setPagesize(int pagesize) {
        this.pagesize = pagesize;
    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public String getSortField() {
        return sortField;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }
}
