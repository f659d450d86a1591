/*
 * Immutable holder for one page of query results plus the paging figures that describe it. The
 * constructor stores all five values as given, with no check that pageId, totalPages, totalCount
 * and the list size agree.
 */
package org.galrerex.stone.commmon.base.pagination;

import java.util.List;

/**
 * 分页数据: 一页的记录及分页信息
 *
 * @param <T> 记录类型
 */
public class PaginationData<T> {

    /** 此页的记录 **/
    private final List<T> list;

    /** 当前页号, 从1开始 **/
    private final int pageId;

    /** 页大小 **/
    private final int pageSize;

    /** 总页数 **/
    private final int totalPages;

    /** 总记录数 **/
    private final long totalCount;

    /**
     * Only the list reference is stored, so later changes the caller makes to that list show
     * through getList.
     */
    public PaginationData(List<T> list, int pageId, int pageSize, int totalPages, long totalCount) {
        this.list = list;
        this.pageId = pageId;
        this.pageSize = pageSize;
        this.totalPages = totalPages;
        this.totalCount = totalCount;
    }

    public List<T> getList() {
        return list;
    }

    public int getPageId() {
        return pageId;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public long getTotalCount() {
        return totalCount;
    }
}
