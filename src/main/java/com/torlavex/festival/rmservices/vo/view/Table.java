package com.torlavex.festival.rmservices.vo.view;

import java.util.List;

/**
 * A table in a page of a view: its index in the view and its rows.
 */
public interface Table {

    int getIndex();

    /**
     * Written to the client in list order.
     */
    List<TableRow> getRows();
}
