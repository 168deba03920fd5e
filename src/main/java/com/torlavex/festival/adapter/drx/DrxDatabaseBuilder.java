package com.torlavex.festival.adapter.drx;

import com.torlavex.festival.datamodel.api.Database;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.HashMap;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Holds no instance state; the only field is a lookup map filled once in the static initialiser
 * and only read afterwards.
 */
@ThreadSafe
@Immutable
abstract class DrxDatabaseBuilder implements DrxConstants {
	/** Property: Supported Kinds */
	private static final HashMap<DrxConstants.Attribute, Kind.KindType> kindMap;

	/**
	 * Populates Database Model from Server
	 * 
	 * @param ri
	 *            Element Iterator containing DRX Information
	 * @param database
	 *            Database Model Object
	 * @param objectManager
	 *            Internal Object Manager Object
	 * @param typeSystemManager
	 *            Type System Manager
	 */
	public static void setupHomeDatabase(XmlResultIterator ri,
			Database database, ObjectManager objectManager,
			TypeSystemAccesser typeSystemManager) {
		// Each top-level element is handled by its own child iterator, so ri only needs advancing
		// once per element at the bottom of the loop.
		while (ri.hasElement()) {
			// Elements not named in the switch fall through with no action and are skipped by the
			// getNext below.
			switch (DrxConstants.Element.getElement(ri.getElementName())) {
			case SERVER_ATTRIBUTE_TYPE_SET:
				aquireAttributeTypes(ri.getChildIterator(), typeSystemManager);
				break;
			case SERVER_ATTRIBUTE_DEFINITION_SET:
				aquireAttributeDefinitions(ri.getChildIterator(),
						typeSystemManager);
				break;
			case SERVER_KIND_SET:
				aquireKinds(ri.getChildIterator(), typeSystemManager);
				break;
			// The root node is built after or between the type-set branches in whatever order the
			// server sends them.
			case ROOT_NODE:
				DrxHierarchyObjectBuilder.updateObject(ri.getChildIterator(),
						database, objectManager, typeSystemManager);
				break;
			}
			ri.getNext();
		}

	}

	/**
	 * Aquires all Attribute Types from supplied Element Iterator.
	 * 
	 * @param ri
	 *            Element Iterator
	 * @param typeSystemManager
	 *            Type System Manager
	 */
	private static void aquireAttributeTypes(final XmlResultIterator ri,
			final TypeSystemAccesser typeSystemManager) {
		// Each GUID is only acquired here; the type system manager decides whether that creates or
		// reuses the object.
		for (final Guid g : DrxXmlUtils.getGuidList(ri)) {
			typeSystemManager.aquireAttributeType(g);
		}
	}

	/**
	 * Aquires all Attribute Definitions from supplied Element Iterator.
	 * 
	 * @param ri
	 *            Element Iterator
	 * @param typeSystemManager
	 *            Type System Manager
	 */
	private static void aquireAttributeDefinitions(final XmlResultIterator ri,
			final TypeSystemAccesser typeSystemManager) {
		for (final Guid g : DrxXmlUtils.getGuidList(ri)) {
			typeSystemManager.aquireAttributeDefinition(g);
		}

	}

	/**
	 * Aquires all Kinds from supplied Element Iterator.
	 * 
	 * @param ri
	 *            Element Iterator
	 * @param typeSystemManager
	 *            Type System Manager
	 */
	private static void aquireKinds(final XmlResultIterator ri,
			final TypeSystemAccesser typeSystemManager) {
		for (final Guid g : DrxXmlUtils.getGuidList(ri)) {
			typeSystemManager.aquireKind(g);
		}

	}

	/**
	 * Updates Database base specialised kind information.
	 * 
	 * @param parentIterator
	 *            Result Iterator
	 * @param database
	 *            Database Model Object
	 * @param typeSystemManager
	 *            Type System Manager
	 */
	public static void updateBaseInformation(
			final XmlResultIterator parentIterator, final Database database,
			final TypeSystemAccesser typeSystemManager) {
		final XmlResultIterator ri = parentIterator.getChildIterator();
		// One attribute can match both branches below; they are checked independently, not as
		// alternatives.
		for (DrxAttribute attr : DrxXmlUtils.getAttributes(ri)) {
			DrxConstants.Attribute attribute = attr.getAttribute();
			if (attribute == DrxConstants.Attribute.MODIFIED_ON_DEFN) {
				// The same GUID is registered as both the modified-on and the modified-time
				// attribute definition.
				typeSystemManager.setLastModifiedOnAttributeDefinitionGuid(attr
						.getGuid());
				typeSystemManager.setLastModifiedTimeAttributeDefinitionGuid(attr
						.getGuid());
			}
			// Attributes with no entry in kindMap yield null and are ignored.
			final Kind.KindType kindType = kindMap.get(attribute);
			if (kindType != null) {
				database.addBaseKind(kindType,
						typeSystemManager.aquireKind(attr.getGuid()));
			}
		}
	}

	static {
		// Maps the server's base-kind attributes to internal kind types; every other attribute is
		// ignored by updateBaseInformation.
		kindMap = new HashMap<DrxConstants.Attribute, Kind.KindType>();
		kindMap.put(DrxConstants.Attribute.BACKGROUND_KIND,
				Kind.KindType.BACKGROUND);
		kindMap.put(DrxConstants.Attribute.DATABASE_KIND,
				Kind.KindType.DATABASE);
		kindMap.put(DrxConstants.Attribute.DOCUMENT_KIND,
				Kind.KindType.DOCUMENT);
		kindMap.put(DrxConstants.Attribute.FOLDER_KIND, Kind.KindType.FOLDER);
		kindMap
				.put(DrxConstants.Attribute.BASELINE_KIND,
						Kind.KindType.BASELINE);
		kindMap.put(DrxConstants.Attribute.HEADING_KIND,
				Kind.KindType.HEADING);
		kindMap.put(DrxConstants.Attribute.INFORMATION_KIND,
				Kind.KindType.INFORMATION_OBJECT);
		kindMap.put(DrxConstants.Attribute.LINK_KIND, Kind.KindType.LINK);
		kindMap.put(DrxConstants.Attribute.LINK_SET_KIND,
				Kind.KindType.LINK_SET);
		kindMap.put(DrxConstants.Attribute.PROJECT_KIND,
				Kind.KindType.PROJECT);
		kindMap.put(DrxConstants.Attribute.REQUIREMENT_KIND,
				Kind.KindType.REQUIREMENT);

	}
}
