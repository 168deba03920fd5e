package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.util.DWAUtils;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.drml.AttachmentVariant;
import com.torlavex.festival.generalservices.drml.DrmlToXhtmlContext;
import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.codec.XhtmlConstants;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.licensing.PackageManager;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.json.JSONException;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;
import com.torlavex.festival.rmservices.impl.vo.view.LinkContentComparator;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.DocumentTreeNode;
import com.torlavex.festival.rmservices.vo.core.ExternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.InternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.LinkContent;
import com.torlavex.festival.rmservices.vo.core.ValueType;
import com.torlavex.festival.rmservices.vo.view.CellContent;
import com.torlavex.festival.rmservices.vo.view.ColumnType;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.rmservices.vo.view.Table;
import com.torlavex.festival.rmservices.vo.view.TableCellContent;
import com.torlavex.festival.rmservices.vo.view.TableRow;
import com.torlavex.festival.rmservices.vo.view.ViewDefinitionResults;
import com.torlavex.festival.rmservices.vo.view.ViewPart;
import com.torlavex.festival.rmservices.vo.view.ViewResults;
import com.torlavex.festival.widget.WebConstants;

import java.io.StringWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

@Immutable
@ThreadSafe
public class PageView extends LinkEndpointsView implements WebConstants.PageViewDefinition {


	/**
	 * Creates an MVC view which renders the result of a
	 * view request in JSON
	 * 
	 * @param viewMode
	 *            - the rendering mode to use
	 */

	public PageView(final MessageSource messageSource, final JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void renderMergedOutputModel(final JSONWriter jsonWriter, final Map modelMap,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {

		/** Retrieve the returned model results from the controller */
		DocumentTreeNode docNode = (DocumentTreeNode) modelMap.get("DOCUMENT_NODE");
		ViewResults viewResults = (ViewResults) modelMap.get("VIEW_RESULTS");
		Guid documentGuid = (Guid) modelMap.get("DOCUMENT_GUID");
		// RELOAD_VIEWS and PRIMARY_INDEX are unboxed directly, so the controller must always
		// supply both or a NullPointerException is thrown.
		boolean reloadViews = ((Boolean) modelMap.get("RELOAD_VIEWS")).booleanValue();
		BaselineIndexType baselineIndex = (BaselineIndexType) modelMap.get("BASELINE_INDEX");
		int primaryIndex = ((Integer) modelMap.get("PRIMARY_INDEX")).intValue();
		ViewDefinitionResults<DocumentViewDefinition> viewDefinitions = (ViewDefinitionResults<DocumentViewDefinition>) modelMap
				.get("VIEW_DEFINITIONS");
		DocumentViewDefinition standardView = (DocumentViewDefinition) modelMap.get("STANDARD_VIEW");
		PackageManager.UserPackage userPackage = (PackageManager.UserPackage) modelMap.get("USER_PACKAGE");

		/** Create a DRML to XHTML Context object */
		String requestContext = request.getContextPath();
		DrmlToXhtmlContext conversionContext = new DrmlToXhtmlContext(DrmlToXhtmlContext.ElementControl.OUTPUT_ALL_ELEMENTS, requestContext,
				"/doorsattachment", AttachmentVariant.IMAGE, UserSession.getUserSessionContext().getLocale());

		// Every key written below sits in this one top-level object, which must be closed at the
		// end for the JSON to be well formed.
		jsonWriter.object();
		if (reloadViews) {
			/** Render the list of views for the view manager */
			jsonWriter.key("viewList");
			writeViewList(jsonWriter, documentGuid, viewDefinitions, standardView);
		}

		/** Render the required view contents */
		writeViewPage(jsonWriter, viewResults, conversionContext, baselineIndex, UserSession.getUserSessionContext()
				.getLocale(), primaryIndex, !docNode.isBaselined(), userPackage);

		if (docNode.isBaselined()) {
			jsonWriter.key("baselined").value(WebConstants.HttpParameterValue.TRUE.toString());
			jsonWriter.key("documentName");
			jsonWriter.value(String.format("%1$s [%2$s]", docNode.getPrimaryAttributeValue(), docNode
					.getBaselineName()));
		} else {
			jsonWriter.key("baselined").value(WebConstants.HttpParameterValue.FALSE.toString());
			jsonWriter.key("documentName");
			jsonWriter.value(docNode.getPrimaryAttributeValue());
		}

		// Return success info to view
		jsonWriter.key("success").value("true");

		jsonWriter.endObject();
	}

	/**
	 * Method performs piece meal json construction of the view. One view part
	 * at a time.
	 * 
	 * @param writer
	 *            - the output writer for the response
	 * @param viewResults
	 *            - the view results object passed in which the operation will
	 *            interogate
	 * @param conversionContext
	 *            - conversion context for DRML conversion to XHTML
	 * @param baselineIndex
	 *            - baseline index of returned content
	 * @param locale
	 *            - the effective locale of the view
	 * @param primaryColumnIndex
	 *            - the column number of the primary column
	 * @param includeUrns
	 *            true to include URNs in the output; false otherwise
	 * @param userPackage
	 *            - default user package
	 * @throws Exception
	 *             - if an error occurs
	 */
	@SuppressWarnings("unchecked")
	protected void writeViewPage(final JSONWriter writer, final ViewResults viewResults,
			final DrmlToXhtmlContext conversionContext, final BaselineIndexType baselineIndex, final Locale locale,
			final int primaryColumnIndex, final boolean includeUrns, final PackageManager.UserPackage userPackage)
			throws Exception {

		writer.key("pageData");
		writer.object();
		/** Put the view elements to the output stream */
		writer.key("docGuid").value(viewResults.getDocumentGuid().getObjectId());
		/** urn is not used for baselines */
		Guid docGuid = viewResults.getDocumentGuid();
		GuidHelper gh = GuidFactory.getGuidTypeHelper(docGuid);
		// A baseline GUID has no URN, so the document URN is written only for non-baseline
		// documents.
		if (!gh.isGuidABaseline(docGuid)) {
			writer.key("documentUrn").value(viewResults.getDocumentUrn().toUrnString());
		}
		writer.key("estimatedViewSize").value(viewResults.getEstimatedViewSize());
		writer.key("startIndex").value(viewResults.getStartIndex());
		writeTableDetails(writer, viewResults);

		/** Now put the view parts */

		writer.key("viewPart");
		writer.array();

		List<ColumnType> colTypes = viewResults.getColumnTypes();

		for (ViewPart viewPart : viewResults.getViewPartList()) {
			writer.object();
			Guid currentObject = viewPart.getObjectGuid();

			long objectDataTimestamp = viewPart.getObjectDataTimestamp();
			// The GUID sent to the client is decorated with the baseline index and data timestamp,
			// so the client identifies the object together with that version of its data.
			String objectGuidString = DWAUtils.decorateGuid(currentObject, baselineIndex, objectDataTimestamp);
			writer.key("guid").value(objectGuidString);
			if (includeUrns) {
				writer.key("urn").value(viewPart.getObjectUrn().toUrnString());
			}

			writer.key("index").value(viewPart.getIndex());
			writer.key("absNo").value(viewPart.getAbsoluteNumber());
			writer.key("paragraphNumber").value(viewPart.getParagraphNumber());

			writer.key("attributes");
			// The conversion context is shared across the whole page, so the current object must
			// be set before each part or cell is converted, or attachment references would resolve
			// against the previous object.
			conversionContext.setCurrentObject(currentObject);
			writeAttributes(writer, viewPart, primaryColumnIndex, conversionContext, colTypes, userPackage);
			writer.key("links");
			writeLinkContents(writer, viewPart.getLinks(), viewPart.getExternalLinks(), locale);
			writer.endObject();
		}
		writer.endArray();

		writer.key("tableList");
		writer.array();
		for (Table table : viewResults.getTableList()) {
			writer.object();
			writer.key("tableIndex").value(table.getIndex());

			writer.key("rowList");
			writer.array();
			for (TableRow tableRow : table.getRows()) {
				writer.object();
				writer.key("rowIndex").value(tableRow.getIndex());
				writer.key("cellList");
				writer.array();
				for (TableCellContent tableCellContent : tableRow.getRow()) {
					writer.object();
					// The multi-attribute flag from the cell decides the HTML built below, but the
					// JSON field is always written as false.
					boolean hasMultiAttributes = tableCellContent.hasMultiAttributes();
					writer.key("hasMultiAttributes");
					writer.value(false);
					conversionContext.setCurrentObject(tableCellContent.getCellGuid());

					String attributeValue;
					List<AttributeValue> attrValues = tableCellContent.getAttributeValues();
					// A null value list means the cell has no content and is rendered as an empty
					// string; an empty list is asserted as an error.
					if (attrValues == null) {
						attributeValue = "";
					} else if (attrValues.size() == 0) {
						assert (false) : "cell with no attribute values";
						attributeValue = "";
					} else {

						XhtmlConstants.CssClass cellClass = null;
						if (!hasMultiAttributes) {
							cellClass = getColumnClass(attrValues.get(0).getType());
						}

						// Table cells are never rendered as headings: level 0, no heading and no
						// paragraph number are passed, and the cell class is taken from the first
						// value's type only for single-attribute cells.
						int level = 0;
						boolean containsHeading = false;
						boolean deleted = tableCellContent.isDeleted();
						String paragraphNumber = null;

						attributeValue = buildCellHtml(attrValues, hasMultiAttributes, cellClass, level,
								containsHeading, paragraphNumber, deleted, conversionContext);

					}
					writer.key("attributeValue").value(attributeValue);
					writer.key("cellWidth").value(tableCellContent.getCellWidth());

					long tableCellTimestamp = tableCellContent.getObjectDataTimestamp();
					String tableCellGuidString = DWAUtils.decorateGuid(tableCellContent.getCellGuid(), baselineIndex,
							tableCellTimestamp);
					writer.key("guid").value(tableCellGuidString);
					if (includeUrns) {
						writer.key("urn").value(tableCellContent.getCellUrn().toUrnString());
					}
					writer.key("hasLinks");
					writeCellHasLinks(writer,tableCellContent);
					writer.key("links");
					writeLinkContents(writer, tableCellContent.getInternalLinks(),tableCellContent.getExternalLinks(), locale);
					writer.key("hasDisc");
					writeCellHasDiscussions(writer,tableCellContent,userPackage);

					writer.endObject();
				}
				writer.endArray();

				writer.endObject();
			}
			writer.endArray();

			writer.endObject();
		}
		writer.endArray();

		writer.endObject();
	}

	private void writeTableDetails(final JSONWriter writer, final ViewResults viewResults) throws Exception {
		writer.key("tableCount");
		writer.value(viewResults.getTableCount());
		writer.key("tableCellCount");
		writer.value(viewResults.getTableCellCount());
		writer.key("tableRowCount");
		writer.value(viewResults.getTableRowCount());
		writer.key("requirementCount");
		writer.value(viewResults.getRequirementObjectCount());
		writer.key("targetObjectIndex");
		writer.value(viewResults.getTargetObjectIndex());
	}

	/**
	 * Renders the list of views which the user can select to display in the UI.
	 * 
	 * @param writer
	 *            - the output writer for the response
	 * @param documentGuid
	 *            - the document whose views are listed
	 * @param viewDefinitions
	 *            - the view definitions of the document
	 * @param theStandardView
	 *            - the standard view, listed first
	 */
	protected void writeViewList(JSONWriter writer, final Guid documentGuid,
			ViewDefinitionResults<DocumentViewDefinition> viewDefinitions, final DocumentViewDefinition theStandardView)
			throws Exception {
		writer.array();

		// Put the standard view first into the view list
		writer.object();
		// The standard view always comes first, with an empty guid, so the client can tell it
		// apart from saved views that carry a real view GUID.
		writer.key("guid").value("");
		writer.key("structure");
		writeGridStructure(writer, theStandardView);
		writer.key("name").value("Standard view");

		writer.key("hasUnsupportedViewOptions");
		writer.value(hasUnsupportedViewOptions(theStandardView));
		writer.endObject();

		// Get the view list and put each view to output
		for (DocumentViewDefinition aViewDef : viewDefinitions.getDefinitions()) {
			writer.object();
			writer.key("structure");
			writeGridStructure(writer, aViewDef);

			writer.key("guid").value(aViewDef.getViewGuid().getObjectId());
			writer.key("name").value(aViewDef.getViewName());
			writer.key("hasUnsupportedViewOptions");
			writer.value(hasUnsupportedViewOptions(aViewDef));
			writer.endObject();
		}

		writer.endArray();

	}

	/**
	 * Runs some tests to see if the view definition has one or more options set
	 * that are not supported in the web client.
	 * 
	 * @param viewDefinition
	 *            the view that may have unsupported options set
	 * @return boolean - true is any of the unsupported settings are found in
	 *         the supplied viewDefinition
	 */
	private boolean hasUnsupportedViewOptions(DocumentViewDefinition viewDefinition) {
		Configuration configurationSystem = ConfigurationImpl.getInstance();

		boolean suppressCompressed = configurationSystem.getBooleanProperty(
				ConfigurationDefinition.BooleanProperty.SUPPRESS_VIEW_COMPRESSED_WARNING);
		boolean suppressShowPictures = configurationSystem.getBooleanProperty(
				ConfigurationDefinition.BooleanProperty.SUPPRESS_VIEW_SHOW_PICTURES_WARNING);
		boolean suppressShowLevel = configurationSystem.getBooleanProperty(
				ConfigurationDefinition.BooleanProperty.SUPPRESS_VIEW_SHOW_LEVEL_WARNING);
		boolean suppressShowOutlining = configurationSystem.getBooleanProperty(
				ConfigurationDefinition.BooleanProperty.SUPPRESS_VIEW_SHOW_OUTLINING_WARNING);
		boolean suppressShowGraphics = configurationSystem.getBooleanProperty(
				ConfigurationDefinition.BooleanProperty.SUPPRESS_VIEW_SHOW_GRAPHICS_MODE_WARNING);
		boolean suppressShowLinks = configurationSystem.getBooleanProperty(
				ConfigurationDefinition.BooleanProperty.SUPPRESS_VIEW_SHOW_EXPLORER_LINKS_WARNING);

		boolean hasCompressedNodes = false;
		if ((null != viewDefinition.getCompressedNodes()) && (viewDefinition.getCompressedNodes().size() > 0)) {
			hasCompressedNodes = true;
		}

		// A view is flagged if it uses any option the web client cannot show, unless configuration
		// suppresses the warning for that option. Pictures and explorer links count when they are
		// switched off; the others count when they are on.
		if ((hasCompressedNodes && !suppressCompressed) ||
				(!viewDefinition.showPictures() && !suppressShowPictures) ||
				(viewDefinition.showLevel() != 0 && !suppressShowLevel) ||
				(viewDefinition.showOutlining() && !suppressShowOutlining) ||
				(viewDefinition.showGraphicsMode() && !suppressShowGraphics) ||
				(!viewDefinition.showDocExplorerLinks() && !suppressShowLinks)) {
			return true;
		}

		return false;
	}

	/**
	 * Writes the table expansion ("+/-") column of the view grid.
	 * 
	 * @param writer
	 *            the output writer
	 */
	private void writeTableExpansionColumn(JSONWriter writer) throws JSONException {
		writer.object();
		writer.key("name");
		writer.value("+/-");
		writer.key("get");
		writer.value("getCheck");
		writer.key("width");
		writer.value(2);
		writer.key("styles");
		writer.value("text-align: center;");
		writer.endObject();
	}

	/**
	 * Writes the non-scrolling link and discussion columns of the view grid.
	 * 
	 * @param writer
	 *            the output writer
	 */
	private void writeLinkAndDiscViewStructure(JSONWriter writer) throws JSONException {
		writer.object();
		writer.key("noscroll");
		writer.value(true);
		writer.key("cells");
		writer.array();
		writer.array();
		// column one content (links)
		writer.object();
		writer.key("name");
		writer.value("  ");
		writer.key("width");
		writer.value("15px");
		writer.key("key");
		writer.value("0");
		writer.endObject();

		// column two content (discussions)
		writer.object();
		writer.key("name");
		writer.value("  ");
		writer.key("width");
		writer.value("15px");
		writer.key("get");
		writer.value("getDisc");
		writer.key("key");
		writer.value("1");
		writer.endObject();

		writer.endArray();
		writer.endArray();
		writer.endObject();
	}

	/*
	 * "subGrid": [{ "name": "subGrid", "get": "getTableDetail", "colSpan": 3,
	 * "styles": "border:1; padding: 1; margin: 1;" }]
	 */

	private void writeSubGridStructure(JSONWriter writer, int columnCount) throws JSONException {
		writer.array();
		writer.object();
		writer.key("name");
		writer.value("subGrid");
		writer.key("get");
		writer.value("getTableDetail");
		writer.key("colSpan");
		writer.value(columnCount);
		writer.key("styles");
		writer.value("border:1; padding: 1; margin: 1;");
		writer.endObject();
		writer.endArray();
	}

	private void writeGridStructure(JSONWriter writer, DocumentViewDefinition viewDefinition) throws JSONException {
		// Each column cell: {name: column name, width: column width, key: column number}
		// Grid keys 0 and 1 are used by the link and discussion columns.

		writer.array();
		writeLinkAndDiscViewStructure(writer);
		writer.object();

		writer.key("onBeforeRow");
		writer.value("onBeforeRow");

		writer.key("cells");
		writer.array();
		writer.array();
		writeTableExpansionColumn(writer);
		// Grid keys start at 2 because keys 0 and 1 belong to the link and discussion columns.
		// After the loop colCount is two more than the number of view columns, e.g. 3 columns give
		// keys 2, 3, 4 and a subgrid colSpan of 5.
		int colCount = 2;
		for (DocumentViewDefinition.Column column : viewDefinition.getColumns()) {
			writer.object();
			writer.key("name");
			// If column name defined, use that.
			String title = column.getTitle();
			if (title != null)
				title = title.trim();
			// A null or blank title is written as two spaces so the header cell is never empty; a
			// non-blank title is written untrimmed.
			if (title == null || title.length() == 0) {
				writer.value("  ");
			} else {
				writer.value(column.getTitle());
			}
			writer.key("width");
			writer.value(column.getWidth() + "px");

			// assign grid key number
			writer.key("key");
			writer.value(colCount++);

			writer.endObject();
		}
		writer.endArray();

		writeSubGridStructure(writer, colCount);
		writer.endArray();
		writer.endObject();
		writer.endArray();
	}

	private void writeCellHasDiscussions(JSONWriter writer,TableCellContent tableCellContent, final PackageManager.UserPackage userPackage) throws JSONException {
		if (tableCellContent.hasDiscussions()) {
			writer.value("disc");
		} else {
			writer.value("nodisc");
		}

	}

	private void writeCellHasLinks(JSONWriter writer,TableCellContent tableCellContent) throws JSONException {
		// Cells with both directions get the two direction names concatenated, matching the form
		// used for view parts.
		if (tableCellContent.hasInLinks() && tableCellContent.hasOutLinks()) {
			writer.value("" + LinkContent.Direction.IN + LinkContent.Direction.OUT);
		} else if (tableCellContent.hasInLinks()) {
			writer.value(LinkContent.Direction.IN);
		} else if (tableCellContent.hasOutLinks()) {
			writer.value(LinkContent.Direction.OUT);
		} else {
			writer.value("nolinks");
		}
	}

	private void writeLinkContents(JSONWriter writer, List<InternalLinkContent> viewPartLinks,List<ExternalLinkContent> externalLinks,
			final Locale locale) throws JSONException {
		boolean hasInternalLinks = ((null != viewPartLinks) && !viewPartLinks.isEmpty());
		boolean hasExternalLinks = ((null != externalLinks) && !externalLinks.isEmpty());
		LinkContentComparator linkCompare = new LinkContentComparator(locale);

		writer.object();
		// With no links of either kind the result is an empty object, so the client must accept
		// "links" without "label" or "items".
		if (! hasExternalLinks & ! hasInternalLinks) {
			// no links: write an empty object
			writer.endObject();
			return;
		}
		
		writer.key("label");
		writer.value("name");

		writer.key("items");
		writer.array();

		// process internal links
		if (hasInternalLinks) {
			Collections.sort(viewPartLinks, linkCompare);
			Guid currentDocumentGuid = null;
			for (InternalLinkContent linkContent : viewPartLinks) {
				
				// process internal link
				if (null == currentDocumentGuid) {
					writeLinkedDocumentDetails(writer, linkContent);
				}
				
				// isVersionOf rather than equality keeps different versions of the same linked
				// document in one group. On a change the previous document's children array and
				// object are closed before the next is opened.
				if ((null != currentDocumentGuid) && !currentDocumentGuid.isVersionOf(linkContent.getDocumentGuid())) {
					// new document is linked
					writer.endArray();
					writer.endObject();

					writeLinkedDocumentDetails(writer, linkContent);
				}
				writeSingularInternalLink(writer, linkContent);
				currentDocumentGuid = linkContent.getDocumentGuid();
			}
			// process detail for final linked document
			writer.endArray();
			writer.endObject();
		}

		if (hasExternalLinks) {
			Collections.sort(externalLinks, linkCompare);
			writeExternalLinkDetails(writer,externalLinks);
		}
		writer.endArray(); // end items
		writer.endObject(); // end of linked document item
	}

	/**
	 * Method performs structure construction of the view,
	 * one view part at a time.
	 * 
	 * @param writer
	 *            - the output writer for the response
	 * @param viewPart
	 *            - view part to get the attributes for
	 * @param colTypes 
	 *            - the column types of the view
	 */
	private void writeAttributes(JSONWriter writer, ViewPart viewPart, int primaryColumnIndex, DrmlToXhtmlContext conversionContext, List<ColumnType> colTypes, final PackageManager.UserPackage userPackage) throws Exception {

		// The first three array entries are always the link type, the discussion type and the
		// literal "table"; the cell values follow in column order, so client indices depend on
		// this layout.
		writer.array();
		writeLinkType(writer, viewPart);
		writeDiscussionType(writer, viewPart, userPackage);
		writer.value("table");

		List<CellContent> cells = viewPart.getCellContents();
		boolean deleted = viewPart.isDeleted();
		// Cells and column types are walked in step, so both lists must have the same length and
		// order; if the type list were shorter, typeIter.next() would throw
		// NoSuchElementException.
		assert(cells.size() == colTypes.size()) : "size mismatch between cells and types";
		Iterator<CellContent> cellIter = cells.iterator();
		Iterator<ColumnType> typeIter = colTypes.iterator();
		while (cellIter.hasNext()) {
			CellContent cellContents = cellIter.next();
			ColumnType columnType = typeIter.next();
			
			String cellValue;

			// Level stays 1 for non-main columns; it is used only when isMainColumn is true.
			int level = 1;
			List<AttributeValue> multipleAttributes = cellContents.getAttributeValues();
			boolean isMainColumn = columnType.isMainColumn();
			String paragraphNumber = viewPart.getParagraphNumber();
			boolean containsHeading = isHeadingNumber(paragraphNumber);

			// An empty value list is treated as an error when assertions are on, and otherwise
			// produces an empty cell string.
			if (multipleAttributes.size() == 0) {
				assert (false) : "cell with no attribute values";
				cellValue = "";
			} else {

				XhtmlConstants.CssClass columnClass;
				if (isMainColumn) {
					// Only the main column is indented by outline level; indent classes run from 1
					// to 9, and any deeper level uses INDENT10.
					level = getParagraphLevel(paragraphNumber);
					columnClass = getIndentClass(level);
				} else {
					columnClass = getColumnClass(columnType.getType());
				}

				cellValue = buildCellHtml(multipleAttributes, isMainColumn, columnClass, level, containsHeading, paragraphNumber, deleted, conversionContext);

			}
			writer.value(cellValue);

		}

		writer.endArray();
	}

	private String buildCellHtml(List<AttributeValue> attributeValues,boolean isMainColumn, XhtmlConstants.CssClass cellClass,int level, 
			boolean containsHeading, String paragraphNumber, boolean deleted, DrmlToXhtmlContext conversionContext) 
	   throws FactoryConfigurationError, XMLStreamException {
		
		// create an XMLStreamWriter collecting the cell contents into a string
		StringWriter attrValCollector = new StringWriter();
		XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
		XMLStreamWriter cellWriter = outputFactory.createXMLStreamWriter(attrValCollector);

		// write a div element containing all of the attribute value contents
		cellWriter.writeStartElement(XhtmlConstants.XhtmlElement.DIV.toString());

		// set the class for remaining elements
		StringBuffer cellClasses = new StringBuffer();
		// Class names are joined with one space, so a deleted numeric cell gets, for example, the
		// column class followed by the deleted class; with neither, no class attribute is written.
		if (null != cellClass) {
			cellClasses.append(cellClass.toString());
		}
		if (deleted) {
			if (cellClasses.length() > 0) {
				cellClasses.append(' ');
			}
			cellClasses.append(XhtmlConstants.CssClass.DELETED.toString());
		}
		if (cellClasses.length() > 0) {
			cellWriter.writeAttribute(XhtmlConstants.XhtmlAttribute.CLASS.toString(), cellClasses.toString());
		}

		boolean first = true;
		for (AttributeValue multipleValue : attributeValues) {
			if (first && isMainColumn && containsHeading) {
				// write as heading style
				XhtmlConstants.CssClass headingClass = getHeadingClass(level);
				cellWriter.writeStartElement(XhtmlConstants.XhtmlElement.DIV.toString());
				cellWriter.writeAttribute(XhtmlConstants.XhtmlAttribute.CLASS.toString(), headingClass.toString());
				// write the paragraph number            	
				if ((paragraphNumber != null) && (paragraphNumber.length() > 0)) {
					cellWriter.writeStartElement(XhtmlConstants.XhtmlElement.SPAN.toString());
					cellWriter.writeAttribute(XhtmlConstants.XhtmlAttribute.CLASS.toString(), XhtmlConstants.CssClass.HEADINGNUM.toString());
					cellWriter.writeCharacters(paragraphNumber);
					cellWriter.writeCharacters(" ");
					cellWriter.writeEndElement();
				}
				DrmlTransformations.transformValueToXhtmlStream(multipleValue.getValue(), cellWriter, conversionContext);
				cellWriter.writeEndElement();
			} else {
				cellWriter.writeStartElement(XhtmlConstants.XhtmlElement.DIV.toString());

				ValueType valType = multipleValue.getType();
				switch (valType.getFundamentalType()) {
				case ENUMERATION:
					writeEnumerationCellHtml(multipleValue.getValue(), cellWriter, valType);
					break;
				case DATETIME:
					writeDateTimeCellHtml(multipleValue.getValue(), cellWriter, valType, conversionContext);
					break;
				default:
					// Unhandled fundamental types assert when assertions are on and otherwise fall
					// through to the plain DRML conversion used for OTHER.
					assert (false) : "missing case in switch: " + valType.getFundamentalType();
					// fall through: other types are written as plain DRML conversion
				case OTHER:
					// pass the Drml -> xhtmlStream Value into the view
					DrmlTransformations.transformValueToXhtmlStream(multipleValue.getValue(), cellWriter, conversionContext);
					break;
				}
				cellWriter.writeEndElement();
			}
			first = false;
		}
		/** Write the end of the cell */
		cellWriter.writeEndElement();
		// The stream writer is flushed and closed before the StringWriter is read, so the returned
		// string holds every buffered element.
		cellWriter.flush();
		cellWriter.close();
        
		return attrValCollector.toString();
	}

	private void writeEnumerationCellHtml(DrmlValue drmlValue, XMLStreamWriter outputWriter, ValueType valType) throws XMLStreamException {

		assert (valType.getFundamentalType() ==  ValueType.FundamentalType.ENUMERATION) : "invalid column type for converting enumeration";

		String enumStr = DrmlTransformations.transformValueToPlainTextString(drmlValue);

		/** Now we have a list of integers, we need to convert each one into
		 * it's lexical form
		 */

		StringTokenizer tokenizer = new StringTokenizer(enumStr, ",");

		while (tokenizer.hasMoreTokens()) {
			String numeric = tokenizer.nextToken();
			outputWriter.writeStartElement(XhtmlConstants.XhtmlElement.DIV.toString());
			writeEnumerationValueHtml(numeric.trim(),outputWriter, valType);
			outputWriter.writeEndElement();
		}
	}

	private void writeEnumerationValueHtml(String numericStr, XMLStreamWriter outputWriter, ValueType valType) throws XMLStreamException {
		Integer numericValue;

		try {
			// Integer.decode also accepts hex and octal forms such as "0x1A"; a token that cannot
			// be parsed is written as is.
			numericValue = Integer.decode(numericStr);
		} catch (NumberFormatException nfe) {
			// unable to parse supplied string - write it directly.
			outputWriter.writeCharacters(numericStr);
			return;
		}

		/** find the appropriate type of constraint for the enumeration type */
		ValueTypeImpl.Constraint<?>[] constraints = valType.getConstraints();
		// Every enumeration constraint is consulted in turn; a number missing from any of them is
		// written as its raw text and processing stops, so a value may be written more than once
		// if several constraints match.
		for (ValueTypeImpl.Constraint<?> constraint : constraints) {
			if (constraint instanceof ValueTypeImpl.EnumerationConstraint) {
				Map<Integer, String> enumValues = ((ValueTypeImpl.EnumerationConstraint) constraint).getEnumerationValues();
				String enumValue = enumValues.get(numericValue);
				if (enumValue == null) {
					outputWriter.writeCharacters(numericStr);
					return;
				} else {
					outputWriter.writeCharacters(enumValue);					
				}
			}
		}
	}

	private void writeDateTimeCellHtml(DrmlValue drmlValue, XMLStreamWriter outputWriter, ValueType valType, DrmlToXhtmlContext conversionContext) throws XMLStreamException {

		assert (valType.getFundamentalType() ==  ValueType.FundamentalType.DATETIME) : "invalid column type for converting date-time";

		String dateStr = DrmlTransformations.transformValueToPlainTextString(drmlValue);
		// An empty or null date writes nothing inside the div, leaving an empty cell.
		if ((dateStr == null) || (dateStr.length() == 0)) {
			return;
		}
		String formattedDate = DWAUtils.formatDateForDisplay(dateStr, conversionContext.getLocale());

		outputWriter.writeCharacters(formattedDate);
	}

	private void writeLinkType(final JSONWriter writer, final ViewPart viewPart) throws JSONException {
		StringBuilder builder = new StringBuilder();
		if (viewPart.hasInLinks()) {
			// The ECHO_ prefix marks a direction whose links are all echo links; both directions
			// can appear together, giving strings such as "INOUT" or "ECHO_INOUT".
			if (viewPart.hasEchoInLinksOnly()) {
				builder.append("ECHO_");
			}
			builder.append(LinkContent.Direction.IN.toString());
		}
		if (viewPart.hasOutLinks()) {
			if (viewPart.hasEchoOutLinksOnly()) {
				builder.append("ECHO_");
			}
			builder.append(LinkContent.Direction.OUT.toString());
		}
		if (builder.length() == 0) {
			builder.append("nolinks");
		}
		writer.value(builder.toString());
	}

	/**
	 * Renders whether this view part has discussions ("disc") or not ("nodisc").
	 * 
	 * @param writer the JSON writer
	 * @param viewPart the view part
	 * @throws JSONException - if an error occurs
	 */
	private void writeDiscussionType(final JSONWriter writer, final ViewPart viewPart, final PackageManager.UserPackage userPackage)
			throws JSONException {
		if (viewPart.hasDiscussions()) {
			writer.value("disc");
		} else {
			writer.value("nodisc");
		}
	}

	private XhtmlConstants.CssClass getHeadingClass(int level) {

		switch(level) {
		case 1:
			return XhtmlConstants.CssClass.HEADING1;
		case 2:
			return XhtmlConstants.CssClass.HEADING2;
		case 3:
			return XhtmlConstants.CssClass.HEADING3;
		case 4:
			return XhtmlConstants.CssClass.HEADING4;
		case 5:
			return XhtmlConstants.CssClass.HEADING5;
		default:
			return XhtmlConstants.CssClass.HEADING6;
		}
	}

	private XhtmlConstants.CssClass getIndentClass(int level) {

		switch(level) {
		case 1:
			return XhtmlConstants.CssClass.INDENT1;
		case 2:
			return XhtmlConstants.CssClass.INDENT2;
		case 3:
			return XhtmlConstants.CssClass.INDENT3;
		case 4:
			return XhtmlConstants.CssClass.INDENT4;
		case 5:
			return XhtmlConstants.CssClass.INDENT5;
		case 6:
			return XhtmlConstants.CssClass.INDENT6;
		case 7:
			return XhtmlConstants.CssClass.INDENT7;
		case 8:
			return XhtmlConstants.CssClass.INDENT8;
		case 9:
			return XhtmlConstants.CssClass.INDENT9;
		default:
			return XhtmlConstants.CssClass.INDENT10;
		}
	}

	private XhtmlConstants.CssClass getColumnClass(ValueType valueType) {

		ValueType.FundamentalType fundamentalType = valueType.getFundamentalType();
		switch(fundamentalType) {
		case DECIMAL:
			return XhtmlConstants.CssClass.COLUMNDECIMAL;
		case INTEGER:
			return XhtmlConstants.CssClass.COLUMNINTEGER;
		case ENUMERATION:
			return XhtmlConstants.CssClass.COLUMNENUMERATION;
		case DATETIME:
			return XhtmlConstants.CssClass.COLUMNDATE;
		case OTHER:
			break;
		default:
			assert (false) : "unimplemented case in switch for fundamentalType: " + fundamentalType;
		break;
		}

		return XhtmlConstants.CssClass.COLUMNGENERAL;
	}

	private boolean isHeadingNumber(String paragraphNumber) {

		if (paragraphNumber == null) {
			return false;
		}
		// a heading number always ends with a '.' or with the characters
		// of an integer ... so if we find a '-' later than a '.' the row
		// cannot contain a heading
		int lastDotPosition = paragraphNumber.lastIndexOf('.');
		int lastDashPosition = paragraphNumber.lastIndexOf('-');
		if (lastDotPosition < lastDashPosition) {
			return false;
		}

		return true;
	}

	/**
	 * Retrieve level information from the given paragraphNumber by counting
	 * its '.' separators.
	 *  
	 * @param paragraphNumber a multi-level paragraph number or null
	 * @return the displayed level as 1 for top-level
	 */
	private static int getParagraphLevel(String paragraphNumber) {
		if (paragraphNumber == null) {
			return 1;
		}
		
		// Level is one more than the number of dots, so "2" gives 1, "2.1" gives 2, and "2.1."
		// gives 3 because a trailing dot is counted too.
		int depth = 1;
		for (int i = 0; i < paragraphNumber.length(); i++) {
			if (paragraphNumber.charAt(i) == '.') {
				depth++;
			}
		}
		return depth;
	}

}
