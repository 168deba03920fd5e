/*
 * Builds a Document from a typed-document XML result. updateObject steps one level down when it is
 * positioned on a TYPED_DOCUMENT wrapper, then walks the sibling sections. TYPES feeds attribute
 * types, attribute definitions and kinds to their builders while collecting attribute definition
 * permissions. CONTENT builds hierarchy objects and picks the document out of them, and BASELINES
 * yields baseline metadata records. Metadata and permissions are attached to the document only
 * after every section has been read, so section order in the XML does not matter. If CONTENT
 * yields no document, null is returned and the collected metadata and permissions are dropped.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;
import com.torlavex.festival.generalservices.baseline.BaselineMetadata;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.baseline.impl.BaselineMetadataImpl;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.IdentifiableObjectSet;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
@Immutable
public abstract class ErsDocumentBuilder implements ErsConstants {

	/**
	 * This builds a document from XML obtained from the Ers service.
	 * 
	 * @param ri
	 *            - Iterator on the result
	 * @param objectManager
	 *            - Manager for the objects in the data model
	 * @param typeSystemManager
	 *            - Manager for the types in the data model
	 * @return Document that has been built
	 */
	public static Document updateObject(
			XmlResultIterator ri,
			ObjectManager objectManager,
			TypeSystemAccesser typeSystemManager) {
		Set<BaselineMetadata> baselineMetadata = null;
		Document document = null;
		Map<Guid, UserPermissions> attrDefUserPermissions = new HashMap<Guid, UserPermissions>();
		// On a TYPED_DOCUMENT wrapper the sections are its children; otherwise ri is taken to be
		// on the first section already.
		if (Element.TYPED_DOCUMENT == Element.getElement(ri.getElementName())) {
			// Go a level deeper
			ri = ri.getChildIterator();
		}
		while (ri.hasElement()) {
			switch (Element.getElement(ri.getElementName())) {
			case TYPES:
				updateTypes(ri.getChildIterator(), objectManager,
						typeSystemManager, attrDefUserPermissions);
				break;
			case CONTENT:
				document = updateContents(ri.getChildIterator(), objectManager,
						typeSystemManager);
				break;
			case BASELINES:
				baselineMetadata = extractBaselineMetadata(ri
						.getChildIterator());
				break;
			default:
				break;
			}
			ri.getNext();
		}

		// Metadata is attached only when both a document and a BASELINES section were found. A
		// repeated CONTENT or BASELINES element replaces the earlier value rather than merging
		// with it.
		if (null != document && null != baselineMetadata) {
			document.setBaselineMetadata(baselineMetadata);
		}

		if (null != document) {
			// Permissions from every TYPES section go to the document's specialized kind, even
			// when the map is empty.
			document.getSpecializedKind().addUserPermissions(attrDefUserPermissions);
		}
		return document;
	}

	/**
	 * Updates the types held by the document
	 */
	private static void updateTypes(
			XmlResultIterator ri,
			ObjectManager objectManager,
			TypeSystemAccesser typeSystemManager,
			Map<Guid, UserPermissions> attrDefPermissions) {
		// Same dispatch shape as the home-database setup, but for document-level set elements;
		// unrecognised elements are skipped.
		while (ri.hasElement()) {
			switch (Element.getElement(ri.getElementName())) {
			case ATTRIBUTE_TYPE_SET:
				ErsAttributeTypeBuilder.updateObjects(ri.getChildIterator(),
						typeSystemManager);
				break;
			case ATTRIBUTE_DEFINITION_SET:
				ErsAttributeDefinitionBuilder.updateObjects(ri
						.getChildIterator(), objectManager, typeSystemManager, attrDefPermissions);
				break;
			case KIND_SET:
				ErsKindBuilder.updateObjects(ri.getChildIterator(),
						objectManager, typeSystemManager);
				break;
			default:
				break;
			}
			ri.getNext();
		}
	}

	/**
	 * Updates the content held by the document
	 */
	private static Document updateContents(XmlResultIterator ri,
			ObjectManager objectManager, TypeSystemAccesser typeSystemManager) {
		IdentifiableObjectSet<HierarchyObject> list = ErsHierarchyObjectBuilder
				.updateObjects(ri, objectManager, typeSystemManager);
		Document document = null;
		// If several Document objects are built, the last one iterated is returned. Objects of
		// other types are built by updateObjects but ignored here, and null is returned when there
		// is no document.
		for (HierarchyObject obj : list) {
			if (obj instanceof Document) {
				document = (Document) obj;
			}
		}
		return document;
	}

	/**
	 * extracts the baseline metadata and returns a set of that data
	 */
	private static Set<BaselineMetadata> extractBaselineMetadata(
			XmlResultIterator ri) {
		// Stays empty when BASELINES has no BASELINE children, and an empty set is still attached
		// to the document.
		Set<BaselineMetadata> baselineMetadata = new HashSet<BaselineMetadata>();

		while (ri.hasElement()) {
			switch (Element.getElement(ri.getElementName())) {
			case BASELINE:
				// Only the GUID is required here. The other attributes are passed on as read, even
				// when absent.
				Guid guid = ErsXmlUtils.getMandatoryAttributeGuid(ri, Attribute.GUID);
				String name = ri.getAttribute(Attribute.NAME);
				DrmlValue description = new DrmlValueImpl(ri
						.getAttribute(Attribute.DESCRIPTION));
				String index = ri.getAttribute(Attribute.INDEX);
				String createdBy = ri.getAttribute(Attribute.CREATED_BY);
				String createdOn = ri.getAttribute(Attribute.CREATED_ON);
				String deleted = ri.getAttribute(Attribute.IS_DELETED);
				String deletedBy = ri.getAttribute(Attribute.DELETED_BY);
				String deletedOn = ri.getAttribute(Attribute.DELETED_ON);

				// The index is wrapped in a BaselineIndexType. IS_DELETED goes through
				// Boolean.parseBoolean, so anything other than a case-insensitive "true",
				// including a missing attribute, becomes false.
				baselineMetadata.add(new BaselineMetadataImpl(guid,
						new BaselineIndexType(index), description, name,
						createdBy, createdOn, Boolean.parseBoolean(deleted),
						deletedBy, deletedOn));
				break;
			default:
				break;
			}
			ri.getNext();
		}
		return baselineMetadata;
	}

}
