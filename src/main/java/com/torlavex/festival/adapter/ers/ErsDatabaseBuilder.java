/*
 * Turns a home-database XML result into data-model state. setupHomeDatabase walks sibling elements
 * and hands attribute type, attribute definition and kind sets to their builders. It also records
 * two attribute definition GUIDs from the SERVER element and builds the database object itself.
 * Permissions gathered by the attribute definition builder collect in one map, which is handed to
 * the type system only after the loop ends. updateBaseInformation separately reads child
 * attributes and registers each one listed in a static table as a base kind of the database.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.datamodel.api.Database;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
abstract class ErsDatabaseBuilder implements ErsConstants {
	public ErsDatabaseBuilder() {
	}

	public static void setupHomeDatabase(XmlResultIterator ri,
			Database database, ObjectManager objectManager,
			TypeSystemAccesser typeSystemManager) {
		//Create the attribute Definition Permissions Map
		Map<Guid, UserPermissions> attrDefUserPermissions = new HashMap<Guid, UserPermissions>();
		// Each pass handles the current element and then advances with getNext. Unrecognised
		// elements fall to default and are skipped, so the loop stops only when the iterator runs
		// out of siblings.
		while (ri.hasElement()) {
			switch (Element.getElement(ri.getElementName())) {
			case SERVER_ATTRIBUTE_TYPE_SET:
				ErsAttributeTypeBuilder.updateObjects(ri.getChildIterator(),
						typeSystemManager);
				break;
			case SERVER_ATTRIBUTE_DEFINITION_SET:
				ErsAttributeDefinitionBuilder.updateObjects(ri
						.getChildIterator(), objectManager, typeSystemManager, attrDefUserPermissions);
				break;
			case SERVER_KIND_SET:
				ErsKindBuilder.updateObjects(ri.getChildIterator(),
						objectManager, typeSystemManager);
				break;
			case SERVER:
				// SERVER carries the GUID strings named by MODIFIED_ON_DEFN and
				// MODIFIED_TIME_DEFN; each is wrapped as an ErsGuid and stored on the type system.
				String lastModifiedOnAttributeDefinitionGuidStr = ri.getAttribute(Attribute.MODIFIED_ON_DEFN);
				Guid lastModifiedOnAttributeDefinitionGuid = new ErsGuid(lastModifiedOnAttributeDefinitionGuidStr);
				typeSystemManager
						.setLastModifiedOnAttributeDefinitionGuid(lastModifiedOnAttributeDefinitionGuid);
				String lastModifiedTimeAttributeDefinitionGuidStr = ri.getAttribute(Attribute.MODIFIED_TIME_DEFN);
				Guid lastModifiedTimeAttributeDefinitionGuid = new ErsGuid(lastModifiedTimeAttributeDefinitionGuidStr);
				typeSystemManager.setLastModifiedTimeAttributeDefinitionGuid(lastModifiedTimeAttributeDefinitionGuid);
				break;
			case DATABASE:
				ErsHierarchyObjectBuilder.updateObject(ri, database,
						objectManager, typeSystemManager);
				break;
			default:
				break;
			}
			ri.getNext();
		}
		// This is set after the loop so that it holds permissions from every
		// SERVER_ATTRIBUTE_DEFINITION_SET element; if none appeared, an empty map is passed.
		typeSystemManager.setDatabaseAttrDefUserPermissions(attrDefUserPermissions);
	}

	public static void updateBaseInformation(XmlResultIterator parentIterator,
			Database database, TypeSystemAccesser typeSystemManager) {
		// Attributes are read from the children of the parent's current element, not from the
		// parent element itself.
		XmlResultIterator ri = parentIterator.getChildIterator();
		for (ErsAttribute attr : ErsXmlUtils.getAttributes(ri)) {
			// An attribute absent from kindMap gives null and is ignored. A matched one has its
			// GUID resolved through aquireKind and is added to the database under that KindType.
			Kind.KindType kindType = kindMap.get(attr.getAttribute());
			if (kindType != null)
				database.addBaseKind(kindType, typeSystemManager.aquireKind(attr
						.getGuid()));
		}
	}

	/** Hash map delineating the kinds. */
	private static final HashMap<Attribute, Kind.KindType> kindMap = new HashMap<Attribute, Kind.KindType>();
	static {
		// Eleven attribute names map to kind types. The table is filled once at class load and
		// only read afterwards, so a new base kind needs an entry here to be recognised.
		kindMap.put(Attribute.BACKGROUND_KIND, Kind.KindType.BACKGROUND);
		kindMap.put(Attribute.DATABASE_KIND, Kind.KindType.DATABASE);
		kindMap.put(Attribute.DOCUMENT_KIND, Kind.KindType.DOCUMENT);
		kindMap.put(Attribute.FOLDER_KIND, Kind.KindType.FOLDER);
		kindMap.put(Attribute.BASELINE_KIND, Kind.KindType.BASELINE);
		kindMap.put(Attribute.HEADING_KIND, Kind.KindType.HEADING);
		kindMap.put(Attribute.INFORMATION_KIND, Kind.KindType.INFORMATION_OBJECT);
		kindMap.put(Attribute.LINK_KIND, Kind.KindType.LINK);
		kindMap.put(Attribute.LINK_SET_KIND, Kind.KindType.LINK_SET);
		kindMap.put(Attribute.PROJECT_KIND, Kind.KindType.PROJECT);
		kindMap.put(Attribute.REQUIREMENT_KIND, Kind.KindType.REQUIREMENT);
	}

}
