/*
 * Converts kind definitions between the server's XML and Kind objects in the type system.
 * updateObjects walks the top-level elements of a reply, passing attribute definition sets and
 * attribute type sets to their own builders and filling every other element as a kind through
 * updateObject. A kind inherits its base type, primary attribute and base kind from its parent
 * when the XML omits them, and takes its attribute definitions either as a full id list or as a
 * specialisation of its parent's set. In the other direction, writeChanges emits a global kind in
 * full and a specialised kind only as ADDED and REMOVED differences from its parent, which
 * updateSpecialisedKind replays on reading.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.baseadapter.exception.AdapterException;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.typesystem.TypeObject;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.IdentifiableObjectSet;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
@Immutable
abstract class ErsKindBuilder implements ErsConstants {

    /**
     * Looks the element up in baseTypeMap; an element with no entry raises AdapterException
     * UNKNOWN_BASE_KIND_TYPE_RECEIVED carrying that element.
     */
    public static Kind.KindType getBaseKindType(Element tag) {
        Kind.KindType kt = baseTypeMap.get(tag);
        if (kt == null) {
            throw new AdapterException(AdapterException.Reason.UNKNOWN_BASE_KIND_TYPE_RECEIVED, new Object[] { tag });
        }
        return kt;
    }

    public static Kind.KindType getBaseKindType(String xmlTag) {
        // The tag string is first turned into an Element and then looked up as above.
        return getBaseKindType(Element.getElement(xmlTag));
    }

    public static void updateObjects(XmlResultIterator resultIterator, ObjectManager objectManager,
            TypeSystemAccesser typeSystemManager) {

        // Shared by all kinds in this stream and filled by the attribute definition builder; each
        // kind receives it at the end of updateObject, so a kind sees the permissions from
        // definition sets that came before it.
        Map<Guid, UserPermissions> attrDefUserPermissions = new HashMap<Guid, UserPermissions>();

        while (resultIterator.hasElement()) {
            // Any element other than the two sets is treated as a kind, and updateObject then
            // asserts that it is KIND.
            switch (Element.getElement(resultIterator.getElementName())) {
                case ATTRIBUTE_DEFINITION_SET:
                    ErsAttributeDefinitionBuilder.updateObjects(resultIterator.getChildIterator(), objectManager,
                            typeSystemManager, attrDefUserPermissions);
                    break;
                case ATTRIBUTE_TYPE_SET:
                    ErsAttributeTypeBuilder.updateObjects(resultIterator.getChildIterator(), typeSystemManager);
                    break;
                default: // Kind
                    Guid guid = ErsXmlUtils.getMandatoryAttributeGuid(resultIterator);
                    // The kind to fill is acquired from the type system by the element's guid.
                    Kind kind = typeSystemManager.aquireKind(guid);
                    updateObject(resultIterator, kind, objectManager, typeSystemManager, attrDefUserPermissions);
            }
            // Advances after every element, whichever branch read it.
            resultIterator.getNext();
        }

    }

    public static void updateObject(XmlResultIterator ri, TypeObject ro, ObjectManager objectManager,
            TypeSystemAccesser typeSystemManager, Map<Guid, UserPermissions> attrDefUserPermissions) {

        // Fails unless the current element is KIND.
        ri.assertElement(Element.KIND);
        Kind kind = (Kind) ro;

        kind.resetLocalData();
        kind.setGuid(ErsXmlUtils.getMandatoryAttributeGuid(ri));

        // Kind.setParentKind
        Kind parentKind = typeSystemManager.aquireKind(ErsXmlUtils.getMandatoryAttributeGuid(ri,
                Attribute.PARENT_KIND_ID));
        kind.setParentKind(parentKind);
        // The global kind is acquired by the parent kind's guid.
        kind.setGlobalKind(typeSystemManager.aquireKind(parentKind.getGuid()));

        if (ri.hasAttribute(Attribute.UNREADABLE)) {
            kind.setUnreadable(ri.getAttributeBool(Attribute.UNREADABLE));
            // An unreadable kind stops here, so no display name, base type, definitions,
            // permissions or UPDATED_FROM_SERVER event are set for it.
            if (kind.isUnreadable()) { // Global kind only
                // No more data for this kind.
                return;
            }
        }

        // Only specialised kinds carry a container guid, and it is also reported to the object
        // manager.
        if (ri.hasAttribute(Attribute.CONTAINER_GUID)) { // Specialisation
                                                         // Only
            // Kind.setContainerGuid
            Guid aGuid = ErsXmlUtils.getMandatoryAttributeGuid(ri, Attribute.CONTAINER_GUID);
            kind.setContainerGuid(aGuid);
            objectManager.notifyServerGuid(aGuid);
        }

        kind.setDisplayName(ri.getAttribute(Attribute.DISPLAY_NAME));

        // Kind.setSystem
        kind.setSystem(ri.getAttributeBool(Attribute.SYSTEM));

        // Kind.setPrivate
        kind.setPrivate(ri.getAttributeBool(Attribute.PRIVATE));
        // Kind.setDescription
        kind.setDescription(ri.getAttribute(Attribute.DESCRIPTION));

        // Kind.setShortName
        kind.setShortName(ri.getAttribute(Attribute.SHORT_NAME));

        // Inherited values are copied from the parent as it stands now, so a parent read later in
        // the same stream does not pass on its newer values.
        if (ri.hasAttribute(Attribute.XML_TAG_NAME)) { // Inherit if not set
            // Kind.setBaseType
            kind.setBaseType(getBaseKindType(ri.getAttribute(Attribute.XML_TAG_NAME)));
        } else {
            kind.setBaseType(parentKind.getBaseType());
        }

        if (ri.hasAttribute(Attribute.PRIMARY_ATTRIBUTE_GUID)) { // Inherit if not set
            // Kind.setPrimaryAttribute
            kind
                    .setPrimaryAttribute(typeSystemManager.aquireAttributeDefinition(ErsXmlUtils
                            .getMandatoryAttributeGuid(ri, Attribute.PRIMARY_ATTRIBUTE_GUID)));
        } else {
            kind.setPrimaryAttribute(parentKind.getPrimaryAttribute());
        }

        if (ri.hasAttribute(Attribute.BASE_KIND_ID)) { // Inherit if N/A
            // Kind.setBaseKind
            kind.setBaseKind(typeSystemManager.aquireKind(ErsXmlUtils.getMandatoryAttributeGuid(ri,
                    Attribute.BASE_KIND_ID)));
        } else {
            kind.setBaseKind(parentKind.getBaseKind());
        }

        // <TYPE_ASSOCIATIONS> : Not implemented.

        XmlResultIterator children = ri.getChildIterator();
        // Other child elements, including TYPE_ASSOCIATIONS and LINK_DEF_SET, are skipped; if both
        // an id set and a specialisation appear, the later one's definitions stand, since both
        // replace them.
        while (children.hasElement()) {
            switch (Element.getElement(children.getElementName())) {
                case ATTRIBUTE_DEFINITION_ID_SET:
                    ErsKindBuilder.updateAttributeDefinitions(children.getChildIterator(), kind, typeSystemManager);
                    break;

                case KIND_DEF_SPECIALISATION:
                    ErsKindBuilder.updateSpecialisedKind(children.getChildIterator(), kind, typeSystemManager);
                    break;
                case TYPE_ASSOCIATIONS:
                    break;
                case LINK_DEF_SET:
                    break;
            }
            children.getNext();
        }
        // Permissions are added once the definitions are set, and the event fires last, when the
        // kind is complete.
        kind.addUserPermissions(attrDefUserPermissions);

        kind.notifyEvent(RemoteObject.Event.UPDATED_FROM_SERVER);

    }

    /**
     * 
     * @param ri
     *            <DEFINITION_SET>
     */
    private static void updateSpecialisedKind(XmlResultIterator ri, Kind kind, TypeSystemAccesser typeSystemManager) {

        // The specialised set starts as a copy of the parent's definitions, with added ones laid
        // over it and removed ones taken out of it.
        Collection<AttributeDefinition> attrDefs = kind.getParentKind().getAttributeDefinitions();

        IdentifiableObjectSet<AttributeDefinition> remDefs = new IdentifiableObjectSet<AttributeDefinition>();
        remDefs.addAll(attrDefs);

        // Only the first child is examined; an empty or wrong one leaves the kind with a copy of
        // its parent's definitions.
        if (ri.hasElement()) {
            if (Element.DEFINITION_SET != Element.getElement(ri.getElementName())) {
                LogSystem.warn(ErsKindBuilder.class, "Found invalid element in KIND_DEF_SPECIALISATION");
            } else {
                XmlResultIterator addSet = ri.getChildIterator();
                while (addSet.hasElement()) {
                    Element specialisation = Element.getElement(addSet.getElementName());
                    if (Element.ADDED == specialisation) {
                        AttributeDefinition ad = typeSystemManager.aquireAttributeDefinition(ErsXmlUtils
                                .getMandatoryAttributeGuid(addSet));
                        // See if another attribute has been assigned
                        // the same display name. If so, remove it
                        AttributeDefinition obsoleteDef = null;
                        // An added definition displaces the first one with the same display name;
                        // e.g. parent {A "Status", B "Owner"} with ADDED C "Status" and REMOVED B
                        // leaves {C}.
                        for (AttributeDefinition systemDef : remDefs) {
                            if (ad.getDisplayName().equals(systemDef.getDisplayName())) {
                                obsoleteDef = systemDef;
                                break;
                            }
                        }
                        if (null != obsoleteDef) {
                            remDefs.remove(obsoleteDef);
                        }
                        remDefs.add(ad);
                    } else if (Element.REMOVED == specialisation) {
                        remDefs.remove(typeSystemManager.aquireAttributeDefinition(ErsXmlUtils
                                .getMandatoryAttributeGuid(addSet)));
                    }
                    addSet.getNext();
                }
            }
        }
        kind.setAttributeDefinitions(remDefs);
    }

    private static void updateAttributeDefinitions(XmlResultIterator ri, Kind kind, TypeSystemAccesser typeSystemManager) {

        // completeSet holds every listed definition, while fixedSet holds only those whose
        // IS_REMOVABLE is present and false, so a missing flag counts as removable.
        IdentifiableObjectSet<AttributeDefinition> completeSet = new IdentifiableObjectSet<AttributeDefinition>();
        IdentifiableObjectSet<AttributeDefinition> fixedSet = new IdentifiableObjectSet<AttributeDefinition>();

        while (ri.hasElement()) {
            AttributeDefinition ad = typeSystemManager.aquireAttributeDefinition(ErsXmlUtils
                    .getMandatoryAttributeGuid(ri));
            completeSet.add(ad);
            if (ri.hasAttribute(Attribute.IS_REMOVABLE)) {
                boolean removable = ri.getAttributeBool(Attribute.IS_REMOVABLE);
                if (!removable) {
                    fixedSet.add(ad);
                }
            }

            ri.getNext();
        }

        // Both sets are rebuilt from this list alone, so definitions not listed here are dropped
        // from the kind.
        kind.setFixedAttributeDefinitions(fixedSet);
        kind.setAttributeDefinitions(completeSet);

    }

    public static ErsStream writeChanges(TypeObject obj) {
        // Global kinds are written in full, and specialised ones only as differences from their
        // parent.
        if (obj.isGlobal()) {
            return writeGlobalChanges(obj);
        }
        return writeSpecialisedChanges(obj);
    }

    public static ErsStream writeGlobalChanges(TypeObject obj) {
        Kind kind = (Kind) obj;
        ErsStream stream = new ErsStream();

        // The nested braces mirror the element nesting, and each openElement is matched by a
        // closeElement in reverse order.
        stream.openElement(Element.KIND_SET);
        {
            stream.openElement(Element.KIND);
            {
                if (!kind.isNew()) {
                    // A new kind is written without a guid; an existing one carries its guid.
                    stream.writeAttribute(kind.getGuid());
                }
                stream.writeAttribute(Attribute.DISPLAY_NAME, kind.getDisplayName());
                stream.writeAttribute(Attribute.DESCRIPTION, kind.getDescription());
                stream.writeAttribute(Attribute.SHORT_NAME, kind.getShortName());
                stream.writeAttribute(Attribute.PARENT_KIND_ID, kind.getParentKind().getGuid());
                stream.writeAttribute(Attribute.BASE_KIND_ID, kind.getBaseKind().getGuid());

                stream.openElement(Element.ATTRIBUTE_DEFINITION_ID_SET);
                {
                    for (AttributeDefinition ad : kind.getAttributeDefinitions()) {
                        stream.openElement(Element.ATTRIBUTE_DEFINITION_ID);
                        {
                            stream.writeAttribute(ad.getGuid());
                            // IS_REMOVABLE is written as the inverse of isFixed, matching how
                            // updateAttributeDefinitions reads it back into the fixed set.
                            stream.writeAttribute(Attribute.IS_REMOVABLE, !kind.isFixed(ad));
                        }
                        stream.closeElement();
                    }
                }
                stream.closeElement();
            }
            stream.closeElement();

        }
        stream.closeElement();

        return stream;
    }

    public static ErsStream writeSpecialisedChanges(TypeObject obj) {
        Kind kind = (Kind) obj;
        ErsStream stream = new ErsStream();
        stream.openElement(Element.KIND);
        {
            if (!kind.isNew()) {
                stream.writeAttribute(kind.getGuid());
            }
            stream.writeAttribute(Attribute.PARENT_KIND_ID, kind.getParentKind().getGuid());
            // The container guid is always written for a specialised kind, as updateObject expects
            // it on reading.
            stream.writeAttribute(Attribute.CONTAINER_GUID, kind.getContainerGuid());

            stream.openElement(Element.KIND_DEF_SPECIALISATION);
            {
                stream.openElement(Element.DEFINITION_SET);
                {
                    Collection<AttributeDefinition> myDefs = kind.getAttributeDefinitions();
                    Collection<AttributeDefinition> parentDefs = kind.getParentKind().getAttributeDefinitions();

                    // Written as a difference, e.g. parent {A, B} and this kind {A, C} give ADDED
                    // C and REMOVED B, which updateSpecialisedKind replays onto the parent's set.
                    for (AttributeDefinition oneOfMine : myDefs) {
                        if (!parentDefs.contains(oneOfMine)) {
                            stream.openElement(Element.ADDED);
                            {
                                stream.writeAttribute(oneOfMine.getGuid());
                            }
                            stream.closeElement();
                        }
                    }

                    for (AttributeDefinition oneOfParents : parentDefs) {
                        if (!myDefs.contains(oneOfParents)) {
                            stream.openElement(Element.REMOVED);
                            {
                                stream.writeAttribute(oneOfParents.getGuid());
                            }
                            stream.closeElement();
                        }
                    }
                }
                stream.closeElement();
            }
            stream.closeElement();
        }
        stream.closeElement();

        return stream;
    }

    /**
     * Maps the received XML base kind type tag to the required KindType.
     */
    private static final HashMap<Element, Kind.KindType> baseTypeMap = new HashMap<Element, Kind.KindType>();
    static {
        // Filled once in this static initializer and only read afterwards, through
        // getBaseKindType.
        baseTypeMap.put(Element.LINK, Kind.KindType.LINK);
        baseTypeMap.put(Element.LINK_SET, Kind.KindType.LINK_SET);
        baseTypeMap.put(Element.DOCUMENT, Kind.KindType.DOCUMENT);
        baseTypeMap.put(Element.FOLDER, Kind.KindType.FOLDER);
        baseTypeMap.put(Element.OBJECT, Kind.KindType.INFORMATION_OBJECT);
        baseTypeMap.put(Element.PROJECT, Kind.KindType.PROJECT);
        baseTypeMap.put(Element.DATABASE, Kind.KindType.DATABASE);
        // VIEW and PLACEHOLDER map to INFORMATION_OBJECT just as OBJECT does, so those three tags
        // share one kind type.
        baseTypeMap.put(Element.VIEW, Kind.KindType.INFORMATION_OBJECT);
        baseTypeMap.put(Element.PLACEHOLDER, Kind.KindType.INFORMATION_OBJECT);
        baseTypeMap.put(Element.BASELINE, Kind.KindType.BASELINE);
    }
}
