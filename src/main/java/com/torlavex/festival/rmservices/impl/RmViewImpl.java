/*
 * Builds the value objects a client needs to show a document module through a view: view
 * definitions, headings, paged view content and find results. Each public call looks up the module
 * through the data-model finder, asks it for view data, and converts that data into result
 * objects. Paged content goes through getColumnTypes, which produces one column type per view
 * column, and then through makeViewFromHierarchyObjects, which splits the page into plain view
 * parts and table rows and fills their cells column by column. The column-type list and the view's
 * column list must therefore match in order and length. For baselined documents, attribute guids
 * are mapped to their baseline equivalents, and object guids are mapped back to live guids before
 * discussion indicators are looked up. All fields are final collaborators set in the constructor,
 * and no other state is kept between calls.
 */
package com.torlavex.festival.rmservices.impl;

import com.torlavex.festival.datalayer.DataModelFinder;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.Column;
import com.torlavex.festival.datamodel.api.DataModelUtilities;
import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.ExternalLink;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.Link;
import com.torlavex.festival.datamodel.api.ViewContentElement;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.impl.data.PageContent;
import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;
import com.torlavex.festival.generalservices.accesscontrol.UserPermissionsImpl;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.util.UrnUtils;
import com.torlavex.festival.rmservices.RmAddressing;
import com.torlavex.festival.rmservices.RmDiscussions;
import com.torlavex.festival.rmservices.RmServicesGlobalisationKey;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.impl.util.RmServicesCommons;
import com.torlavex.festival.rmservices.impl.vo.core.AttributeValueImpl;
import com.torlavex.festival.rmservices.impl.vo.core.ExternalLinkContentImpl;
import com.torlavex.festival.rmservices.impl.vo.core.InternalLinkContentImpl;
import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;
import com.torlavex.festival.rmservices.impl.vo.view.AppliedViewIdImpl;
import com.torlavex.festival.rmservices.impl.vo.view.CellContentImpl;
import com.torlavex.festival.rmservices.impl.vo.view.ColumnImpl;
import com.torlavex.festival.rmservices.impl.vo.view.ColumnTypeImpl;
import com.torlavex.festival.rmservices.impl.vo.view.FindResultImpl;
import com.torlavex.festival.rmservices.impl.vo.view.HeadingDefinitionImpl;
import com.torlavex.festival.rmservices.impl.vo.view.TableCellContentImpl;
import com.torlavex.festival.rmservices.impl.vo.view.TableImpl;
import com.torlavex.festival.rmservices.impl.vo.view.TableRowImpl;
import com.torlavex.festival.rmservices.impl.vo.view.ViewDefinitionImpl;
import com.torlavex.festival.rmservices.impl.vo.view.ViewDefinitionResultsImpl;
import com.torlavex.festival.rmservices.impl.vo.view.ViewPartImpl;
import com.torlavex.festival.rmservices.impl.vo.view.ViewResultsImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.ExternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.InternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.LinkContent;
import com.torlavex.festival.rmservices.vo.core.ValueType;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;
import com.torlavex.festival.rmservices.vo.view.CellContent;
import com.torlavex.festival.rmservices.vo.view.ColumnType;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.rmservices.vo.view.FindResult;
import com.torlavex.festival.rmservices.vo.view.HeadingDefinition;
import com.torlavex.festival.rmservices.vo.view.Table;
import com.torlavex.festival.rmservices.vo.view.TableRow;
import com.torlavex.festival.rmservices.vo.view.ViewDefinitionResults;
import com.torlavex.festival.rmservices.vo.view.ViewPart;
import com.torlavex.festival.rmservices.vo.view.ViewResults;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

/**
 * Helper class that serves only to separate out the implementation of the view-related aspects of the RmService
 */

@ThreadSafe
@Immutable
public class RmViewImpl extends BaseRmService implements RmView {

	

	
	/**
	 * Resolves guids to hierarchy objects such as document modules, and supplies URN utilities and
	 * the guids of the last-modified attribute definitions.
	 */
	private final DataModelFinder dataModelFinder;
	/**
	 * Supplies, per object, whether discussions exist, keyed by live object guid.
	 */
	private final RmDiscussions rmdiscussions;
	/**
	 * Maps between live and baseline guids, for both objects and attribute definitions.
	 */
	private final RmAddressing rmaddressing;
	
	/**
	 * Shared helpers that build attribute values, combine user permissions and convert date
	 * attribute strings to long timestamps.
	 */
	private final RmServicesCommons rmServicesCommons;
	

	/**
	 * The message source goes to the base class, and getMessageSource later reads it back to build
	 * the placeholder text on link contents.
	 */
	public RmViewImpl(MessageSource messageSource,
					DataModelFinder dataModelFinder,
					RmServicesCommons rmServicesCommons,
					RmDiscussions rmdiscussions,
					RmAddressing rmaddressing
					){
		
		super(messageSource);
		this.dataModelFinder = dataModelFinder;
		this.rmServicesCommons = rmServicesCommons;
		this.rmdiscussions = rmdiscussions;
		this.rmaddressing = rmaddressing;
	}
	
	
	/**
	 * {@inheritDoc}
	 */	
	public ViewDefinitionResults<DocumentViewDefinition> getViewDefinitions(Guid document) {
		
		// Only modules have view definitions. Any other guid gets an empty, non-null list rather
		// than null, so callers can always iterate the result.
		ViewDefinitionResultsImpl<DocumentViewDefinition> results = new ViewDefinitionResultsImpl<DocumentViewDefinition>();
		
		// Folders have no views
		
		if(!document.isModule()) {
			
			results.setDefinitions(new ArrayList<DocumentViewDefinition>());
			return results;
		}
		
		// The cast assumes that a guid reporting isModule resolves to a Document.
		Document moduleNode = (Document) dataModelFinder.findHierarchyObject(document);
		List<ViewDefinition> viewDefs = moduleNode.getViewGuids();
		
		List<DocumentViewDefinition> viewDefsList = new ArrayList<DocumentViewDefinition>(viewDefs.size());
		
		// Produces one value object per view definition, in the order the module returns them.
		for(ViewDefinition viewDef : viewDefs){
			viewDefsList.add(constructViewDefinitionValueObject(viewDef));
		}
		
		results.setDefinitions(viewDefsList);
		return results;
		

	}
	
	/**
	 * {@inheritDoc}
	 */	
	public List<HeadingDefinition> getViewHeadings(Guid documentId,Guid viewId) {
		
		Document moduleNode = (Document) dataModelFinder.findHierarchyObject(documentId);
		
		// A soft-deleted module is rejected before any heading data is read.
		if (moduleNode.isSoftDeleted()){
			throw new DataModelException(DataModelException.Reason.OBJECT_DELETED, new Object[] { moduleNode.getGuid() });
		}
		
		List<ViewContentElement> vhc = moduleNode.getViewHeadings(viewId).getObjectViewInfo();
		
		List<HeadingDefinition> lhd = new ArrayList<HeadingDefinition>(vhc.size());
		
		Iterator<ViewContentElement> iterator = vhc.iterator();
		while(iterator.hasNext()){
			ViewContentElement vce = iterator.next();
			String headerText;
			// An unreadable heading still appears in the list with its level, paragraph number and
			// guid, but its text is blanked. This keeps the heading outline complete without
			// exposing the text.
			if (vce.getPermissions().isReadable()) {
				headerText = vce.getHeaderText();
				}
			else {
				headerText = "";
				}
				
			HeadingDefinitionImpl hdi = new HeadingDefinitionImpl(headerText, vce.getLevel(), vce.getParaNum(), vce.getGuid());
			
			lhd.add(hdi);
		}
		
		return lhd;
	}
	
	/**
	 * {@inheritDoc}
	 */	
	public Guid getRowHeading(Guid documentId,
							  Guid viewId,
							  Guid rowGuid,
							  int maxAcceptableLevel) {
		
		
		// Walk up the headings of this row until one is found at a level
		// no greater than the max acceptable level; null if there is none.
		

		Document moduleNode = (Document) dataModelFinder.findHierarchyObject(documentId);
		// Each lookup returns the heading element above the given object. The loop climbs one
		// heading per step and stops at the first one whose level is at most maxAcceptableLevel.
		// For example, with a maximum of 1 and a chain of headings at levels 3, 2 and 1, it stops
		// on the level-1 heading. If the chain ends before that, vce becomes null and the method
		// returns null.
		ViewContentElement vce;
		
		vce = moduleNode.getRowHeadingViewContentElement(viewId, rowGuid);
		while (vce != null && vce.getLevel() > maxAcceptableLevel) {
			vce = moduleNode.getRowHeadingViewContentElement(viewId, vce.getGuid());
		}
		return (vce == null ? null : vce.getGuid());
	}

	/**
	 * {@inheritDoc}
	 */
	public AppliedViewId getAppliedViewId(String serialisedState){
		// The serialised form is "className@state". The part before the first '@' names a class,
		// and the rest is handed to that class's setState.
		if (null == serialisedState) {
			throw new DataModelException(DataModelException.Reason.INVALID_PARAMETER,
					new Object[] { "SerialisedState should not be null" });
		}

		
		ViewIdRestorer appliedViewId = null;
		
		final int middleIndex = serialisedState.indexOf("@");
		
		// A result of -1 means there is no '@', and 0 means the class name is empty. Both are
		// rejected as invalid parameters.
		if(middleIndex <= 0) {
			throw new DataModelException(DataModelException.Reason.INVALID_PARAMETER,
					new Object[] { "Cannot find class name representation" });
		}

		// For example, "a.b.C@xyz" gives className "a.b.C" and classState "xyz". When '@' is the
		// last character, the state is the empty string.
		final String className = serialisedState.substring(0, middleIndex);
		final int startOfRemainder = Math.min(middleIndex + 1, serialisedState.length());
		final String classState = serialisedState.substring(startOfRemainder);
		
		// ... and use it to make the correct sort of AppliedViewIdImpl
		
		try
		{
			// only classes that restore view ids may be instantiated
			Class<?> theClass = Class.forName(className, false, RmViewImpl.class.getClassLoader());
			// The class is loaded without initialising it. asSubclass throws unless it implements
			// ViewIdRestorer, and that failure is reported as ERROR_LOADING_CLASS, like a missing
			// class or a failing no-argument constructor.
			appliedViewId = theClass.asSubclass(ViewIdRestorer.class).newInstance();
		}
		catch (final Exception e)
		{
			throw new InternalException(
					InternalException.Reason.ERROR_LOADING_CLASS,
					e,
					new Object[] { className } );
		}
		
		// .. and then set the AppliedViewId from its mid-tier serialised form
		
		appliedViewId.setState(classState);
		
		// The cast only succeeds if the restored class also implements AppliedViewId. This is not
		// checked inside the try block.
		return  (AppliedViewId)appliedViewId;
	}
	
	
	/**
	 * {@inheritDoc}
	 */	
	public com.torlavex.festival.rmservices.vo.view.ViewDefinition getViewDefinition(Guid documentId, Guid viewId) {
		
		// Non-module guids give null here, unlike getViewDefinitions, which returns an empty
		// result.
		if(!documentId.isModule()) {
			return null;
		}
		
		// look up the VDD and use it to make the VO
		
		Document moduleNode = (Document) dataModelFinder.findHierarchyObject(documentId);
		return constructViewDefinitionValueObject(moduleNode.getView(viewId));

	
	}
	
	/**
	 * {@inheritDoc}
	 */	
	public AppliedViewId getAppliedViewId(Guid documentId, Guid viewDefinitionId) {
		
		if(!documentId.isModule()) {
			return null;
		}
		
		// look up the VDD and use it to make the VO
		
		Document moduleNode = (Document) dataModelFinder.findHierarchyObject(documentId);
		ViewDefinition viewDefinition = moduleNode.getView(viewDefinitionId);
		// The applied view id pairs the view definition's own guid with the document guid.
		// getViewContent later unpacks these two guids to find the module and the view.
		return new AppliedViewIdImpl(viewDefinition.getGuid(), documentId);
	}
	
	/**
	 * {@inheritDoc}
	 */	
	public ViewResults getViewContent(AppliedViewId view,
									  int startIndex,
									  int totalCount,
									  BaselineIndexType pruneToBaselineIndex) {
		
		// Only ids created by this service, as AppliedViewIdImpl, are accepted. Any other
		// implementation fails the cast.
		AppliedViewIdImpl viewImpl = (AppliedViewIdImpl)view;

		Document moduleNode = (Document) dataModelFinder.findHierarchyObject(viewImpl.getDocument());
		
		// Fetches up to totalCount objects of the view starting at startIndex. The returned page
		// records the start index it actually used, and the results report that value back.
		PageContent pageContent = moduleNode.getPage(viewImpl.getView(), startIndex, totalCount);
		
		// The column types come from the first object's kind. An empty page yields no column
		// types, and makeViewFromHierarchyObjects then adds no parts.
		List<ColumnType> columnTypes = getColumnTypes(moduleNode,pageContent.getChildNodes(), viewImpl);
		
		// These totals cover the whole view, not just the page, so a client can size its scroll
		// range.
		int rows = moduleNode.getRowCount (viewImpl.getView());
		int cells = moduleNode.getCellCount (viewImpl.getView());
		int tableCount = moduleNode.getTableCount (viewImpl.getView());
		int requirementCount = moduleNode.getRequirementCount(viewImpl.getView()); 
		
		List<ViewPart> partList = new ArrayList<ViewPart>();
		List<Table> tableList = new ArrayList<Table>();
	
		
		// Passing 0 makes each part's index its position within the page rather than its absolute
		// position. The absolute offset is carried separately through pageContent.getStartIndex().
		makeViewFromHierarchyObjects (viewImpl, columnTypes, pageContent,
				 0, partList, tableList, moduleNode.getGuid(), moduleNode.isBaselined(),pruneToBaselineIndex);
		
		
        /* 
         * fetch the glb from the document module id
         * and the DataModelUtilites for it (to get its Urn) 
         */
        Guid documentGuid = moduleNode.getGuid();
        // The URN is taken for the module's guid as stored. For a baselined module, that is the
        // baseline guid.
        DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(documentGuid);
        return new ViewResultsImpl(partList,tableList,tableCount,rows,cells, requirementCount, pageContent.getStartIndex(), columnTypes,documentGuid,utilities.getUrn(documentGuid));
	}
	
	/**
	 * {@inheritDoc}
	 */	
	public ViewResults getViewContent(AppliedViewId view,
									  Guid target,
									  int beforeCount,
									  int totalCount, 
									  BaselineIndexType pruneToBaselineIndex) {
		ViewResults viewResults = null;
		
		AppliedViewIdImpl viewImpl = (AppliedViewIdImpl)view;

		Document moduleNode = (Document) dataModelFinder.findHierarchyObject(viewImpl.getDocument());
		
		// This overload positions the page around target, with up to beforeCount objects before
		// it. Apart from that, the steps match the index-based getViewContent.
		PageContent pageContent = moduleNode.getPage(viewImpl.getView(), target, beforeCount,	totalCount); 
		
		List<ColumnType> columnTypes = getColumnTypes(moduleNode, pageContent
				.getChildNodes(), viewImpl);

		int rows = moduleNode.getRowCount(viewImpl.getView());
		int cells = moduleNode.getCellCount(viewImpl.getView());
		int tableCount = moduleNode.getTableCount(viewImpl.getView());
		int requirementCount = moduleNode.getRequirementCount(viewImpl.getView()); 
		
		List<ViewPart> partList = new ArrayList<ViewPart>();
		List<Table> tableList = new ArrayList<Table>();

		
		makeViewFromHierarchyObjects(viewImpl, columnTypes, pageContent,
				0, partList, tableList, moduleNode.getGuid(), moduleNode.isBaselined(),pruneToBaselineIndex);

	
        /* 
         * fetch the glb from the document module id
         * and the DataModelUtilites for it (to get its Urn) 
         */
        Guid documentGuid = moduleNode.getGuid();
        DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(documentGuid);
        // Unlike the index-based overload, the result also carries the target's index within the
        // page, so a client can scroll to it.
        viewResults = new ViewResultsImpl(partList, tableList, tableCount, rows, cells, requirementCount, pageContent.getTargetIndex(), pageContent.getStartIndex(), columnTypes, documentGuid,utilities.getUrn(documentGuid));
        return viewResults;
	}

	
	/**
	 * {@inheritDoc}
	 */
	public com.torlavex.festival.rmservices.vo.view.ViewDefinition  getDefaultViewDefinition (Guid moduleGuid){
		Document moduleNode = (Document) dataModelFinder.findHierarchyObject(moduleGuid);
		// Uses whichever view the module marks as its default and builds the same value object as
		// getViewDefinition.
		Guid viewId = moduleNode.getDefaultView();
		return constructViewDefinitionValueObject(moduleNode.getView(viewId));

	}

	/*
	 * Assemble the list of column types to appear in the view. This is based on
	 * both the view definition and the kind.
	 */

	private List<ColumnType> getColumnTypes(Document module,
			List<HierarchyObject> pageNodes, AppliedViewIdImpl viewIdImpl) {

		// A null or empty page gives an immutable empty list. Callers must not add to it.
		if ((pageNodes == null) || (pageNodes.size() == 0)) {
			return Collections.emptyList();
		}
		// The page is assumed to hold objects of a single kind. The first object's kind is used to
		// resolve every column's attribute definition, and the assertion checks this only when
		// assertions are enabled.
		HierarchyObject accessorNode = pageNodes.get(0);
		Kind kind = accessorNode.getSpecializedKind();


		assert areIdenticalKinds_ForAssert(pageNodes) : "Kinds in page not all identical";

		ViewDefinition view = module.getView(viewIdImpl.getView());
		List<Column> columnsIn = view.getColumns();
		List<ColumnType> columnTypesOut = new ArrayList<ColumnType>(columnsIn
				.size());

		for (Column columnIn : columnsIn) {

			Guid adGuid = columnIn.getGuid();

			// A column without an attribute guid gets a synthesized type: TEXT when it is the main
			// column, OTHER otherwise. Both are built with the same flags and an empty constraint.
			if (adGuid == null) {
				if (columnIn.isMainColumn()) {
					ValueType vt = new ValueTypeImpl(
							ValueType.FundamentalType.TEXT, true, false,
							false, new ValueTypeImpl.Constraint<Object>() {
							});
					columnTypesOut.add(new ColumnTypeImpl(true, vt));
				} else {
					ValueType vt = new ValueTypeImpl(
							ValueType.FundamentalType.OTHER, true, false,
							false, new ValueTypeImpl.Constraint<Object>() {
							});
					columnTypesOut.add(new ColumnTypeImpl(false, vt));
				}
				continue;
			}
			
			/*
			 * Attribute GUID's for non-system, non-DXL columns when the document is in baseline status need to be 
			 * converted into baseline
			 */
			if (module.isBaselined()
					&& (kind.getAttributeDefinition(adGuid) == null || !kind.getAttributeDefinition(adGuid).isSystem())
					&& !columnIn.isDXL()) {
				adGuid = rmaddressing.getBaselineEquivalentFromLive(columnIn.getGuid(), module.getGuid());
			}			

			// When the attribute definition is not found, ad is null. It is still passed on to
			// makeValueType together with the column.
			AttributeDefinition ad = kind.getAttributeDefinition(adGuid);
			ValueType vt = RmVoBuilderUtils.makeValueType(ad, columnIn);

			// Output order matches the view's columns one-to-one, which
			// makeCellContentFromHierarchyObject relies on when it walks both lists together.
			ColumnType colType = new ColumnTypeImpl(columnIn.isMainColumn(), vt);

			columnTypesOut.add(colType);

		}
		return columnTypesOut;
	}

	/**
	 * {@inheritDoc}
	 */		
	public FindResult findNext(final Guid documentId, final Guid viewId,
			final String searchTerm, final Guid startObject,
			final Guid endObject, final boolean isRegExp,
			final boolean matchCase, final boolean isNewSearch) {

		Document moduleNode = (Document) dataModelFinder
				.findHierarchyObject(documentId);

		// The module performs the search between startObject and endObject. Only the matched flag,
		// the wrapped flag and the found guid are copied into the result.
		com.torlavex.festival.datamodel.api.FindResult result = moduleNode
				.findNext(viewId, searchTerm, startObject, endObject, isRegExp,
						matchCase, isNewSearch);

		return new FindResultImpl(result.getMatched(), result.getWrapped(),
				result.getGuid());
	}

	/**
	 * {@inheritDoc}
	 */		
	public FindResult findPrevious(final Guid documentId, final Guid viewId,
			final String searchTerm, final Guid startObject,
			final Guid endObject, final boolean isRegExp,
			final boolean matchCase, final boolean isNewSearch) {

		Document moduleNode = (Document) dataModelFinder
				.findHierarchyObject(documentId);

		// Same as findNext but searching backwards, and the same three fields are copied.
		com.torlavex.festival.datamodel.api.FindResult result = moduleNode
				.findPrevious(viewId, searchTerm, startObject, endObject,
						isRegExp, matchCase, isNewSearch);

		return new FindResultImpl(result.getMatched(), result.getWrapped(),
				result.getGuid());
	}

	/**
	 * Walks the page's objects in step with their view-info elements, using the same position
	 * objectCount. Cells are gathered into table rows and tables in tableList, and every other
	 * object becomes a view part in viewPartList. index counts output positions: one per plain
	 * object and one per completed table row.
	 */
	private void makeViewFromHierarchyObjects(
			AppliedViewIdImpl view, List<ColumnType> columnTypes,
			PageContent pageContent, int startIndex,
			List<ViewPart> viewPartList, List<Table> tableList,
			Guid documentGuid,boolean baselinedDocument,BaselineIndexType baselineIndex) {
	
		if ((pageContent.getChildNodes() == null)
				|| (pageContent.getChildNodes().size() == 0)) {
			return;
		}
		int index = 0;
		int objectCount = 0;
		// -1 means no row is open. rowStartIndex is the output position of the open row, and
		// rowStartObject is the position of its first cell within the page list.
		int rowStartIndex = -1;
		int rowStartObject = -1;
		
		List<HierarchyObject> hierarchyObjects = pageContent.getChildNodes();
		List<ViewContentElement> objectViewInfo = pageContent.getObjectViewInfo();
		List<HierarchyObject> hNodeList = null;
		Table table = null;
		
		
		List<Guid> objectGuids = new ArrayList<Guid>();
		for (HierarchyObject child : hierarchyObjects){
			objectGuids.add(child.getGuid());
		}
		// As in getColumnTypes, the first object's kind stands for the whole page.
		HierarchyObject typicalNode = hierarchyObjects.get(0);
		Kind kind = typicalNode.getSpecializedKind();
		
		/*
		 * The discussion indicators for all objects of the page are fetched in one call,
		 * keyed by the live guids of the objects.
		 */
		
		
		List<Guid>liveGuids = objectGuids;
		
		
		// convert the data collections into Baseline Data as appropriate
		if (baselinedDocument){
			// The discussion service is keyed by live guids. For a baseline, both the object guids
			// and the document guid are mapped back to live before the single lookup for the whole
			// page.
			liveGuids = rmaddressing.getLiveFromBaseline(objectGuids);
			
			//Fetch the actual document guid
			documentGuid = rmaddressing.getLiveFromBaseline(documentGuid);

		}
		
		Map<Guid, Boolean> discussionIndicatorMap = rmdiscussions.getDiscussionsExistsIndicator(documentGuid, liveGuids, baselineIndex);
	
				
		
		for (HierarchyObject child : hierarchyObjects) {
			// The view-info element at the same position tells whether this object is a table cell
			// and whether it ends a row or a table.
			if(objectViewInfo.get(objectCount).isCell()) {
				if( -1 == rowStartIndex ) {
					rowStartIndex = index+startIndex;
					rowStartObject = objectCount;
				}
				if(objectViewInfo.get(objectCount).isRowEnd()) {
					// The row spans from its first cell to the current one, inclusive. For
					// example, with page objects [text, cell, cell, cell(row end)], the open row
					// starts at position 1 and subList(1, 4) holds three cells. The text object
					// already took index 0, so the row gets index 1.
					hNodeList = hierarchyObjects.subList(rowStartObject, objectCount+1);

						TableRow tableRow = new TableRowImpl(rowStartIndex, hNodeList.size());
						// The row-end element is passed so that makeCellContentFromRow can read
						// the table attribute guid that applies to the whole row.
						makeCellContentFromRow(hNodeList, tableRow, objectViewInfo.get(objectCount), kind, discussionIndicatorMap, baselinedDocument);
						
						if (null == table){
							// A table is created by the first completed row after the previous
							// table closed, and its index is that row's index.
							table = new TableImpl (tableRow.getIndex());
						}
						table.getRows().add(tableRow);
						index++;
						rowStartIndex = -1;
					}
				
				
				
				// The table-end check runs for every cell, not only for row ends. After adding,
				// table is reset so the next row starts a new table.
				if (objectViewInfo.get(objectCount).isTableEnd()) {
					tableList.add(table);
					table = null;
				}
			}else 	{

				// Internal links are listed in both directions, while external links are split
				// into in and out lists so each direction's flags can be computed separately.
				List<InternalLinkContent> linkContents = makeLinkContentFromHierarchyObject(child);
				List<ExternalLinkContent> inExternalLinks = makeExternalLinkContent(child,ExternalLink.Direction.IN);
				List<ExternalLinkContent> outExternalLinks = makeExternalLinkContent(child,ExternalLink.Direction.OUT);
				List<ExternalLinkContent> externalLinks = new ArrayList<ExternalLinkContent>();
				externalLinks.addAll(inExternalLinks);
				externalLinks.addAll(outExternalLinks);
				// An object counts as having in or out links if it has either internal or external
				// links in that direction.
				boolean hasInLinks = !child.getInLinks().isEmpty() || !inExternalLinks.isEmpty();
				boolean hasOutLinks = !child.getOutLinks().isEmpty() || !outExternalLinks.isEmpty();
				boolean hasEchoInLinksOnly = hasEchoInLinks(linkContents);
				boolean hasEchoOutLinksOnly = hasEchoOutLinks(linkContents);
				List<CellContent> cellContents = makeCellContentFromHierarchyObject(baselinedDocument, view, child, columnTypes, kind);
				
				/* 
                 * fetch the DataModelUtilites for childs glb (to get its Urn) 
                 */
				  DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(child.getGuid());
				// create the new view part, using the child glb and Urn retrieved above
			
					
				ViewPartImpl part = new ViewPartImpl(child.getGuid(), utilities.getUrn(child.getGuid()),child.getParagraphNumber(), startIndex+index,child.getAbsoluteNumber(),hasInLinks,hasOutLinks,hasEchoInLinksOnly && inExternalLinks.isEmpty(),hasEchoOutLinksOnly && outExternalLinks.isEmpty());
				part.setCellContents(cellContents);
				part.setLinks(linkContents);	
				part.setExternalLinks(externalLinks);
				// Both soft and hard deletion mark the part as deleted. It still appears in the
				// view.
				boolean deleted = child.isSoftDeleted() || child.isHardDeleted();
				part.setDeleted(deleted);
				
				
				/*
				 * The discussion indicator is taken from the map fetched above, keyed by the live guid.
				 */
				Guid childGuid = null;
				// convert the data collections into Baseline Data as appropriate
				if (baselinedDocument){
					// Each child is mapped back to its live guid again, to match the keys of the
					// map fetched above.
					childGuid = rmaddressing.getLiveFromBaseline(child.getGuid());
				}
				else { childGuid = child.getGuid(); }
				
				Boolean hasDiscussions = discussionIndicatorMap.get(childGuid);
				
				// A missing entry leaves the part's default value untouched.
				if (null != hasDiscussions) {
					part.setHasDiscussions(hasDiscussions);
				}
				// The repository URN is derived from the live guid. It selects which repository's
				// last-modified attribute definitions apply.
				Urn repositoryUrn = UrnUtils.getRepositoryUrnFromGuid(childGuid);
				// The timestamp is only set for readable objects. Unreadable parts keep their
				// default.
				if (child.getUserPermissions().isReadable()) {

					Guid lastModifiedTimeAttributeDefinitionGuid = dataModelFinder
							.getLastModifiedTimeAttributeDefinitionGuid(repositoryUrn);


					// fall back to the last modified on value when no last modified time is set
					String lastModifiedTime=child.getAttribute(lastModifiedTimeAttributeDefinitionGuid);
					// An empty last-modified-time value falls back to the last-modified-on
					// attribute before it is converted to a long.
					if("".equals(lastModifiedTime)){
						Guid lastModifiedOnAttributeDefinitionGuid = dataModelFinder.getLastModifiedOnAttributeDefinitionGuid(repositoryUrn);
						lastModifiedTime=child.getAttribute(lastModifiedOnAttributeDefinitionGuid);
					}
					
					
					long timestampAsLong = rmServicesCommons.convertDateAttributeValueToLong(lastModifiedTime);									
					
					part.setObjectDataTimestamp(timestampAsLong);	
				}

				viewPartList.add(part);
				index++;	
			}
			objectCount++;
		}
	}

	/**
	 * Returns true unless some internal link is inbound and not an echo. An empty list, or a list
	 * with only outbound links, gives true, so the caller also requires non-empty links through
	 * hasInLinks.
	 */
	private boolean hasEchoInLinks(List<InternalLinkContent> linkContents) {
		
		boolean hasEchoInLinksOnly = true;
		
		for(InternalLinkContent linkContent : linkContents){
			
			if(!linkContent.isEcho() && linkContent.getDirection() == LinkContent.Direction.IN){
				hasEchoInLinksOnly = false;
			}
			
			if(!hasEchoInLinksOnly){
				break;
			}
		}
		return hasEchoInLinksOnly;
	}
	/**
	 * Mirror of hasEchoInLinks for outbound links. Returns true unless some outbound link is not
	 * an echo.
	 */
	private boolean hasEchoOutLinks(List<InternalLinkContent> linkContents) {
		
		boolean hasEchoOutLinksOnly = true;
		
		for(InternalLinkContent linkContent : linkContents){
			
			if(!linkContent.isEcho() && linkContent.getDirection() == LinkContent.Direction.OUT){
				hasEchoOutLinksOnly = false;
			}
			
			if(!hasEchoOutLinksOnly){
				break;
			}
		}
		return hasEchoOutLinksOnly;
	}
	/**
	 * Builds one cell per view column for a plain object, walking the view's columns and the
	 * precomputed column types in step. The kind of the object decides the attribute definitions,
	 * and the container's kind supplies the permissions of the "Prefix" attribute.
	 */
	private List<CellContent> makeCellContentFromHierarchyObject(boolean baselinedDocument,  
			AppliedViewIdImpl appliedView, HierarchyObject child, List<ColumnType> columnTypes, Kind kind) {
		
		
		
		// The module and its view definition are fetched again on every call, so once for each
		// plain object in the page.
		Document moduleNode = (Document) dataModelFinder.findHierarchyObject(appliedView.getDocument());
		
		//TODO: get the view definition on the first function only to avoid getting it repeatedly for every row 
		ViewDefinition viewDefinition = moduleNode.getView(appliedView.getView());
		List<Column> viewColumns = viewDefinition.getColumns();
		List<CellContent> cellContents = new ArrayList<CellContent>(viewColumns.size());

		CellContent cellContent = null;
		AttributeValue attrVal = null;

		// The container is the module holding the object. Its kind is where the "Prefix" attribute
		// definition is looked up.
		Kind moduleKind = child.getContainer().getSpecializedKind();
		
		assert viewColumns.size() == columnTypes.size ()
				: "size mismatch between column types and view" ;

		Iterator<ColumnType> colTypeIter = columnTypes.iterator ();
		for (Column col : viewColumns) {
			// Relies on columnTypes having been built from the same view columns in the same
			// order.
			ColumnType columnType = colTypeIter.next ();
			
			Guid definitionGuid = col.getGuid();
			// For a column without a guid, the lookup is made with a null guid.
			AttributeDefinition attributeDefinition=kind.getAttributeDefinition(definitionGuid);

			/*
			 * Attribute GUID's for non-system, non-DXL columns when the document is in baseline status need to be 
			 * converted into baseline
			 */
			if (null != definitionGuid &&
					baselinedDocument && 
					(attributeDefinition== null || (!attributeDefinition.isSystem())) && 
					!col.isDXL()) {
				definitionGuid = rmaddressing.getBaselineEquivalentFromLive(col.getGuid(), moduleNode.getGuid());
			}
			
			String displayName = col.getAttrName();
			// The identifier is the module's "Prefix" attribute followed by the object's absolute
			// number. For example, prefix "REQ-" and absolute number 12 give "REQ-12", and a null
			// prefix gives just "12".
			if (col.isIdentifier()) {
				String prefix = null, idString = "";

				UserPermissions attrDefUserPermissions = moduleKind.getUserPermissions(moduleKind.getAttributeDefinition("Prefix").getGuid());
				// Readability combines the object's own permissions with those of the "Prefix"
				// attribute definition, adjusted for baseline status and deletion. An unreadable
				// identifier gets an empty value that still carries the combined permissions.
				UserPermissions finalUserPermissions = rmServicesCommons.getUserPermissions(
						child.getUserPermissions(),
						attrDefUserPermissions,
						baselinedDocument,false,child.isHardDeleted() || child.isSoftDeleted());

				if (finalUserPermissions.isReadable()) {
					prefix = child.getContainer().getAttribute("Prefix");
					
					if (null != prefix){
						idString = prefix;
					}
					
					idString = idString + String.valueOf (child.getAbsoluteNumber ());
					
					DrmlValue drmlValue = new DrmlValueImpl(idString);
					
					attrVal = new AttributeValueImpl(drmlValue,displayName,definitionGuid, columnType.getType(),finalUserPermissions);
				} else {
					attrVal = new AttributeValueImpl(DrmlValueImpl.EMPTY_DRML, displayName, definitionGuid,columnType.getType(),finalUserPermissions);
				}
				cellContent = new CellContentImpl(attrVal);
			} else if (col.isObjectNumber()) {
				
				// Object-number cells show the paragraph number as text, with permissions taken
				// from the object alone.
				UserPermissions finalPermissions = rmServicesCommons.getUserPermissions(
						child.getUserPermissions(),
						baselinedDocument,false,child.isHardDeleted() || child.isSoftDeleted());

				
				DrmlValue drmlValue = new DrmlValueImpl(child.getParagraphNumber());
				
				attrVal = new AttributeValueImpl(drmlValue, displayName, definitionGuid, columnType.getType(),finalPermissions);
				
				cellContent = new CellContentImpl(attrVal);
			} else if (col.isObjectLevel()) {
				
				UserPermissions finalPermissions = rmServicesCommons.getUserPermissions(
						child.getUserPermissions(),
						baselinedDocument,false,child.isHardDeleted() || child.isSoftDeleted());

				
				// The level is the number of dot-separated parts of the paragraph number. For
				// example, "2.3.1" gives level 3.
				StringTokenizer st = new StringTokenizer(child.getParagraphNumber(), ".");
				
				DrmlValue drmlValue = new DrmlValueImpl(String.valueOf (st.countTokens()));
				attrVal = new AttributeValueImpl(drmlValue,
					displayName, definitionGuid, columnType.getType(),finalPermissions);
				cellContent = new CellContentImpl(attrVal);
			} else if (col.isMainColumn()) {	
				cellContent = new CellContentImpl();
				int index = 0;
				// Main-column attributes and values are parallel lists, matched by position.
				// values must be at least as long as attrDefs.
				List<Guid> attrDefs = child.getMainColumnAttributes();
				List<DrmlValue> values = child.getMainColumnValues();
				for (Guid attrDefGuid:attrDefs)
				{
					AttributeDefinition mainColAttributeDefinition=kind.getAttributeDefinition(attrDefGuid);				
					attrVal = rmServicesCommons.makeMainColumnAttributeValue(child,mainColAttributeDefinition,values.get(index));									
					((CellContentImpl)cellContent).addAttributeValue(attrVal);
					index++;
				}
				DrmlValue pictureValue = child.getPicture();
				// A picture, when present, is added after the text values as one more attribute
				// value in the same cell.
				if (null != pictureValue) {
					UserPermissions finalPermissions = rmServicesCommons.getUserPermissions(
							child.getUserPermissions(),
							baselinedDocument,false,child.isHardDeleted() || child.isSoftDeleted());

					attrVal = new AttributeValueImpl(pictureValue,
						displayName, definitionGuid, columnType.getType(),finalPermissions);
				((CellContentImpl)cellContent).addAttributeValue(attrVal);
				}
			} else if (col.isDXL()){
				// DXL columns always yield a read-only value built from the possibly mapped guid.
				attrVal = rmServicesCommons.makeReadOnlyAttributeValue(child, definitionGuid);
				cellContent = new CellContentImpl(attrVal);
			} else {
				// A column with an attribute name shows that attribute. Otherwise the cell holds
				// an empty, read-only value so that every column still has a cell.
				if(null!=col.getAttrName())
				{
					attrVal = rmServicesCommons.makeAttributeValue(child, definitionGuid);		
					cellContent = new CellContentImpl(attrVal);
				}
				else
				{
					attrVal = new AttributeValueImpl(DrmlValueImpl.EMPTY_DRML, displayName, definitionGuid,
							columnType.getType(),UserPermissionsImpl.readOnlyPermissions);
					cellContent = new CellContentImpl(attrVal);
				}
			}
			cellContents.add(cellContent);
		}
		
		return cellContents;
	}

	
	/**
	 * Inbound links are listed before outbound ones, and both are built by
	 * createLinkContentContainer.
	 */
	private List<InternalLinkContent> makeLinkContentFromHierarchyObject (HierarchyObject object) {
		List<InternalLinkContent> linkContentList = new ArrayList<InternalLinkContent>();
		Collection<Link> inLinks = object.getInLinks();
		Collection<Link> outLinks = object.getOutLinks();

		linkContentList.addAll(createLinkContentContainer(inLinks, LinkContent.Direction.IN));
		linkContentList.addAll(createLinkContentContainer(outLinks, LinkContent.Direction.OUT));
		
		return linkContentList;
	}
	
	
	/**
	 * Keeps only external links whose direction matches. The caller calls this once per direction,
	 * so each call scans all external links of the object.
	 */
	private List<ExternalLinkContent> makeExternalLinkContent(HierarchyObject object, ExternalLink.Direction direction) {
		List<ExternalLinkContent> externalLinkContentList = null;
		Collection<ExternalLink> externalLinks = object.getExternalLinks();
		externalLinkContentList = createExternalLinkContent(externalLinks, direction);
		return externalLinkContentList;
	}
	
	private List<InternalLinkContent> createLinkContentContainer(Collection<Link> linkObjects, LinkContent.Direction linkDirection){
		List<InternalLinkContent>linkContentList = new ArrayList<InternalLinkContent>();
		InternalLinkContent linkContent = null;
		Guid documentGuid = null;
		Guid sourceTargetGuid = null;
		int absoluteNumber;
		
		// For outbound links, the far-end module guid, absolute number and object guid are derived
		// from the link guid and its target. For inbound links, they come from the source. The far
		// end's text is not resolved here: each entry gets the LINKS_LOADING message instead.
		for (Link link : linkObjects) {
			if(LinkContent.Direction.OUT.equals(linkDirection)){
				documentGuid = GuidFactory.getGuidTypeHelper(link.getGuid()).getLinkTargetModuleGuid(link.getGuid());
				absoluteNumber = GuidFactory.getGuidTypeHelper(link.getGuid()).getLinkTargetAbsoluteNumber(link.getGuid()); 
				sourceTargetGuid = GuidFactory.makeGuid(link.getTargetGuid().getObjectId());
				linkContent = new InternalLinkContentImpl(absoluteNumber,getMessageSource().getMessage(RmServicesGlobalisationKey.LINKS_LOADING),documentGuid,linkDirection,sourceTargetGuid,link.isEcho(),null);
				linkContentList.add(linkContent);
			}
			else{
				documentGuid = GuidFactory.getGuidTypeHelper(link.getGuid()).getLinkSourceModuleGuid(link.getGuid());
				absoluteNumber = GuidFactory.getGuidTypeHelper(link.getGuid()).getLinkSourceAbsoluteNumber(link.getGuid()); 
				sourceTargetGuid = GuidFactory.makeGuid(link.getSourceGuid().getObjectId());
				linkContent = new InternalLinkContentImpl(absoluteNumber,getMessageSource().getMessage(RmServicesGlobalisationKey.LINKS_LOADING),documentGuid,linkDirection,sourceTargetGuid,link.isEcho(),null);
				linkContentList.add(linkContent);
			}
		}
		return linkContentList;
	}
	
	/**
	 * Builds one table cell per object in the row, appended to row in page order. The table
	 * attribute guid on the row-end element decides the cell content: null means the cells show
	 * main-column values with echo flags, otherwise each cell shows that single attribute plus a
	 * last-modified timestamp.
	 */
	private void makeCellContentFromRow (List<HierarchyObject> rowDataSourceObjects, TableRow row,  ViewContentElement viewContentStructure, Kind kind, Map<Guid, Boolean> discussionIndicatorMap,boolean baselinedDocument) {
		assert rowDataSourceObjects.size() > 0 : "empty table row";
		assert areIdenticalKinds_ForAssert(rowDataSourceObjects) : "Kinds in table row are not all identical";
		TableCellContentImpl cellContent = null;
		AttributeValue attrVal = null;
		// Cell widths are read from the kind's "TableCellWidth" attribute.
		AttributeDefinition cellWidthAttrDef = kind.getAttributeDefinition("TableCellWidth");
		Guid definitionGuid = viewContentStructure.getTableAttrGuid();
		
		boolean hasInLinks = false;
		boolean hasOutLinks = false; 
		Boolean hasDiscussions=false;
		
		for (HierarchyObject childObject:rowDataSourceObjects)
		{	
			/*
			 * The discussion indicator is taken from the map fetched for the whole page.
			 * Internal and external link content is added so that table cells carry the same link data as objects.
			 */
			
			List<InternalLinkContent> linkContents = makeLinkContentFromHierarchyObject(childObject);
			List<ExternalLinkContent> inExternalLinks = makeExternalLinkContent(childObject,ExternalLink.Direction.IN);
			List<ExternalLinkContent> outExternalLinks = makeExternalLinkContent(childObject,ExternalLink.Direction.OUT);
			List<ExternalLinkContent> externalLinks = new ArrayList<ExternalLinkContent>();
			externalLinks.addAll(inExternalLinks);
			externalLinks.addAll(outExternalLinks);
			
			hasInLinks =(!childObject.getInLinks().isEmpty()||!inExternalLinks.isEmpty());
			hasOutLinks =(!childObject.getOutLinks().isEmpty()||!outExternalLinks.isEmpty());
			boolean deleted=childObject.isSoftDeleted() || childObject.isHardDeleted();
			boolean hasEchoInLinksOnly = hasEchoInLinks(linkContents);
			boolean hasEchoOutLinksOnly = hasEchoOutLinks(linkContents);
			
			Guid childGuid = childObject.getGuid();
			// Only this branch passes the echo-only flags. Cells showing a table attribute are
			// built without them.
			if (null == definitionGuid) {
				
				cellContent = new TableCellContentImpl(hasInLinks, hasOutLinks,deleted,hasEchoInLinksOnly && inExternalLinks.isEmpty(), hasEchoOutLinksOnly && outExternalLinks.isEmpty());

				int index = 0;
				// As in the main column of plain objects, values and attribute definitions are
				// matched by position.
				List<DrmlValue> values = childObject.getMainColumnValues();
				List<Guid> attrDefs = childObject.getMainColumnAttributes();
				for (Guid attrDefGuid:attrDefs)
				{
					AttributeDefinition mainColAttributeDefinition=kind.getAttributeDefinition(attrDefGuid);
					
					attrVal = rmServicesCommons.makeTableCellAttributeValue(childObject, mainColAttributeDefinition,values.get(index));
					cellContent.addAttributeValue(attrVal);
					index++;
				}
			} else {
				
				AttributeDefinition attributeDefinition=kind.getAttributeDefinition(definitionGuid);
				// The value comes straight from the object. Unlike view parts, the timestamp below
				// is set without a readability check.
				attrVal = rmServicesCommons.makeTableCellAttributeValue(childObject, attributeDefinition,childObject.getValue(attributeDefinition));	
			
				cellContent = new TableCellContentImpl(attrVal, hasInLinks, hasOutLinks,deleted);
				
				//Setting the last modified value for each cell in the view
				Urn repositoryUrn = UrnUtils.getRepositoryUrnFromGuid(childGuid);
					
				Guid lastModifiedTimeAttributeDefinitionGuid = dataModelFinder
						.getLastModifiedTimeAttributeDefinitionGuid(repositoryUrn);
				
				// fall back to the last modified on value when no last modified time is set
				String lastModifiedTime=childObject.getAttribute(lastModifiedTimeAttributeDefinitionGuid);
				if("".equals(lastModifiedTime)){
					Guid lastModifiedOnAttributeDefinitionGuid = dataModelFinder.getLastModifiedOnAttributeDefinitionGuid(repositoryUrn);
					lastModifiedTime=childObject.getAttribute(lastModifiedOnAttributeDefinitionGuid);
				}
				
				long timestampAsLong = rmServicesCommons.convertDateAttributeValueToLong(lastModifiedTime);
												
				cellContent.setObjectDataTimestamp(timestampAsLong);
			}
			
			cellContent.setInternalLinks(linkContents);
			cellContent.setExternalLinks(externalLinks);
			// The map is keyed by live guids, as for view parts. A missing entry becomes false,
			// unlike view parts, which keep their default.
			hasDiscussions = discussionIndicatorMap.get(baselinedDocument ? rmaddressing.getLiveFromBaseline(childGuid) : childGuid);
			if (null==hasDiscussions)
			{
				hasDiscussions=false;
			}
			cellContent.setHasDiscussions(hasDiscussions);
			// An empty width attribute gives 0. Otherwise the text is parsed as a decimal integer.
			String cellWidthStr = childObject.getAttribute(cellWidthAttrDef);
			int cellWidth = 0;
			if(cellWidthStr.length() > 0){cellWidth = Integer.parseInt(childObject.getAttribute(cellWidthAttrDef));}
			cellContent.setCellWidth(cellWidth);
		
			
			// The cell keeps the object's guid as stored, so in a baseline it is the baseline
			// guid. The live guid is only used for the discussion lookup above.
			cellContent.setCellGuid(childGuid);
			/* 
                * fetch the DataModelUtilites for childs glb (to get its Urn) 
                */
            DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(childGuid);
            cellContent.setCellUrn(utilities.getUrn(childGuid)); 
            
			row.getRow().add(cellContent);
		}
	}
	
	/**
	 * Produces one value object per external link whose direction equals the requested one, in the
	 * collection's order.
	 */
	private List<ExternalLinkContent> createExternalLinkContent(Collection<ExternalLink> linkObjects, ExternalLink.Direction direction){
		List<ExternalLinkContent> externalLinkContentList = new ArrayList<ExternalLinkContent>();

		for ( ExternalLink el : linkObjects){
			
			if(el.getDirection().equals(direction)){
				   ExternalLinkContent linkContent = new ExternalLinkContentImpl(el);
				   externalLinkContentList.add(linkContent);
				}
		}
		return externalLinkContentList;
	}
	
	
	
	/**
	 * Copies the view definition's name, guid, visibility, display flags and compressed nodes,
	 * followed by its columns in the same order. getViewDefinitions, getViewDefinition and
	 * getDefaultViewDefinition all build their results here.
	 */
	private DocumentViewDefinition constructViewDefinitionValueObject(ViewDefinition viewDef) {
		List<Column> dataColumns = viewDef.getColumns();
		ViewDefinitionImpl viewDefinitionVO = new ViewDefinitionImpl (
				viewDef.getViewName(),
				viewDef.getGuid(),
				viewDef.getVisibility(),
				viewDef.showSorted (),
				viewDef.showFiltered(),
				viewDef.showGraphicsLinks (),
				viewDef.showSorted_Setting(),
				viewDef.showDocExplorerLinks(),
				viewDef.showFiltered_Setting(),
				viewDef.showDocExplorer_Settting(),
				viewDef.isDefault(),viewDef.isShowPictures(),
				viewDef.isShowChangeBars(), viewDef.getShowLevel(), 
				viewDef.isShowOutlining(), viewDef.isShowGraphicsMode(),
				viewDef.getCompressedNodes());
		
		List<DocumentViewDefinition.Column> columnVOList = new ArrayList<DocumentViewDefinition.Column>(dataColumns.size());
		for (Column col : dataColumns){
			    DocumentViewDefinition.Column columnVO = new ColumnImpl(
				col.getTitle(), 
				col.getGuid(), 
				col.getWidth(), 
				col.getAlignment(), 
				col.isIdentifier(),
				col.getAttrName(),
				col.isMainColumn(),
				col.isLink(),
				col.isObjectLevel(),
				col.isObjectNumber());
			columnVOList.add(columnVO);
		}
		
		viewDefinitionVO.setColumns(columnVOList);
		return viewDefinitionVO;
	}

	/**
	 * Only used from assert statements. It compares each object's kind with the first object's
	 * kind by reference identity, and it requires a non-empty list because it reads element 0.
	 */
	private boolean areIdenticalKinds_ForAssert(List<HierarchyObject> page){
		Kind refKind = page.get(0).getKind();
		
		for (HierarchyObject ho : page) {
			if (ho.getKind() != refKind) { return false; }
		}
		return true;
	}
}
