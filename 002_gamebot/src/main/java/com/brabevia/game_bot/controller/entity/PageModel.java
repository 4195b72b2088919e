package com.brabevia.game_bot.controller.entity;

import java.util.List;

import lombok.Data;

/**
 * One page of a history: its rows, the total row count, the page asked for (from 1) and the page count.
 */
@Data
public class PageModel<T> {

    private List<T> list;

    private int totalCount;

    private int pageIndex;

    private int pageSize;

    private int totalPage;

    public static <T> PageModel<T> toPage(List<T> list, int totalCount, int pageIndex, int pageSize) {
        PageModel<T> page = new PageModel<>();
        page.setList(list);
        page.setTotalCount(totalCount);
        page.setPageIndex(pageIndex);
        page.setPageSize(pageSize);
        // Ceiling division: 21 rows at 10 per page give 3 pages, and 0 rows give 0. pageSize must
        // be positive or this throws ArithmeticException.
        page.setTotalPage((totalCount + pageSize - 1) / pageSize);
        return page;
    }
}
