package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.rmservices.vo.view.TableCellContent;
import com.torlavex.festival.rmservices.vo.view.TableRow;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of a table; its cells are added to the list it returns.
 */
public class TableRowImpl implements TableRow {

    private final int index;
    private final List<TableCellContent> row;

    public TableRowImpl(int index, int cellCount) {
        this.index = index;
        // cellCount only sets the initial capacity. The list starts empty, cells are added through
        // getRow(), and a negative count makes ArrayList throw IllegalArgumentException.
        this.row = new ArrayList<TableCellContent>(cellCount);
    }

    public int getIndex() {
        return index;
    }

    public List<TableCellContent> getRow() {
        return row;
    }
}
