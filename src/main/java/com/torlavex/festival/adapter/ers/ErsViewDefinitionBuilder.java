/*
 * Builds a ViewDefinitionImpl from a VIEW element read through XmlResultIterator.
 * createViewDefinition reads the view's own guid and default flag, then walks its children and
 * hands VIEW_INFO, COLUMNS and COMPRESSED_NODES to private helpers. Those helpers fill the same
 * view definition, or a shared list of compressed node guids that is attached once the walk ends.
 * Compressed node guids are derived from the document guid and each node's absolute number, and a
 * column with no Alignment gets "Left".
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.baseadapter.exception.AdapterException;
import com.torlavex.festival.datamodel.impl.data.ColumnImpl;
import com.torlavex.festival.datamodel.impl.data.ViewDefinitionImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.ArrayList;
import java.util.Collections;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Class responsible for creating view definitions,
 * encapsulates ErsXmlUtils allowing it to access
 * Attributes
 */
@ThreadSafe
@Immutable
abstract class ErsViewDefinitionBuilder implements ErsConstants {

    /**
     * Decimal XML numeric character references for '<', '>' and '&', which unescape turns back
     * into the literal characters.
     */
    private static final String LT = "&#60;";
    private static final String GT = "&#62;";
    private static final String AMP = "&#38;";

    /**
     * The iterator must be positioned on a VIEW element; if it has no current element an
     * AdapterException with VIEW_NOT_AVAILABLE is thrown instead of returning an empty definition.
     */
    static public ViewDefinitionImpl createViewDefinition(XmlResultIterator ri, Guid docGuid) {
        ViewDefinitionImpl viewDefinition = new ViewDefinitionImpl();
        if (ri.hasElement()) {
            ri.assertElement(Element.VIEW);
            // The presence check means the mandatory getter cannot fail here; a view without a
            // Guid attribute simply keeps whatever the new ViewDefinitionImpl holds.
            if (ri.hasAttribute(Attribute.GUID)) {
                viewDefinition.setViewDefinition(ErsXmlUtils.getMandatoryAttributeGuid(ri, Attribute.GUID));
            }
            if (ri.hasAttribute(Attribute.DEFAULT)) {
                // Only the presence of the attribute counts, so Default="false" still marks the
                // view as default.
                viewDefinition.setDefault(true);
            }
            // now look at the children
            ArrayList<Guid> compressedNodes = new ArrayList<Guid>();
            // Children are read through a separate child iterator, so ri itself is not advanced by
            // this loop.
            XmlResultIterator iterator = ri.getChildIterator();
            while (iterator.hasElement()) {
                // Child elements mapped to any other Element constant fall through the switch and
                // are passed over.
                switch (Element.getElement(iterator.getElementName())) {
                    case VIEW_INFO:
                        initialiseView(iterator, viewDefinition);
                        break;

                    case COLUMNS:
                        initialiseColumns(iterator, viewDefinition);
                        break;

                    case COMPRESSED_NODES:
                        initialiseCompressedNodes(iterator, compressedNodes, docGuid);
                        break;
                }
                // Advancing after every child, handled or not, is what moves the loop forward;
                // without it the same element would be examined forever.
                iterator.getNext();
            }
            // Guids from every COMPRESSED_NODES child accumulate in one list, wrapped read-only; a
            // view without such children gets an empty list.
            viewDefinition.setCompressedNodes(Collections.unmodifiableList(compressedNodes));
        } else {
            throw new AdapterException(AdapterException.Reason.VIEW_NOT_AVAILABLE);
        }
        return viewDefinition;
    }


    /**
     * image of
     *      <VIEW_INFO ShowSorted="false" ShowFiltered="false" ShowGraphicsLinks="false"
     *       ShowSorted_Setting="false" ShowDocExplorerLinks="false" ShowFiltered_Setting="false"
     *       ShowDocExplorerLinks_Setting="0" ShowPictures="false" ShowChangeBars="false" ShowLevel="-1"
     *       ShowOutlining="false" ShowGraphics="false"/>
     */
    static private void initialiseView(XmlResultIterator ri, ViewDefinitionImpl viewDefinition) {
        // Only the name is unescaped; Visibility and the other values are stored as delivered.
        if (ri.hasAttribute(Attribute.NAME)) {
            viewDefinition.setViewName(unescape(ri.getAttribute(Attribute.NAME)));
        }
        if (ri.hasAttribute(Attribute.SHOW_SORTED)) {
            viewDefinition.setShowSorted(ri.getAttributeBool(Attribute.SHOW_SORTED));
        }
        if (ri.hasAttribute(Attribute.VISIBILITY)) {
            viewDefinition.setVisibility(ri.getAttribute(Attribute.VISIBILITY));
        }
        if (ri.hasAttribute(Attribute.SHOW_FILTERED)) {
            viewDefinition.setShowFiltered(ri.getAttributeBool(Attribute.SHOW_FILTERED));
        }
        if (ri.hasAttribute(Attribute.SHOW_GRAPHICS_LINKS)) {
            viewDefinition.setShowGraphicsLinks(ri.getAttributeBool(Attribute.SHOW_GRAPHICS_LINKS));
        }
        if (ri.hasAttribute(Attribute.SHOW_SORTED_SETTING)) {
            viewDefinition.setShowSorted_Setting(ri.getAttributeBool(Attribute.SHOW_SORTED_SETTING));
        }
        if (ri.hasAttribute(Attribute.SHOW_DOC_EXPLORER_LINKS)) {
            viewDefinition.setShowDocExplorerLinks(ri.getAttributeBool(Attribute.SHOW_DOC_EXPLORER_LINKS));
        }
        if (ri.hasAttribute(Attribute.SHOW_FILTERED_SETTING)) {
            viewDefinition.setShowFiltered_Setting(ri.getAttributeBool(Attribute.SHOW_FILTERED_SETTING));
        }
        if (ri.hasAttribute(Attribute.SHOW_DOC_EXPLORER_LINKS_SETTING)) {
            // The SHOW_DOC_EXPLORER_LINKS_SETTING value is read as a boolean, although the sample
            // above shows it as "0".
            viewDefinition.setShowDocExplorer_Settting(ri.getAttributeBool(Attribute.SHOW_DOC_EXPLORER_LINKS_SETTING));
        }
        if (ri.hasAttribute(Attribute.SHOW_PICTURES)) {
            viewDefinition.setShowPictures(ri.getAttributeBool(Attribute.SHOW_PICTURES));
        }
        if (ri.hasAttribute(Attribute.SHOW_CHANGE_BARS)) {
            viewDefinition.setShowChangeBars(ri.getAttributeBool(Attribute.SHOW_CHANGE_BARS));
        }
        if (ri.hasAttribute(Attribute.SHOW_LEVEL)) {
            // ShowLevel is the one integer setting here, for example -1 in the sample above.
            viewDefinition.setShowLevel(ri.getAttributeInt(Attribute.SHOW_LEVEL));
        }
        if (ri.hasAttribute(Attribute.SHOW_OUTLINING)) {
            viewDefinition.setShowOutlining(ri.getAttributeBool(Attribute.SHOW_OUTLINING));
        }
        if (ri.hasAttribute(Attribute.SHOW_GRAPHICS)) {
            viewDefinition.setShowGraphicsMode(ri.getAttributeBool(Attribute.SHOW_GRAPHICS));
        }
    }

    /**
     *  collects the guids of the compressed nodes of the view definition
     */
    static private void initialiseCompressedNodes(XmlResultIterator ri, ArrayList<Guid> compressedNodes, Guid docGuid) {

        XmlResultIterator iterator = ri.getChildIterator();
        while (iterator.hasElement()) {
            switch (Element.getElement(iterator.getElementName())) {
                case COMPRESSED_NODE:
                    // A COMPRESSED_NODE without an absolute number is skipped silently rather than
                    // failing the whole view.
                    if (iterator.hasAttribute(Attribute.ABSOLUTE_NUMBER)) {
                        int absoluteNumber = iterator.getAttributeInt(Attribute.ABSOLUTE_NUMBER);
                        // The node guid is derived from the document guid plus the number, so
                        // AbsoluteNumber="12" yields makeObjectGuid(docGuid, 12).
                        Guid guid = ErsGuidFactory.makeObjectGuid(docGuid, absoluteNumber);
                        compressedNodes.add(guid);
                    }
                    break;
            }
            iterator.getNext();
        }
    }

    static private void initialiseColumns(XmlResultIterator children, ViewDefinitionImpl viewDefinition) {
        // The caller has already dispatched on COLUMNS, so this assertion only guards calls from
        // elsewhere.
        children.assertElement(Element.COLUMNS);
        XmlResultIterator iterator = children.getChildIterator();
        while (iterator.hasElement()) {
            switch (Element.getElement(iterator.getElementName())){
                case COLUMN_INFO:
                    // Each COLUMN_INFO produces one column, appended in the order the elements
                    // appear.
                    initialiseColumn(iterator, viewDefinition);
                    break;
            }
            iterator.getNext();
        }
    }


    /** image of
     *
     *     <COLUMN_INFO Guid="00000" IsIdentifier="true" IsLink="false" Title="Absolute Number"
     *                 MainColumn="false" IsDXL="false" Width="60" AttrName="Absolute Number"
     *                 ObjectNumber="false" ObjectLevel="false" Alignment="Left"/>
     *
     * @param ri the result iterator
     * @param viewDefinition the Objects View Definition
     */
    static private void initialiseColumn(XmlResultIterator ri, ViewDefinitionImpl viewDefinition) {
        // A fresh column per COLUMN_INFO element; any attribute that is absent leaves the
        // ColumnImpl default untouched.
        ColumnImpl column = new ColumnImpl();
        if (ri.hasAttribute(Attribute.GUID)) {
            column.setGuid(ErsXmlUtils.getMandatoryAttributeGuid(ri, Attribute.GUID));
        }
        if (ri.hasAttribute(Attribute.IS_IDENTIFIER)) {
            column.setIsIdentifier(ri.getAttributeBool(Attribute.IS_IDENTIFIER));
        }
        if (ri.hasAttribute(Attribute.IS_LINK)) {
            column.setIsLink(ri.getAttributeBool(Attribute.IS_LINK));
        }
        if (ri.hasAttribute(Attribute.MAIN_COLUMN)) {
            column.setMainColumn(ri.getAttributeBool(Attribute.MAIN_COLUMN));
        }
        if (ri.hasAttribute(Attribute.TITLE)) {
            // Unlike the view name, the title and attribute name are stored without unescaping.
            column.setTitle(ri.getAttribute(Attribute.TITLE));
        }
        if (ri.hasAttribute(Attribute.IS_DXL)) {
            column.setIsDXL(ri.getAttributeBool(Attribute.IS_DXL));
        }
        if (ri.hasAttribute(Attribute.WIDTH)) {
            column.setWidth(ri.getAttributeInt(Attribute.WIDTH));
        }
        if (ri.hasAttribute(Attribute.ATTR_NAME)) {
            column.setAttrName(ri.getAttribute(Attribute.ATTR_NAME));
        }
        if (ri.hasAttribute(Attribute.OBJECT_NUMBER)) {
            column.setObjectNumber(ri.getAttributeBool(Attribute.OBJECT_NUMBER));
        }
        if (ri.hasAttribute(Attribute.OBJECT_LEVEL)) {
            column.setObjectLevel(ri.getAttributeBool(Attribute.OBJECT_LEVEL));
        }
        if (ri.hasAttribute(Attribute.ALIGNMENT)) {
            column.setAlignment(ri.getAttribute(Attribute.ALIGNMENT));
        } else {
            // Alignment is the only column setting given an explicit fallback, so every column
            // added carries an alignment string.
            column.setAlignment("Left");
        }
        // The column is added only after all its attributes are set.
        viewDefinition.add(column);
    }

    /**
     * this performs inverse escaping of items delivered in the xml
     */
    private static String unescape(String aString){
        // The numeric entity for the ampersand is replaced last, so a literal "&#38;#60;" becomes
        // "&#60;" and is not turned into "<" by the earlier replacement.
        return aString.replace(LT, "<").replace(GT, ">").replace(AMP, "&");
    }
}
