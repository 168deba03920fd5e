/*
 * Read-only result of a view query: view parts and tables, counts of tables, rows, cells and
 * requirement objects, the start and target indexes, column types, and the document's Guid and
 * Urn.
 */
package com.torlavex.festival.rmservices.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;

import java.util.List;

public interface ViewResults {

    List<ViewPart> getViewPartList();

    List<Table> getTableList();

    long getEstimatedViewSize();

    long getTableCount();

    long getTableRowCount();

    long getTableCellCount();

    long getRequirementObjectCount();

    long getTargetObjectIndex();

    int getStartIndex();

    List<ColumnType> getColumnTypes();

    Guid getDocumentGuid();

    Urn getDocumentUrn();
}
