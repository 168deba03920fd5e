/*
 * Serves document views: each public method finds a module through the data model finder and turns
 * its view data into value objects for view definitions, headings, elements, find results,
 * fragments and paged view content. The paged path fetches a page, derives one column type per
 * view column with getColumnTypes, then has makeViewFromHierarchyObjects split the page into
 * requirements and table rows, using the link, external link, discussion and permission helpers
 * for each object. For baselined modules, column attribute GUIDs are mapped to their baseline
 * equivalents, and object GUIDs are mapped back to live GUIDs before discussion indicators are
 * looked up. The only state is the final service references set in the constructor. Column types
 * and view columns must stay in the same order, because cell building walks both lists side by
 * side.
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
import com.torlavex.festival.datamodel.api.UserPermissions;
import com.torlavex.festival.datamodel.api.ViewContentElement;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.impl.data.PageContent;
import com.torlavex.festival.datamodel.impl.data.UserPermissionsImpl;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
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
import com.torlavex.festival.rmservices.impl.vo.view.RequirementImpl;
import com.torlavex.festival.rmservices.impl.vo.view.TableCellImpl;
import com.torlavex.festival.rmservices.impl.vo.view.TableRowImpl;
import com.torlavex.festival.rmservices.impl.vo.view.ViewDefinitionImpl;
import com.torlavex.festival.rmservices.impl.vo.view.ViewDefinitionResultsImpl;
import com.torlavex.festival.rmservices.impl.vo.view.ViewElementImpl;
import com.torlavex.festival.rmservices.impl.vo.view.ViewFragmentImpl;
import com.torlavex.festival.rmservices.impl.vo.view.ViewResultsImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValuePermissions;
import com.torlavex.festival.rmservices.vo.core.ExternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.InternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.LinkContent;
import com.torlavex.festival.rmservices.vo.core.LinkOperationPermissions;
import com.torlavex.festival.rmservices.vo.core.ObjectOperationPermissions;
import com.torlavex.festival.rmservices.vo.core.ValueType;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;
import com.torlavex.festival.rmservices.vo.view.CellContent;
import com.torlavex.festival.rmservices.vo.view.ColumnType;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.rmservices.vo.view.FindResult;
import com.torlavex.festival.rmservices.vo.view.HeadingDefinition;
import com.torlavex.festival.rmservices.vo.view.TableRow;
import com.torlavex.festival.rmservices.vo.view.ViewDefinitionResults;
import com.torlavex.festival.rmservices.vo.view.ViewElement;
import com.torlavex.festival.rmservices.vo.view.ViewFragment;
import com.torlavex.festival.rmservices.vo.view.ViewPart;
import com.torlavex.festival.rmservices.vo.view.ViewResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

/**
 * Implementation of the RM view management interface.
 * <p>
 * The implementation of this interface is annotated using "thread safety" invariants.
 */
@ThreadSafe
@Immutable
public class RmViewImpl extends BaseRmService implements RmView
{
	/**
	 * Every document, object and data model utilities lookup in this class goes through this
	 * finder.
	 */
	private final DataModelFinder dataModelFinder;
	/**
	 * Used only for the one batched discussion-indicator lookup made for each page of view
	 * content.
	 */
	private final RmDiscussions  rmdiscussions;
	/**
	 * Maps attribute and object GUIDs between live and baseline forms whenever the module is
	 * baselined.
	 */
	private final RmAddressing rmaddressing;
	/**
	 * Builds attribute values, combines permissions, converts date strings to longs and asserts
	 * the delete state of containers.
	 */
	private final RmServicesCommons rmServicesCommons;

	/*
	 * @param   messageSource      global message source
	 * @param   dataModelFinder    data model object finder
	 * @param   rmServicesCommons  application service implementation commons
	 * @param   rmdiscussions      discussions service implementation
	 * @param   rmaddressing       addressing service implementation
	 */
	public RmViewImpl(MessageSource messageSource, DataModelFinder dataModelFinder, RmServicesCommons rmServicesCommons, RmDiscussions rmdiscussions, RmAddressing rmaddressing)
	{
		// The message source kept by the base class later supplies the localized placeholder text
		// for internal links.
		super(messageSource);
		this.dataModelFinder = dataModelFinder;
		this.rmServicesCommons = rmServicesCommons;
		this.rmdiscussions = rmdiscussions;
		this.rmaddressing = rmaddressing;
	}
	
	@Override
	public void recalculateView(
			AppliedViewId appliedViewId) 
	{
		// Only the AppliedViewIdImpl implementation is accepted; any other AppliedViewId fails
		// here with a ClassCastException, and the same cast recurs in every method taking an
		// applied view id.
		AppliedViewIdImpl appliedViewIdImpl = (AppliedViewIdImpl)appliedViewId;
		// The cast to Document assumes that the applied id names a module; the recalculation
		// itself is delegated to the module.
		com.torlavex.festival.datamodel.api.Document document = (com.torlavex.festival.datamodel.api.Document)dataModelFinder.findHierarchyObject(appliedViewIdImpl.getDocument());
		document.recalculateView(appliedViewIdImpl.getView());
	}
	
	public ViewDefinitionResults<DocumentViewDefinition> getViewDefinitions(
			Guid document)
	{
		ViewDefinitionResultsImpl<DocumentViewDefinition> results = new ViewDefinitionResultsImpl<DocumentViewDefinition>();
		// A non-module GUID yields results holding an empty list rather than null, so callers can
		// iterate without a null check.
		if (!document.isModule()) // a view is not allowed except on a module
		{
			results.setDefinitions(new ArrayList<DocumentViewDefinition>());
			return results;
		}

		com.torlavex.festival.datamodel.api.Document moduleNode = (com.torlavex.festival.datamodel.api.Document) dataModelFinder.findHierarchyObject(document);
				
		// Each returned ViewDefinition is converted in list order, so the result keeps the
		// module's order of views.
		List<ViewDefinition> viewDefs = moduleNode.getViewGuids();
		List<DocumentViewDefinition> viewDefsList = new ArrayList<DocumentViewDefinition>(viewDefs.size());
		for (ViewDefinition viewDef : viewDefs)
		{
			viewDefsList.add(constructViewDefinitionValueObject(viewDef));
		}
		results.setDefinitions(viewDefsList);
		return results;
	}
	public List<HeadingDefinition> getViewHeadings(
			Guid documentId,
			Guid viewId)
	{
		com.torlavex.festival.datamodel.api.Document moduleNode = (com.torlavex.festival.datamodel.api.Document) dataModelFinder.findHierarchyObject(documentId);
		// Runs before the headings are read. With a module GUID this takes the module branch, so a
		// soft-deleted document raises DOCUMENT_DELETED.
		checkDeleteState(moduleNode, viewId);
		List<ViewContentElement> vhc = moduleNode.getViewHeadings(viewId).getObjectViewInfo();
		List<HeadingDefinition> lhd = new ArrayList<HeadingDefinition>(vhc.size());
		Iterator<ViewContentElement> iterator = vhc.iterator();

		while (iterator.hasNext())
		{
			ViewContentElement vce = iterator.next();
			String headerText;
			// An unreadable heading keeps its level, paragraph number and GUID and only its text
			// is blanked, so the outline structure stays complete.
			if (vce.getPermissions().isReadable())
				headerText = vce.getHeaderText();
			else 
				headerText = "";
			HeadingDefinitionImpl hdi = new HeadingDefinitionImpl(headerText,vce.getLevel(),vce.getParaNum(),vce.getGuid());
			lhd.add(hdi);
		}		
		return lhd;
	}
	@Override
	public Guid getRowHeading(Guid documentId, Guid viewId, Guid rowGuid, int maxAcceptableLevel)
	{
		Document moduleNode = (com.torlavex.festival.datamodel.api.Document) dataModelFinder.findHierarchyObject(documentId);
		// Walks up the heading chain: each step asks for the heading above the previous heading
		// until its level is at most maxAcceptableLevel. Example with max 1: a level 3 heading
		// leads to a level 2 heading, then to a level 1 heading, where the walk stops and that
		// GUID is returned.
		ViewContentElement vce = moduleNode.getRowHeadingViewContentElement(viewId, rowGuid);
		while (vce != null && vce.getLevel() > maxAcceptableLevel)
			vce = moduleNode.getRowHeadingViewContentElement(viewId, vce.getGuid());
		// Null is returned when the chain ends before any heading at an acceptable level is
		// reached.
		Guid headingGuid = (vce == null) ? null : vce.getGuid();
		return headingGuid;
	}
	public AppliedViewId getAppliedViewId(
			String serialisedState)
	{
		if (null == serialisedState)
			throw new DataModelException(DataModelException.Reason.INVALID_PARAMETER,"SerialisedState should not be null");
		ViewIdRestorer appliedViewId = null;
		// The expected form is "className@state"; for "a.b.C@xyz" the class name is "a.b.C" and
		// the state is "xyz". A missing '@' (-1) or a leading '@' (0) is rejected.
		int middleIndex = serialisedState.indexOf("@");
		if (middleIndex <= 0)
			throw new DataModelException(DataModelException.Reason.INVALID_PARAMETER,"Cannot find class name representation");
		String className = serialisedState.substring(0,middleIndex);
		// Because '@' is found inside the string, middleIndex+1 never exceeds the length; when '@'
		// is the last character the state is simply empty.
		int startOfRemainder = Math.min(middleIndex+1, serialisedState.length());
		String classState = serialisedState.substring(startOfRemainder);
		try
		{
			// Every failure in loading, the type check or instantiation is wrapped as
			// ERROR_LOADING_CLASS, including the ClassCastException raised for classes that are
			// not ViewIdRestorer. newInstance needs an accessible no-argument constructor.
			Class theClass = Class.forName(className);
			// Only view id restorers may be instantiated from serialised state
			if (!ViewIdRestorer.class.isAssignableFrom(theClass))
				throw new ClassCastException(className);
			appliedViewId = (ViewIdRestorer)theClass.newInstance();
		}
		catch (Exception e)
		{
			throw new InternalException(InternalException.Reason.ERROR_LOADING_CLASS,e,className);
		}
		
		// The state is applied only after instantiation, and the result is cast to AppliedViewId,
		// so a restorer class must implement both types.
		appliedViewId.setState(classState);
		return (AppliedViewId)appliedViewId;
	}

	@Override
	public com.torlavex.festival.rmservices.vo.view.ViewDefinition getViewDefinition(
			Guid documentId, Guid viewId) 
	{
		//No view possible for anything but a document
		if(!documentId.isModule()) return null;
		
		// Returns null for a non-module GUID, but throws FAILED_VIEW_LOAD when the module has no
		// view with this id; the content and fragment methods below depend on that throw.
		com.torlavex.festival.datamodel.api.Document moduleNode = (com.torlavex.festival.datamodel.api.Document) dataModelFinder.findHierarchyObject(documentId);
		ViewDefinition view = moduleNode.getView(viewId);
		if(view != null)
		{
			DocumentViewDefinition viewDefinition = constructViewDefinitionValueObject(view);
			return viewDefinition;
		}
		throw new InternalException(InternalException.Reason.FAILED_VIEW_LOAD);
	}
	
	public AppliedViewId getAppliedViewId(
			Guid documentId, Guid viewDefinitionId)
	{
		//Is the view definition for a module ?
		if(!documentId.isModule()) return null;
		// Returns null for non-modules; otherwise the applied id pairs the view definition's own
		// GUID with the document GUID.
		com.torlavex.festival.datamodel.api.Document moduleNode = (com.torlavex.festival.datamodel.api.Document) dataModelFinder.findHierarchyObject(documentId);
		ViewDefinition viewDefinition = moduleNode.getView(viewDefinitionId);
		
		return new AppliedViewIdImpl(viewDefinition.getGuid(),documentId);
	}
	
	public ViewResults getViewContent(
			AppliedViewId view, int startIndex, int totalCount, BaselineIndexType pruneToBaselineIndex)
	{
		AppliedViewIdImpl viewImpl = (AppliedViewIdImpl)view;
		com.torlavex.festival.datamodel.api.Document moduleNode = (com.torlavex.festival.datamodel.api.Document) dataModelFinder.findHierarchyObject(viewImpl.getDocument());
		// Order matters: the page is fetched first, because both the column types and the view
		// parts are derived from its child nodes.
		com.torlavex.festival.datamodel.impl.data.PageContent pageContent = moduleNode.getPage(viewImpl.getView(),startIndex, totalCount);
		//Derive the column types from the nodes of the page
		List<ColumnType> columnTypes = getColumnTypes(moduleNode, pageContent.getChildNodes(), viewImpl);

		// These totals are queried with only the view id, so they do not depend on which page was
		// requested.
		int rows = moduleNode.getRowCount(viewImpl.getView());
		int cells = moduleNode.getCellCount(viewImpl.getView());
		int tableCount = moduleNode.getTableCount(viewImpl.getView());
		int requirementCount = moduleNode.getRequirementCount(viewImpl.getView());
		
		List<ViewPart> partList = new ArrayList<ViewPart>();
		ViewDefinition viewDefinition = moduleNode.getView(viewImpl.getView());
		// A start index of 0 is passed, so row start indexes recorded in table rows count parts
		// from the start of this page.
		makeViewFromHierarchyObjects(moduleNode, viewDefinition, columnTypes, pageContent, 0, partList, pruneToBaselineIndex);
	
		Guid documentGuid = moduleNode.getGuid();
		DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(documentGuid);
		// The cast holds because getViewDefinition returns the DocumentViewDefinition built by
		// constructViewDefinitionValueObject; it throws if the view is missing.
		DocumentViewDefinition documentViewDefinition = (DocumentViewDefinition) getViewDefinition(viewImpl.getDocument(), viewImpl.getView());
		// Reports the page's own start index from pageContent, not the startIndex argument.
		ViewResults viewResults = new ViewResultsImpl(partList, tableCount, rows, cells, requirementCount, pageContent.getStartIndex(), columnTypes, documentGuid, utilities.getUrn(documentGuid), documentViewDefinition);
		return viewResults;
	}
	
	public ViewResults getViewContent(
			AppliedViewId view, Guid target, int beforeCount, int totalCount, BaselineIndexType pruneToBaselineIndex)
	{
		ViewResults viewResults = null;
		AppliedViewIdImpl viewImpl = (AppliedViewIdImpl)view;
		com.torlavex.festival.datamodel.api.Document moduleNode = (com.torlavex.festival.datamodel.api.Document) dataModelFinder.findHierarchyObject(viewImpl.getDocument());
		// The page is positioned around target, with up to beforeCount items before it, rather
		// than starting at a fixed index.
		com.torlavex.festival.datamodel.impl.data.PageContent pageContent = moduleNode.getPage(viewImpl.getView(), target, beforeCount, totalCount);
		//Derive the column types from the nodes of the page
		List<ColumnType> columnTypes = getColumnTypes(moduleNode, pageContent.getChildNodes(), viewImpl);
		int rows = moduleNode.getRowCount(viewImpl.getView());
		int cells = moduleNode.getCellCount(viewImpl.getView());
		int tableCount = moduleNode.getTableCount(viewImpl.getView());
		int requirementCount = moduleNode.getRequirementCount(viewImpl.getView());
		
		List<ViewPart> partList = new ArrayList<ViewPart>();
		ViewDefinition viewDefinition = moduleNode.getView(viewImpl.getView());
		makeViewFromHierarchyObjects(moduleNode, viewDefinition, columnTypes, pageContent, 0, partList, pruneToBaselineIndex);
		
		Guid documentGuid = moduleNode.getGuid();
		DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(documentGuid);
		DocumentViewDefinition documentViewDefinition = (DocumentViewDefinition) getViewDefinition(viewImpl.getDocument(), viewImpl.getView());
		// Unlike the index-based overload, this result also carries the target's index within the
		// page.
		viewResults = new ViewResultsImpl(partList,tableCount, rows, cells, requirementCount, pageContent.getTargetIndex(),pageContent.getStartIndex(), columnTypes, documentGuid, utilities.getUrn(documentGuid),documentViewDefinition);

		return viewResults;
	}

	public ViewFragment getViewFragment(
			AppliedViewId view, Guid targetObject, int beforeCount, int totalCount)

	{
		AppliedViewIdImpl viewImpl = (AppliedViewIdImpl)view;
		com.torlavex.festival.datamodel.api.Document moduleNode = (com.torlavex.festival.datamodel.api.Document) dataModelFinder.findHierarchyObject(viewImpl.getDocument());
		int tableRows = moduleNode.getRowCount(viewImpl.getView());
		int tableCells = moduleNode.getCellCount(viewImpl.getView());
		int tableCount = moduleNode.getTableCount(viewImpl.getView());
		int requirementCount = moduleNode.getRequirementCount(viewImpl.getView());
		DocumentViewDefinition documentViewDefinition = (DocumentViewDefinition) getViewDefinition(viewImpl.getDocument(), viewImpl.getView());
		DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(viewImpl.getDocument());
		// No parts are built here; the data-model fragment is wrapped as it stands, together with
		// the view totals and definition.
		com.torlavex.festival.datamodel.api.Document.ViewFragment viewFragment 
			= moduleNode.getViewFragment(viewImpl.getView(), targetObject, beforeCount, totalCount);
		ViewFragment viewFragmentImpl = new ViewFragmentImpl(tableCount, tableRows, tableCells, requirementCount, viewImpl.getDocument(), utilities.getUrn(viewImpl.getDocument()),documentViewDefinition,viewFragment);
		
		return viewFragmentImpl;
	}
		
	public ViewFragment getDescendants(
			AppliedViewId view, Guid objectGuid)
	{
		AppliedViewIdImpl viewImpl = (AppliedViewIdImpl)view;
		com.torlavex.festival.datamodel.api.Document moduleNode = (com.torlavex.festival.datamodel.api.Document) dataModelFinder.findHierarchyObject(viewImpl.getDocument());
		// A null result from the module means no descendants, and it is passed on to the caller as
		// null.
		List<ViewContentElement> descendants = moduleNode.getDescendants(viewImpl.getView(), objectGuid);
		//No descendants available, callers get null
		if(null == descendants) return null;
		int tableRows = moduleNode.getRowCount(viewImpl.getView());
		int tableCells = moduleNode.getCellCount(viewImpl.getView());
		int tableCount = moduleNode.getTableCount(viewImpl.getView());
		int requirementCount = moduleNode.getRequirementCount(viewImpl.getView());
		DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(viewImpl.getDocument());
		DocumentViewDefinition documentViewDefinition = (DocumentViewDefinition) getViewDefinition(viewImpl.getDocument(), viewImpl.getView());
		
		// The descendant list is wrapped in a new data-model ViewFragment whose two boolean flags
		// are both false.
		ViewFragment viewFragmentImpl = new ViewFragmentImpl(tableCount, tableRows, tableCells, requirementCount, viewImpl.getDocument(), utilities.getUrn(viewImpl.getDocument()),documentViewDefinition,new com.torlavex.festival.datamodel.api.Document.ViewFragment(false,false,descendants));
		return viewFragmentImpl;
	}
	
	public List<ViewElement> getViewElements(
			AppliedViewId view, Guid[] objectGuids)
	{
		AppliedViewIdImpl viewImpl = (AppliedViewIdImpl)view;
		Document moduleNode = (Document)dataModelFinder.findHierarchyObject(viewImpl.getDocument());
		// The view id is passed, but a module node takes the document branch of checkDeleteState.
		checkDeleteState(moduleNode, viewImpl.getView());
		// Arrays.asList wraps the caller's array as a fixed-size list rather than copying it.
		List<Guid> immutableList = Arrays.asList(objectGuids);
		List<ViewElement> viewElements = new ArrayList<ViewElement>();
		List<ViewContentElement> viewContentElements = moduleNode.getViewContentElement(viewImpl.getView(), immutableList);
		for ( ViewContentElement viewContentElement : viewContentElements) 
		{
			// Null elements are kept as null entries instead of being dropped, so the output has
			// one entry per returned element, in the same order.
			if( null != viewContentElement) 
			{
				ViewElement viewElement = new ViewElementImpl
				(
						viewContentElement.getGuid(), 
						viewContentElement.getAbsNo(), 
						viewContentElement.getParaNum(), 
						viewContentElement.getLevel()
				);
				viewElements.add(viewElement);
			}
			else viewElements.add(null);
		}
		return viewElements;
	}
	
	public ViewElement getViewElementByObjectNumber(
			AppliedViewId view, String objectNumber)
	{
		AppliedViewIdImpl viewImpl = (AppliedViewIdImpl)view;
		Document moduleNode = (Document)dataModelFinder.findHierarchyObject(viewImpl.getDocument());

		ViewContentElement viewContentElement = moduleNode.getViewContentElementByObjectNumber(viewImpl.getView(), objectNumber);
		// Null means the module found no element with that object number in this view.
		if(null == viewContentElement) return null;
		ViewElement viewElement = new ViewElementImpl
		(
			viewContentElement.getGuid(), 
			viewContentElement.getAbsNo(), 
			viewContentElement.getParaNum(), 
			viewContentElement.getLevel()
		);
		return viewElement;
	}

	@Override
	public com.torlavex.festival.rmservices.vo.view.ViewDefinition getDefaultViewDefinition(
			Guid moduleGuid)
	{
		// Unlike getViewDefinition there is no module check here; the GUID is cast to a Document
		// directly. A missing default view raises FAILED_VIEW_LOAD.
		com.torlavex.festival.datamodel.api.Document moduleNode = (com.torlavex.festival.datamodel.api.Document) dataModelFinder.findHierarchyObject(moduleGuid);
		Guid viewId = moduleNode.getDefaultView();
		ViewDefinition view = moduleNode.getView(viewId);
		if(view != null)
		{
			DocumentViewDefinition viewDefinition = constructViewDefinitionValueObject(view);
			return viewDefinition;
		}
		throw new InternalException(InternalException.Reason.FAILED_VIEW_LOAD);
	}
	

	/**
	 * Returns the attribute types of the current view as a list of ColumnType value objects.
	 */
	private List<ColumnType> getColumnTypes(
			com.torlavex.festival.datamodel.api.Document module, 
			List<HierarchyObject> pageNodes, 
			AppliedViewIdImpl viewIdImpl)
	{
		// An empty page gives no column types; makeViewFromHierarchyObjects also returns early on
		// an empty page, so no cell is built against an empty list.
		if(pageNodes==null || pageNodes.size()==0)
			return Collections.emptyList();
		
		// The first node's kind stands for the whole page. The assert checks that every node has
		// the same kind object, but only when assertions are enabled.
		HierarchyObject accessorNode = pageNodes.get(0);
		Kind kind = accessorNode.getSpecializedKind();
		
		assert areIdenticalKinds_ForAssert(pageNodes) : "Kinds in page not all identical";
		
		ViewDefinition view = module.getView(viewIdImpl.getView());
		List<Column> columnsIn;
		columnsIn = view.getColumns();

		List<ColumnType> columnTypesOut = new ArrayList<ColumnType>(columnsIn.size());	
		
		for(Column columnIn : columnsIn)
		{
			Guid adGuid = columnIn.getGuid();
			
			// A column without an attribute GUID gets a synthetic type: TEXT flagged as main when
			// it is the main column, otherwise OTHER.
			if(adGuid==null) {
				if(columnIn.isMainColumn()){
					ValueType vt = new ValueTypeImpl(ValueType.FundamentalType.TEXT, true, false, false, new ValueTypeImpl.Constraint<Object>() {
					});
					columnTypesOut.add(new ColumnTypeImpl(true, vt, columnIn.isObjectNumber()));
				}
				else{
					ValueType vt = new ValueTypeImpl(ValueType.FundamentalType.OTHER, true, false, false, new ValueTypeImpl.Constraint<Object>() {
					});
					columnTypesOut.add(new ColumnTypeImpl(false, vt, columnIn.isObjectNumber()));
				}
				continue;
			}
			
			// In a baselined module the column GUID is mapped to its baseline equivalent unless
			// the column is DXL or its definition is a system one. A definition not found on the
			// kind is treated as non-system, so that case is mapped too.
			if(module.isBaselined() && (kind.getAttributeDefinition(adGuid)==null || !kind.getAttributeDefinition(adGuid).isSystem()) 			
					&& !columnIn.isDXL())
				adGuid = rmaddressing.getBaselineEquivalentFromLive(columnIn.getGuid(), module.getGuid());

			// The definition is looked up again with the possibly mapped GUID, which is the one
			// valid for the baselined kind.
			AttributeDefinition ad = kind.getAttributeDefinition(adGuid);
			ValueType vt = RmVoBuilderUtils.makeValueType(ad, columnIn);
			ColumnType colType = new ColumnTypeImpl(columnIn.isMainColumn(), vt, columnIn.isObjectNumber());
			columnTypesOut.add(colType);
		}		
		
		// One type per view column, in column order; makeCellContentFromHierarchyObject relies on
		// that position match.
		return columnTypesOut;
	}
	public FindResult findNext(Guid documentId, Guid viewId,
			String searchTerm,Guid startObject, Guid endObject,
			boolean isRegExp, boolean matchCase, boolean isNewSearch) 
	{
		Document moduleNode = (Document)dataModelFinder.findHierarchyObject(documentId);
		// The search runs entirely in the module; only its matched flag, wrapped flag and GUID are
		// copied into the value object.
		com.torlavex.festival.datamodel.api.FindResult result = moduleNode.findNext(viewId, searchTerm, startObject, endObject, isRegExp, matchCase, isNewSearch);
		return new FindResultImpl(result.getMatched(),result.getWrapped(),result.getGuid());
	}

	public FindResult findPrevious(Guid documentId, Guid viewId,
			String searchTerm,Guid startObject, Guid endObject,
			boolean isRegExp, boolean matchCase, boolean isNewSearch) 
	{
		Document moduleNode = (Document)dataModelFinder.findHierarchyObject(documentId);
		// Mirrors findNext in the opposite direction, with the same argument order and the same
		// result conversion.
		com.torlavex.festival.datamodel.api.FindResult result = moduleNode.findPrevious(viewId, searchTerm, startObject, endObject, isRegExp, matchCase, isNewSearch);
		return new FindResultImpl(result.getMatched(),result.getWrapped(),result.getGuid());
	}
	/**
	 * Checks that the document or object is not deleted.
	 * A soft-deleted object is rejected only when it is not shown in the given view;
	 * for objects the delete state of the containing document is asserted as well.
	 * @param hierarchyObject : A document or object
	 * @param viewGuid: Specified only for objects.
	 */
	private void checkDeleteState(HierarchyObject hierarchyObject, Guid viewGuid)
	{
		// The helper chosen from the GUID decides whether the node is handled as an object or as a
		// module.
		GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(hierarchyObject.getGuid());
		
		// An object fails with OBJECT_DELETED only when it is soft-deleted and the view hides
		// deleted objects; isObjectShownInView also throws OBJECT_NOT_FOUND for an unknown GUID.
		if(guidHelper.isGuidAnObject(hierarchyObject.getGuid())
				&& !isObjectShownInView(hierarchyObject.getGuid(), viewGuid))
		{
			if (hierarchyObject.isSoftDeleted())
			{
				throw new DataModelException(DataModelException.Reason.OBJECT_DELETED, hierarchyObject.getGuid());
			}
		}
		else if (guidHelper.isGuidAModule(hierarchyObject.getGuid()) && hierarchyObject.isSoftDeleted())
		{
			throw new DataModelException(DataModelException.Reason.DOCUMENT_DELETED, hierarchyObject.getGuid());
		}
		
		// For objects the containing document is also checked, so an object inside a deleted
		// document is rejected even if the object itself is live.
		if(guidHelper.isGuidAnObject(hierarchyObject.getGuid()))
		{
			DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(hierarchyObject.getGuid());
			Guid containerGuid = utilities.getContainingDocument(hierarchyObject.getGuid());
			HierarchyObject containerObject = dataModelFinder.findHierarchyObject(containerGuid);
			rmServicesCommons.assertDeleteState(containerObject);
		}
	}
	/**
	 * Method to evaluate if the specified GUID refers to an object
	 * shown in the specified view.  Throws a DataModelException if
	 * the specified object does not exist.
	 * @param objectGuid
	 * @param viewGuid
	 * @return true if the object is shown in the view.
	 */
	public boolean isObjectShownInView(Guid objectGuid, Guid viewGuid) {
		// The object is looked up again here even when the caller already has it; a null lookup is
		// reported as OBJECT_NOT_FOUND.
		HierarchyObject node = dataModelFinder.findHierarchyObject(objectGuid);
		if (null == node)
		{
			throw new DataModelException(DataModelException.Reason.OBJECT_NOT_FOUND,objectGuid);
		}
		// A soft-deleted object is hidden unless the view shows deleted objects
		DocumentViewDefinition viewDefinition = (DocumentViewDefinition) getViewDefinition(node.getContainer().getGuid(), viewGuid);
		boolean softDeleted = node.isSoftDeleted();
		// Only soft deletion is considered; a hard-deleted object that is not soft-deleted counts
		// as shown.
		if (softDeleted && !viewDefinition.showDeletedObjects())
		{
			return false;
		}
		return true;
	}
	private void makeViewFromHierarchyObjects(
			com.torlavex.festival.datamodel.api.Document moduleNode,
			ViewDefinition viewDef, List<ColumnType> columnTypes,
			com.torlavex.festival.datamodel.impl.data.PageContent pageContent, int startIndex, 
			List<ViewPart> viewPartList, BaselineIndexType baselineIndex)
	{
		// Replaced by the live document GUID for baselined modules, because the discussion lookup
		// uses live ids.
		Guid documentGuid =  moduleNode.getGuid();
		boolean baselinedDocument = moduleNode.isBaselined();
		// An empty page leaves viewPartList unchanged.
		if(pageContent.getChildNodes()==null || pageContent.getChildNodes().size()==0)
			return;
		// index counts emitted parts, one per requirement and one per completed row; objectCount
		// is the shared position in both hierarchyObjects and objectViewInfo, which must be
		// parallel lists.
		int index=0;
		int objectCount=0;
		// A value of -1 marks that no table row is open; rowStartObject is where the open row's
		// cells begin in the page lists.
		int rowStartIndex = -1;
		int rowStartObject = -1;
		List<HierarchyObject> hierarchyObjects = pageContent.getChildNodes();
		List<ViewContentElement> objectViewInfo =  pageContent.getObjectViewInfo();
		List<HierarchyObject> hNodeList = null;
		TableRowImpl tableRow = null;
		// All page GUIDs are collected first so that discussion indicators can be fetched in a
		// single batched call.
		List<Guid> objectGuids = new ArrayList<Guid>();
		for(HierarchyObject child: hierarchyObjects)
		{
			objectGuids.add(child.getGuid());
		}
		// One kind, taken from the first node, is used for every requirement and cell on the page.
		HierarchyObject typicalNode = hierarchyObjects.get(0);
	
		Kind kind = typicalNode.getSpecializedKind();
	
		List<Guid> liveGuids = objectGuids;
		if(baselinedDocument)
		{
			liveGuids = rmaddressing.getLiveFromBaseline(objectGuids);
			documentGuid = rmaddressing.getLiveFromBaseline(documentGuid);
		}
		Map<Guid, Boolean> discussionIndicatorMap =  rmdiscussions.getDiscussionsExistsIndicator(documentGuid, liveGuids, baselineIndex);
		for(HierarchyObject child : hierarchyObjects){
			ViewContentElement viewContent = objectViewInfo.get(objectCount);
			// Cells gather into rows. Example page [R1, C1 table start, C2 row end, C3, C4 row and
			// table end, R2]: R1 gives index 1; C1 opens a row at 1; C2 closes it with cells C1
			// and C2, giving index 2; C3 opens a row at 2; C4 closes it and marks it last; R2
			// gives index 4.
			if(viewContent.isCell())
			{
				if(-1==rowStartIndex){
					rowStartIndex = index+startIndex;
					rowStartObject = objectCount;
				}
				// Row objects are created lazily at the first cell of a row; isFirstRow comes from
				// that cell's table-start flag.
				if(tableRow==null){
					tableRow = new TableRowImpl(rowStartIndex,10);
					tableRow.setIsFirstRow(viewContent.isTableStart());
				}
				if(viewContent.isRowEnd()){
					// The cells of the row are the page nodes from rowStartObject up to and
					// including the row-end element.
					hNodeList = hierarchyObjects.subList(rowStartObject, objectCount+1);
					List<ViewContentElement> rowViewContent = objectViewInfo.subList(rowStartObject, objectCount+1);
					makeCellContentFromRow( hNodeList, rowViewContent, tableRow, viewContent, kind, discussionIndicatorMap, baselinedDocument, viewDef);
					viewPartList.add(tableRow);
					// When the row end is also the table end, the row is kept so that setIsLastRow
					// below can mark this row after it has been added.
					if(!viewContent.isTableEnd()){
						tableRow = null;
					}
					index++;
					rowStartIndex = -1;
				}
				// Cells after the last row end on a page never form a row, so a row cut off by the
				// page boundary is not emitted.
				if(viewContent.isTableEnd()){
					tableRow.setIsLastRow(true);
					tableRow = null;
				}
			}
			else{
				List<InternalLinkContent> linkContents = makeLinkContentFromHierarchyObject(child);
				List<ExternalLinkContent> inExternalLinks = makeExternalLinkContent(child, ExternalLink.Direction.IN);
				List<ExternalLinkContent> outExternalLinks = makeExternalLinkContent(child, ExternalLink.Direction.OUT);
				List<ExternalLinkContent> externalLinks = new ArrayList<ExternalLinkContent>();
				externalLinks.addAll(inExternalLinks);
				externalLinks.addAll(outExternalLinks);
				
				//An object has in/out links if it has internal or external links in that direction
				boolean hasInLinks = !child.getInLinks().isEmpty() || !inExternalLinks.isEmpty();
				boolean hasOutLinks = !child.getOutLinks().isEmpty() || !outExternalLinks.isEmpty();
				// The echo-only flags are true when no internal link in that direction is a
				// non-echo link; the flags passed on below also require no external links in that
				// direction.
				boolean hasEchoInLinksOnly = this.hasEchoInLinks(linkContents);
				boolean hasEchoOutLinksOnly = this.hasEchoOutLinks(linkContents);
				List<CellContent> cellContents = makeCellContentFromHierarchyObject(moduleNode, viewDef, baselinedDocument,
						child, columnTypes, kind, viewContent);
				//TODO: Modify it to use Common function.
				Urn repositoryUrn = UrnUtils.getRepositoryUrnFromGuid(child.getGuid());
				Guid lastModifiedByAttributeDefinitionGuid = dataModelFinder.getLastModifiedByAttributeDefinitionGuid(repositoryUrn);
				String lastModifiedBy = child.getAttribute(lastModifiedByAttributeDefinitionGuid);
				Guid lastModifiedOnAttributeDefinitionGuid = dataModelFinder.getLastModifiedOnAttributeDefinitionGuid(repositoryUrn);
				String lastModifiedOn = child.getAttribute(lastModifiedOnAttributeDefinitionGuid);
				DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(child.getGuid());
				// Operation permissions depend on both the object and the view definition.
				ObjectOperationPermissions opPermissions = OperationPermissionsManager
				.getObjectOperationPermissions(child,viewDef);
				String paragraphNumber = viewContent.getParaNum();
				int level = viewContent.getLevel();
				RequirementImpl part = new RequirementImpl(
						child.getGuid(),
						utilities.getUrn(child.getGuid()),
						paragraphNumber,
						level,
						child.getAbsoluteNumber(),
						hasInLinks, hasOutLinks, 
						(hasEchoInLinksOnly && inExternalLinks.isEmpty()),
						(hasEchoOutLinksOnly && outExternalLinks.isEmpty()),
						!child.isBaselined(),lastModifiedBy,lastModifiedOn,opPermissions);
				part.setCellContents(cellContents);
				part.setLinks(linkContents);
				part.setExternalLinks(externalLinks);
				// A part counts as deleted when it is either soft-deleted or hard-deleted.
				boolean deleted = child.isSoftDeleted() || child.isHardDeleted();
				part.setDeleted(deleted);
				
				//Discussion indicators are keyed by the live GUID
				Guid childGuid = null;
				if(baselinedDocument)
				{
					childGuid = rmaddressing.getLiveFromBaseline(child.getGuid());
				}
				else{
					childGuid = child.getGuid();
				}
				// A missing map entry leaves the part's discussion flag at whatever
				// RequirementImpl sets by default.
				Boolean hasDiscussions = discussionIndicatorMap.get(childGuid);
 				if(null != hasDiscussions) part.setHasDiscussions(hasDiscussions);
				// A timestamp is set only for readable objects; an empty last-modified time falls
				// back to the last-modified-on string before conversion.
				if(child.getUserPermissions().isReadable()){
					Guid lastModifiedTimeAttributeDefinitionGuid = dataModelFinder.getLastModifiedTimeAttributeDefinitionGuid(repositoryUrn);
					String lastModifiedTime = child.getAttribute(lastModifiedTimeAttributeDefinitionGuid);
					if("".equals(lastModifiedTime))
						lastModifiedTime = lastModifiedOn;
					long timestampAsLong = rmServicesCommons.convertDateAttributeValueToLong(lastModifiedTime);
					part.setObjectDataTimestamp(timestampAsLong);
				}
				viewPartList.add(part);
				index++;
			}
			// objectCount advances for every node, cell or not, keeping it aligned with
			// objectViewInfo.
			objectCount++;
		}
	}
	
	private boolean hasEchoInLinks(List<InternalLinkContent> linkContents) {
		boolean hasEchoInLinksOnly = true;
		// Any non-echo IN link makes the result false; an empty list gives true. Example: [echo
		// IN, plain OUT] gives true here but false in hasEchoOutLinks.
		for (InternalLinkContent linkContent : linkContents) {
			if (!linkContent.isEcho())
				if (linkContent.getDirection() == LinkContent.Direction.IN)
					hasEchoInLinksOnly = false;
			
			// The loop stops at the first non-echo link in this direction, since the result cannot
			// change after that.
			if (!hasEchoInLinksOnly)
				break;
		}
		return hasEchoInLinksOnly;
	}

	private boolean hasEchoOutLinks(List<InternalLinkContent> linkContents) {
		boolean hasEchoOutLinksOnly = true;
		for (InternalLinkContent linkContent : linkContents) {
			// Same rule as hasEchoInLinks, applied to OUT links.
			if (!linkContent.isEcho())
				if (linkContent.getDirection() == LinkContent.Direction.OUT)
					hasEchoOutLinksOnly = false;
				
			if (!hasEchoOutLinksOnly)
				break;
		}
		return hasEchoOutLinksOnly;
	}

	private List<CellContent> makeCellContentFromHierarchyObject(
			com.torlavex.festival.datamodel.api.Document moduleNode, 
			ViewDefinition viewDefinition, boolean baselinedDocument,
			HierarchyObject childObject, List<ColumnType> columnTypes, Kind kind, ViewContentElement viewContent)
	{
		// View columns and column types are walked side by side, so both lists must be equal in
		// length and order, as getColumnTypes builds them from the same view.
		List<Column> viewColumns = viewDefinition.getColumns();
		
		List<CellContent> cellContents =  new ArrayList<CellContent>(viewColumns.size());
		CellContent cellContent = null;
		// The container's kind, not the object's kind, supplies the Prefix definition used for
		// identifier permissions.
		Kind moduleKind = childObject.getContainer().getSpecializedKind();
		
		assert viewColumns.size() == columnTypes.size() : "size mismatch between column types and view"; 
		
		Iterator<ColumnType> colTypeIter = columnTypes.iterator();
		for(Column col : viewColumns)
		{

			ColumnType columnType = colTypeIter.next();
			Guid definitionGuid = col.getGuid();
			// The definition is looked up with the live column GUID before any mapping. The
			// baseline mapping follows the rule in getColumnTypes, but is skipped for columns
			// without a GUID.
			AttributeDefinition attributeDefinition = kind.getAttributeDefinition(definitionGuid);
			if(null != definitionGuid && baselinedDocument && (attributeDefinition== null || !attributeDefinition.isSystem()) 
					&& !col.isDXL())
				definitionGuid = rmaddressing.getBaselineEquivalentFromLive(col.getGuid(), moduleNode.getGuid());
			
			String displayName = col.getAttrName();
			final boolean isIdentifierColumn = col.isIdentifier();
			// Branch order decides the outcome: identifier, object number, level, main, DXL, named
			// attribute, then empty. A column with several flags is handled by the first branch
			// that matches.
			if(isIdentifierColumn)
			{
					String prefix = null;
					String idString = "";
					//Permissions for the prefix come from its attribute definition on the module kind
					UserPermissions attrDefUserPermissions = moduleKind.getUserPermissions(moduleKind.getAttributeDefinition("Prefix").getGuid());
					UserPermissions finalUserPermissions = rmServicesCommons.getUserPermissions(childObject.getUserPermissions(), 
							attrDefUserPermissions, baselinedDocument, false, 
							childObject.isHardDeleted() || childObject.isSoftDeleted());
					
					AttributeValuePermissions attrValPerms = RmVoBuilderUtils.getAttributeValuePermissions(finalUserPermissions);
					
					AttributeValue attrVal;
					// Readable identifiers are the prefix followed by the absolute number, e.g.
					// prefix "REQ" and number 42 give "REQ42"; a null prefix gives "42".
					// Unreadable ones get an empty value with the same permissions.
					if ( finalUserPermissions.isReadable() ) 
					{
						prefix = childObject.getContainer().getAttribute("Prefix");
						if(null != prefix) idString = prefix;
						idString += String.valueOf(childObject.getAbsoluteNumber());
						DrmlValue drmlValue = new DrmlValueImpl(idString);
						attrVal = new AttributeValueImpl(drmlValue, displayName, definitionGuid, columnType.getType(), attrValPerms);
					} 
					else 
					{
						// TODO: Make new attribute value if this is not readable
						attrVal = new AttributeValueImpl(DrmlValueImpl.EMPTY_DRML, displayName, definitionGuid, columnType.getType(), attrValPerms);
					}  
					
					cellContent = new CellContentImpl(attrVal);
			}
			else if(col.isObjectNumber())
			{

				//Permissions for object numbers are same as that of the Object.
				UserPermissions finalPermissions = rmServicesCommons.getUserPermissions(childObject.getUserPermissions(), 
						baselinedDocument, false, 
						childObject.isHardDeleted() || childObject.isSoftDeleted());
				AttributeValuePermissions attrValPerms = RmVoBuilderUtils.getAttributeValuePermissions(finalPermissions);
				
				// The object number column shows the view's paragraph number, not the absolute
				// number.
				DrmlValue drmlValue = new DrmlValueImpl(viewContent.getParaNum());
				AttributeValue attrVal = new AttributeValueImpl(drmlValue, displayName, definitionGuid, columnType.getType(), attrValPerms);
				
				cellContent = new CellContentImpl(attrVal);
			}
			else if(col.isObjectLevel())
			{
				//Permissions for object levels are same as that of the Object.
				UserPermissions finalPermissions = rmServicesCommons.getUserPermissions(childObject.getUserPermissions(), 
						baselinedDocument, false, 
						childObject.isHardDeleted() || childObject.isSoftDeleted());
				AttributeValuePermissions attrValPerms = RmVoBuilderUtils.getAttributeValuePermissions(finalPermissions);
				
				// The level is shown as its decimal string, e.g. level 3 becomes "3".
				int level = viewContent.getLevel();
				DrmlValue drmlValue = new DrmlValueImpl(Integer.toString(level));
				AttributeValue attrVal = new AttributeValueImpl(drmlValue, displayName, definitionGuid, columnType.getType(), attrValPerms);
				
				cellContent = new CellContentImpl(attrVal);
				
			}
			else if(col.isMainColumn())
			{

				//Object
				cellContent = new CellContentImpl();
				// Main-column attribute GUIDs and values are parallel lists; index pairs each
				// definition with its value.
				int index=0;
				List<Guid> attrDefs = childObject.getMainColumnAttributes();
				List<DrmlValue> values = childObject.getMainColumnValues();

				for(Guid attrDefGuid : attrDefs)
				{
					AttributeDefinition mainColAttributeDefinition = 
						kind.getAttributeDefinition(attrDefGuid);

					AttributeValue attrVal = 
						rmServicesCommons.makeMainColumnAttributeValue(
							childObject, 
							mainColAttributeDefinition,
							values.get(index));
					((CellContentImpl)cellContent).addAttributeValue(attrVal);
					index++;
				}
				
				//Picture
				DrmlValue pictureValue = childObject.getPicture();
				
				// A picture, when present, is appended after the main-column values and carries
				// the column's display name and definition GUID.
				if(null != pictureValue)	
				{
					UserPermissions finalPermissions = rmServicesCommons.getUserPermissions(childObject.getUserPermissions(), 
							baselinedDocument, false, 
							childObject.isHardDeleted() || childObject.isSoftDeleted());
					AttributeValuePermissions attrValPerms = RmVoBuilderUtils.getAttributeValuePermissions(finalPermissions);
					AttributeValue attrVal = new AttributeValueImpl(pictureValue, 
							displayName,
							definitionGuid,
							columnType.getType(),
							attrValPerms);
					((CellContentImpl)cellContent).addAttributeValue(attrVal);
				}
			}
			else if(col.isDXL())
			{

				// creates an attribute value with empty value and readonly permission 
				AttributeValue attrVal = rmServicesCommons.makeReadOnlyAttributeValue(childObject, definitionGuid);
				cellContent = new CellContentImpl(attrVal);
			}
			else if(null != col.getAttrName())
			{

				//Not main column, attribute based
				AttributeValue attrVal =	rmServicesCommons.makeAttributeValue(childObject, definitionGuid);
				cellContent = new CellContentImpl(attrVal);
			}
			else 
			{
				
				//Empty column  e.g. section header, deleted attribute
				AttributeValue attrVal = new AttributeValueImpl(DrmlValueImpl.EMPTY_DRML, 
						displayName,
						definitionGuid,
						columnType.getType(),
						RmVoBuilderUtils.getAttributeValuePermissions(UserPermissionsImpl.readOnlyPermissions));// TODO: Is this correct ?
				cellContent = new CellContentImpl(attrVal);
			}
			
			// Exactly one cell content is added per view column, so cell positions match the
			// column positions.
			cellContents.add(cellContent);
		}
		return cellContents;
	}
	

	private List<InternalLinkContent> makeLinkContentFromHierarchyObject(HierarchyObject object)
	{
		// Create a list to store the link respective to the specified hierarchy object
		List<InternalLinkContent> linkContentList = new ArrayList<InternalLinkContent>();
		
		// get the in links and out links so that they can be converted to link contents. 
		Collection<Link> inLinks = object.getInLinks();
		// IN links are added before OUT links, so the returned list is grouped by direction in
		// that order.
		Collection<Link> outLinks = object.getOutLinks();
		
		// convert in links and out links to link contents
		linkContentList.addAll(createLinkContentContainer(inLinks, LinkContent.Direction.IN, object));
		linkContentList.addAll(createLinkContentContainer(outLinks, LinkContent.Direction.OUT, object));
		// return the list of link content
		return linkContentList;
	}
	
	private List<ExternalLinkContent> makeExternalLinkContent(HierarchyObject object, ExternalLink.Direction direction)
	{
		List<ExternalLinkContent> externalLinkContentList = null;
		// The object's full external link collection is read on each call; the direction filter is
		// applied in createExternalLinkContent.
		Collection<ExternalLink> externalLinks = object.getExternalLinks();
		// Permissions are computed once per call and shared by every external link in the result.
		LinkOperationPermissions permissions = OperationPermissionsManager.
			getExternalLinkOperationPermission(object);
		externalLinkContentList = createExternalLinkContent(externalLinks, direction, permissions);

		return externalLinkContentList;
	}
	
	private List<InternalLinkContent> createLinkContentContainer(Collection<Link> linkObjects, LinkContent.Direction linkDirection, HierarchyObject object)
	{
		List<InternalLinkContent> linkContentList = new ArrayList<InternalLinkContent>();
		// Permissions depend on the object and the direction, so they are computed once for the
		// whole collection.
		LinkOperationPermissions opPermissions = OperationPermissionsManager.getInternalLinkOperationPermission(object, linkDirection);
		for(Link link : linkObjects)
		{
			// For OUT links the far end is the target: its module GUID and absolute number come
			// from the link GUID's helper, and its object GUID is rebuilt from the target's object
			// id.
			if(LinkContent.Direction.OUT.equals(linkDirection))
			{
				Guid documentGuid = GuidFactory.getGuidTypeHelper(link.getGuid()).getLinkTargetModuleGuid(link.getGuid());
				int absoluteNumber = GuidFactory.getGuidTypeHelper(link.getGuid()).getLinkTargetAbsoluteNumber(link.getGuid());
				Guid targetGuid = GuidFactory.makeGuid(link.getTargetGuid().getObjectId());
				// The display text starts as the localized links-loading message and the next
				// argument is null, so the link's far-end details are not filled in here.
				InternalLinkContent linkContent = 
					new InternalLinkContentImpl(absoluteNumber, 
							getMessageSource().getMessage(RmServicesGlobalisationKey.LINKS_LOADING),
							documentGuid, linkDirection, link.getGuid(),  
							targetGuid, link.isEcho(), null, opPermissions, true); // TODO: Is hyperlink always true??
				linkContentList.add(linkContent);
			}
			else
			{
				// For IN links the far end is the source, and the same steps are applied to the
				// source's identifiers.
				Guid documentGuid = GuidFactory.getGuidTypeHelper(link.getGuid()).getLinkSourceModuleGuid(link.getGuid()); 
				int absoluteNumber = GuidFactory.getGuidTypeHelper(link.getGuid()).getLinkSourceAbsoluteNumber(link.getGuid());
				Guid sourceGuid = GuidFactory.makeGuid(link.getSourceGuid().getObjectId());
				InternalLinkContent linkContent = 
					new InternalLinkContentImpl(absoluteNumber,  
							getMessageSource().getMessage(RmServicesGlobalisationKey.LINKS_LOADING),
							documentGuid, linkDirection, link.getGuid(), 
							sourceGuid, link.isEcho(), null, opPermissions, true);
				linkContentList.add(linkContent);
			}
		}
		return linkContentList;
	}
	
	
	private void makeCellContentFromRow(
			List<HierarchyObject> rowDataSourceObjects, 
			List<ViewContentElement> rowViewContent,
			TableRow row, 
			ViewContentElement viewContentStructure,
			Kind kind, 
			Map<Guid, Boolean> discussionIndicatorMap,
			boolean baselinedDocument,
			ViewDefinition viewDef
		)
	{
		
		// Both asserts run only with assertions enabled; callers pass parallel sublists of nodes
		// and view elements that are never empty.
		assert rowDataSourceObjects.size()>0 : "empty table row";
		assert areIdenticalKinds_ForAssert(rowDataSourceObjects) : "Kinds in table row are not all identical";
		
		// The cell width definition is looked up once by name on the shared kind and used for
		// every cell.
		AttributeDefinition cellWidthAttrDef = kind.getAttributeDefinition("TableCellWidth");
		// The table attribute GUID of the row-ending element applies to every cell in the row;
		// null means the cells show main-column values.
		Guid definitionGuid = viewContentStructure.getTableAttrGuid();
		boolean hasInLinks = false;
		boolean hasOutLinks = false; 
		Boolean hasDiscussions = false;
		
		for(int cellIndex=0; cellIndex<rowDataSourceObjects.size(); cellIndex++){
			HierarchyObject childObject = rowDataSourceObjects.get(cellIndex);
			ViewContentElement cellViewContent = rowViewContent.get(cellIndex);
			
			List<InternalLinkContent> linkContents = makeLinkContentFromHierarchyObject(childObject);
			List<ExternalLinkContent> inExternalLinks = makeExternalLinkContent(childObject, ExternalLink.Direction.IN);
			List<ExternalLinkContent> outExternalLinks = makeExternalLinkContent(childObject, ExternalLink.Direction.OUT);			
			List<ExternalLinkContent> externalLinks = new ArrayList<ExternalLinkContent>();
			externalLinks.addAll(inExternalLinks);
			externalLinks.addAll(outExternalLinks);
		
			// Cell permissions are the object's permissions narrowed to whatever
			// LINK_ONLY_PERMISSIONS also allows.
			ObjectOperationPermissions opPermissions = OperationPermissionsManager.
				getObjectOperationPermissions(childObject,viewDef).
				combineToLessPermissivePermissions(OperationPermissionsManager.LINK_ONLY_PERMISSIONS);
			
			// Link flags are recomputed for each cell, so each cell reports only its own links.
			hasInLinks = !childObject.getInLinks().isEmpty() || !inExternalLinks.isEmpty();
			hasOutLinks = !childObject.getOutLinks().isEmpty() || !outExternalLinks.isEmpty();
			boolean isModifiedSinceBaseline = !childObject.isBaselined();
			boolean deleted = childObject.isSoftDeleted() || childObject.isHardDeleted();
			boolean hasEchoInLinksOnly = this.hasEchoInLinks(linkContents);
			boolean hasEchoOutLinksOnly = this.hasEchoOutLinks(linkContents);
			
			Guid childGuid = childObject.getGuid();
			Urn repositoryUrn = UrnUtils.getRepositoryUrnFromGuid(childGuid);
			Guid lastModifiedByAttributeDefinitionGuid = dataModelFinder.getLastModifiedByAttributeDefinitionGuid(repositoryUrn);
			String lastModifiedBy = childObject.getAttribute(lastModifiedByAttributeDefinitionGuid);
			Guid lastModifiedOnAttributeDefinitionGuid = dataModelFinder.getLastModifiedOnAttributeDefinitionGuid(repositoryUrn);
			String lastModifiedOn = childObject.getAttribute(lastModifiedOnAttributeDefinitionGuid);
			
			DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(childGuid);

			TableCellImpl cell = new TableCellImpl(
					childGuid, utilities.getUrn(childGuid),
					cellViewContent.getParaNum(), 
					cellViewContent.getLevel(), 
					cellViewContent.getAbsNo(),
					hasInLinks, hasOutLinks, 
					(hasEchoInLinksOnly && inExternalLinks.isEmpty()),
					(hasEchoOutLinksOnly && outExternalLinks.isEmpty()),
					isModifiedSinceBaseline, lastModifiedOn, lastModifiedBy, 
					opPermissions);
			cell.setDeleted(deleted);
			CellContentImpl cellContent = new CellContentImpl();
			
			// Main-column cells get no data timestamp; only the attribute branch below sets one.
			if (null == definitionGuid)
			{

				int index=0;
				List<DrmlValue> values = childObject.getMainColumnValues();
				List<Guid> attrDefs = childObject.getMainColumnAttributes();
				for(Guid attrDefGuid : attrDefs)
				{

					AttributeDefinition mainColAttributeDefinition = 
						kind.getAttributeDefinition(attrDefGuid);

					AttributeValue attrVal = 
						rmServicesCommons.makeTableCellAttributeValue(childObject, 
								mainColAttributeDefinition, 					
								values.get(index));
					cellContent.addAttributeValue(attrVal);
					index++;
				}
			}
			else
			{
				AttributeDefinition attributeDefinition = 
					kind.getAttributeDefinition(definitionGuid);
				AttributeValue attrVal = rmServicesCommons.makeTableCellAttributeValue(childObject, attributeDefinition,
						childObject.getValue(attributeDefinition));
				Guid lastModifiedTimeAttributeDefinitionGuid = 
					dataModelFinder.getLastModifiedTimeAttributeDefinitionGuid(repositoryUrn);
				
				String lastModifiedTime = childObject.getAttribute(lastModifiedTimeAttributeDefinitionGuid);
				// An empty last-modified time falls back to the last-modified-on string, as in the
				// requirement path.
				if("".equals(lastModifiedTime))
					lastModifiedTime = lastModifiedOn;
				long timestampAsLong = rmServicesCommons.convertDateAttributeValueToLong(lastModifiedTime);
				cellContent.setObjectDataTimestamp(timestampAsLong);
				cellContent.addAttributeValue(attrVal);
			}
			

			cell.setLinks(linkContents);
			cell.setExternalLinks(externalLinks);
			// Discussions are looked up by live GUID for baselined modules; a missing entry
			// becomes false here, whereas requirements keep their default.
			hasDiscussions = discussionIndicatorMap.get(baselinedDocument ? rmaddressing.getLiveFromBaseline(childGuid) : childGuid);
 			if(null == hasDiscussions) hasDiscussions = false;
			cell.setHasDiscussions(hasDiscussions);
			String cellWidthStr = childObject.getAttribute(cellWidthAttrDef);
			int cellWidth = 0;
			// An empty width string gives 0; otherwise it is parsed, e.g. "120" gives 120, and
			// non-numeric text throws NumberFormatException.
			if(cellWidthStr.length()>0){
				cellWidth = Integer.parseInt(childObject.getAttribute(cellWidthAttrDef));
			}
			cellContent.setCellWidth(cellWidth);
			cellContent.setCellGuid(childGuid);
			cell.setCellContent(cellContent);
			// Cells are appended in page order, so the row's cells follow the order of the view
			// elements.
			row.getRow().add(cell);
		}
	}
	

	private List<ExternalLinkContent> createExternalLinkContent(Collection<ExternalLink> linkObjects, ExternalLink.Direction direction, LinkOperationPermissions permissions)
	{
		List<ExternalLinkContent> externalLinkContentList = new ArrayList<ExternalLinkContent>();
		for(ExternalLink el : linkObjects)
		{
			// Only links matching the requested direction are kept, each wrapped with the same
			// permissions.
			if(el.getDirection().equals(direction))
			{
				ExternalLinkContent linkContent = 
					new ExternalLinkContentImpl(el, permissions);
				externalLinkContentList.add(linkContent);
			}
		}
		return externalLinkContentList;
	}
	
	private DocumentViewDefinition constructViewDefinitionValueObject(ViewDefinition viewDef)
	{
		List<Column> dataColumns = viewDef.getColumns();
		
		// Every setting of the view definition is copied positionally into the value object, so
		// the argument order must match the ViewDefinitionImpl constructor.
		ViewDefinitionImpl viewDefinitionVO = new ViewDefinitionImpl(
				viewDef.getViewName(), 
				viewDef.getGuid(), 
				viewDef.getVisibility(), 
				viewDef.showSorted(), 
				viewDef.showFiltered(),
				viewDef.showGraphicsLinks(),
				viewDef.showSorted_Setting(),
				viewDef.showDocExplorerLinks(),
				viewDef.showFiltered_Setting(),
				viewDef.showDocExplorer_Settting(),
				viewDef.isDefault(),
				viewDef.isShowPictures(),
				viewDef.isShowChangeBars(),
				viewDef.showDeleted(),
				viewDef.getShowLevel(),
				viewDef.isShowOutlining(),
				viewDef.isShowGraphicsMode(),
				viewDef.getCompressedNodes() 
				);
				
		List<DocumentViewDefinition.Column> columnVOList =
			new ArrayList<DocumentViewDefinition.Column>(dataColumns.size());
		// Columns are copied one-to-one in view order, keeping positions aligned with the column
		// types built from the same view.
		for(Column col : dataColumns)
		{
			DocumentViewDefinition.Column columnVO = 
				new ColumnImpl(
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
	
	private boolean areIdenticalKinds_ForAssert(List<HierarchyObject> page )
	{
		Kind refKind = page.get(0).getKind();
		for( HierarchyObject ho : page)
		{
			// Kinds are compared by reference, not equals, so equal but distinct Kind objects
			// fail. The list must be non-empty, which both callers ensure before the assert.
			if(ho.getKind()!=refKind) return false;
		}
		return true;
	}
}
