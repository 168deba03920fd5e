package com.torlavex.festival.rmservices.vo.view;

import java.util.List;

/**
 * A row of a table: its index in the view and its cells.
 */
public interface TableRow {

    int getIndex();

    /**
     * Cells are written to the client in list order.
     */
    List<TableCellContent> getRow();
}
