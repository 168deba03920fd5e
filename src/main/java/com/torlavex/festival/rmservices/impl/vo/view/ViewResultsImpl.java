/*
 * Holds one finished view result: the view parts, tables and column types, a set of counters and
 * the document's identity. A constructor sets everything once, and the getters only read it back.
 * The short constructor delegates to the full one, so every field is assigned in one place. Lists
 * are stored read-only, and counts arrive as int and are stored as long.
 */
package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.rmservices.vo.view.ColumnType;
import com.torlavex.festival.rmservices.vo.view.Table;
import com.torlavex.festival.rmservices.vo.view.ViewPart;
import com.torlavex.festival.rmservices.vo.view.ViewResults;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

@Immutable
@ThreadSafe
public class ViewResultsImpl implements ViewResults {

    public static final long serialVersionUID = 1L;
    private final List<ViewPart> viewPart;
    private final List<Table> tableList;
    private final long tables;
    private final long tableRows;
    private final long tableCells;
    private final long requirementObjects;
    private final long targetObjectIndex;
    private final Guid documentGuid;
    private final Urn documentUrn;
    private final int startIndex;
    private final List<ColumnType> columnTypes;

    public ViewResultsImpl(final List<ViewPart> childParts, final List<Table> tableList,
            final int tables, final int tableRows, final int tableCells, final int requirementObjects,
            final int targetObjectIndex, final int startIndex, final List<ColumnType> columnTypes,
            final Guid documentGuid, final Urn documentUrn) {
        // Each list is wrapped by Collections.unmodifiableList, which throws NullPointerException
        // for a null list. The wrapper is a read-only view rather than a copy, so later changes
        // the caller makes to the passed list still show through the getters.
        this.viewPart = Collections.unmodifiableList(childParts);
        this.tableList = Collections.unmodifiableList(tableList);
        // The int counts widen to long without loss, so each count getter returns exactly the
        // value that was passed in.
        this.tables = tables;
        this.tableRows = tableRows;
        this.tableCells = tableCells;
        this.requirementObjects = requirementObjects;
        this.startIndex = startIndex;

        this.targetObjectIndex = targetObjectIndex;

        this.columnTypes = Collections.unmodifiableList(columnTypes);

        this.documentGuid = documentGuid;
        this.documentUrn = documentUrn;

    }

    /**
     * Uses the start index as the target object index.
     */
    public ViewResultsImpl(final List<ViewPart> childParts, final List<Table> tableList,
            final int tables, final int tableRows, final int tableCells, 
            final int requirementObjects, final int startIndex, final List<ColumnType> columnTypes,
            final Guid documentGuid, final Urn documentUrn) {
        // For example, with startIndex 40 both getStartIndex and getTargetObjectIndex return 40.
        this(childParts, tableList, tables, tableRows, tableCells, requirementObjects,
                startIndex, startIndex, columnTypes, documentGuid, documentUrn); 
    }

    @Override
    public List<ViewPart> getViewPartList() {
        return this.viewPart;
    }

    @Override
    public List<Table> getTableList() {
        return tableList;
    }

    @Override
    public long getEstimatedViewSize() {
        // Returns the requirement object count, so it always equals getRequirementObjectCount.
        return requirementObjects;
    }

    @Override
    public long getTableCount() {
        return tables;
    }

    @Override
    public long getTableRowCount() {
        return tableRows;
    }

    @Override
    public long getTableCellCount() {
        return tableCells;
    }

    @Override
    public long getRequirementObjectCount() {
        return requirementObjects;
    }

    @Override
    public long getTargetObjectIndex() {
        return targetObjectIndex;
    }

    @Override
    public List<ColumnType> getColumnTypes() {
        return columnTypes;
    }

    @Override
    public Guid getDocumentGuid() {
        return documentGuid;
    }

    @Override
    public int getStartIndex() {
        return startIndex;
    }
    
    @Override
    public Urn getDocumentUrn() {
        return documentUrn;
    }

}
