/*
 * Serializable paging state: the only constructor sets page number and page size, overwriting the
 * 1 and 8 defaults, while totalPage and totalCount hold totals.
 */
package com.cylenor.meeting.entity;

import java.io.Serializable;

public class Page implements Serializable {
    /**
     * 当前页面的页码
     */
    public int page=1;
    //当前页面的记录数量
    public int count=8;

    /**
     * 总页数
     */
    public int totalPage;    //总页数
    public int totalCount;   //总记录数
    public Page(int page, int count) {
        this.page = page;
        this.count = count;
    }
}
