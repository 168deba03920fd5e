package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.rmservices.vo.view.Table;
import com.torlavex.festival.rmservices.vo.view.TableRow;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of a page; its rows are added to the list it returns.
 */
public class TableImpl implements Table {

    private final int index;
    /**
     * Created once and returned live. Callers fill the table by adding to getRows(), and the list
     * is never replaced.
     */
    private final List<TableRow> rows = new ArrayList<TableRow>();

    public TableImpl(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public List<TableRow> getRows() {
        return rows;
    }
}
