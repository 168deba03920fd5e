/*
 * Collects the fixed strings used when exchanging XML with the ER Server: plain string constants
 * for names and values, and three enums that tie Java constants to XML tag names. Attribute covers
 * attribute names read from result elements, Element covers element names in responses, and
 * Transaction covers request elements sent to the server. Each of these enums keeps its tag in a
 * field set by the constructor, returns it from both getXmlTag and toString, and offers a static
 * lookup that scans values() for an exact, case-sensitive match. The lookups differ on an
 * unmatched tag: Attribute and Transaction return null, while Element returns _UNKNOWN_.
 * ComputationalWeightEstimate carries no tag at all.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.generalservices.xmlutil.ResultAttribute;
import com.torlavex.festival.generalservices.xmlutil.ResultElement;

/**
 * This interface lists some constants used in the ERS
 */
public interface ErsConstants {
	/** acquired locks */
	public static String VAL_NAME_EXISTING_LOCKS    = "ExistingLocks";

	/** system lock category */
	public static String VAL_LOCK_CATEGORY_SYSTEM = "system";

	/** user node property */
	public static final String LAST_MODIFIED_BY_ATTR_NAME = "Last Modified By";
	/** user node property */
	public static final String LAST_MODIFIED_ON_ATTR_NAME = "Last Modified On";
	/** user node property */
	public static final String CREATED_BY_ATTR_NAME       = "Created By";
	/** user node property */
	public static final String CREATED_ON_ATTR_NAME       = "Created On";
	/** table object text property */
	public static final String OBJECT_TEXT_ATTR_NAME      = "Object Text";
	/** table object heading property */
	public static final String OBJECT_HEADING_ATTR_NAME   = "Object Heading";
	/** table object number property */
	public static final String OBJECT_NUMBER_ATTR_NAME   = "Object Number";

	/** enum constants */
	public static final String VAL_CC_BASE_TYPE_ENUM          = "Text";
	/** enum constants */
	public static final String VAL_CC_DESCRIPTION_ENUM        = "New Enumeration";
	/** enum constants */
	public static final String VAL_CC_DISPLAY_NAME_ENUM       = "_Enumeration";

	/** status value indicating success */
	public static final String VAL_STATUS_SUCCESS             = "Success";

	/** header name for the document index */
	public static final String HEADER_DOCINDEX                = "DocIndex";
	/** header name for the weight */
	public static final String HEADER_WEIGHT                  = "Weight";

	/** Enum of all known attribute names that can be used in Result elements received from the ERS */
	public enum Attribute implements ResultAttribute {
		/**
		 * The constant name does not always follow the tag it maps to: LIVE_DOCUMENT maps to
		 * "baselineOf", MAIN_COLUMN to "isPrimary" and PICTURE to "imageTag". Code that parses a
		 * tag must therefore go through getAttribute rather than deriving the constant from the
		 * text.
		 */
		ABSOLUTE_NUMBER("absoluteNumber"),
		ALIGNMENT("alignment"),
		ALLOW_INCOMPATIBLE_SPECIALISATIONS("allowIncompatibleSpecialisations"),
		ALM_TYPE("almType"),
		AST_BASELINE_VERSION("astBaselineVersion"),
		ATTR_NAME("attrName"),
		ATTRIBUTE_DEFINITION_ID("attributeDefinitionID"),
		ATTRIBUTE_TYPE_ID("attributeTypeID"),
		BACKGROUND_KIND("backgroundKind"),
		BASE_KIND_ID("baseKindID"),
		BASE_TYPE("baseType"),
		BASELINE_DEFN_NAME("baselineDefnName"),
		BASELINE_DEFNDESC_ID("baselineDefnDescId"),
		/**
		 * Tag casing varies within this list: this tag and BASELINE_INST_PROXY_KIND start with an
		 * upper-case letter, and JNDI_NAME is all lower case. Because getAttribute compares with
		 * equals, the exact casing must be kept, or lookups will return null.
		 */
		BASELINE_FRAG_KIND("BaselineFragKind"),
		BASELINE_GUID_MAPPING("baselineGuidMapping"),
		BASELINE_HISTORY_SET("baselineHistorySet"),
		BASELINE_INDEX("baselineIndex"),
		BASELINE_INST_PROXY_KIND("BaselineInstProxyKind"),
		BASELINE_INSTROOT_KIND("BaselineInstRootKind"),
		BASELINE_KIND("baselineKind"),
		BASELINE_PROTECTION_ACL("baselineProtectionAcl"),
		BASELINE_SUFFIX("baselineSuffix"),
		BASELINE_VERSION("baselineVersion"),
		CAPABILITY_KIND("capabilityKind"),
		CATEGORY("category"),
		CELL_COUNT("cellCount"),
		CHILD_SEQUENCE("childSequence"),
		CLIENT_REFERENCE("clientReference"),
		CONTAINER_GUID("containerGuid"),
		CONTAINER_ID("containerID"),
		CONTENT_DEFN_RULES_ID("contentDefnRulesId"),
		CREATED_BY("createdBy"),
		CREATED_ON("createdOn"),
		CREATED_BY_DEFN("createdByDefn"),
		CREATED_ON_DEFN("createdOnDefn"),
		CURRENCY("currency"),
		DATABASE_KIND("databaseKind"),
		DATE("date"),
		DEFAULT("default"),
		DEFERRED("deferred"),
		DELETED_BY("deletedBy"),
		DELETED_ON("deletedOn"),
		DESCRIPTION("description"),
		DIRECTION("direction"),
		DISPLAY_LIST("displayList"),
		DISPLAY_NAME("displayName"),
		DOCUMENT_KIND("documentKind"),
		DOCUMENT_NAME_DEFN("documentNameDefn"),
		DOCUMENT_SET_DEFN("documentSetDefn"),
		ENCODED("encoded"),
		EXCEPTION_NAME("exceptionName"),
		EXPIRY_MINS("expiryMins"),
		EXPLICIT_DEFINITION_ID("explicitDefinitionID"),
		EXPLICIT_KIND_ID("explicitKindID"),
		FILTER_DEFN("filterDefn"),
		FOLDER_KIND("folderKind"),
		FUNDAMENTAL_TYPE("fundamentalType"),
		GLOBAL_KEY_WORD_PREF_KIND("globalKeywordPrefKind"),
		GLOBAL_PRINT_PREF_KIND("globalPrintPrefKind"),
		GLOBAL_SAVED_SEARCHES("globalSavedSearches"),
		GUID("guid"),
		HEADING_KIND("headingKind"),
		HISTORY("history"),
		HOME("home"),
		ID("id"),
		INDEX("index"),
		INFORMATION_KIND("informationKind"),
		INSTANCE_ID("instanceId"),
		INHERITS("inherits"),
		IS_CELL("isCell"),
		IS_DELETED("isDeleted"),
		IS_DXL("isDXL"),
		IS_ECHO("isEcho"),
		IS_IDENTIFIER("isIdentifier"),
		IS_LINK("isLink"),
		IS_ROW_END("isRowEnd"),
		IS_TABLE_END("isTableEnd"),
		IS_REMOVABLE("isRemovable"),
		IS_SYSTEM_MAINTAINED("isSystemMaintained"),
		IS_URL("isURL"),
		JNDI_NAME("jndiname"),
		KEYWORD_PREF_KIND("keywordPrefKind"),
		KIND_ID("kindID"),
		LAST_OBJECT_COMPARED("lastObjectCompared"),
		/**
		 * LEVEL and SHOW_LEVEL share the tag "level". getAttribute returns the first match in
		 * declaration order, so a lookup of "level" yields LEVEL and never SHOW_LEVEL.
		 */
		LEVEL("level"),
		LINK_KIND("linkKind"),
		LINK_MODULE("linkModule"),
		LINK_PATH("linkPath"),
		LINK_SET_KIND("linksetKind"),
		LINK_TERMINATOR_NODE("linkTerminatorNode"),
		LIVE_DOCUMENT("baselineOf"),
		LOCK_ID("lockId"),
		LOCK_STATUS("lockStatus"),
		LOCKED_AT("lockedAt"),
		LOCKED_BY("lockedBy"),
		LOCK_SCOPE("lockScope"),
		MAIN_COLUMN("isPrimary"),
		MANDATORY("mandatory"),
		MAY_CREATE_DISCUSSIONS("mayCreateDiscussions"),
		MAXIMUM("maximum"),
		MINIMUM("minimum"),
		MODIFIED_BY_DEFN("modifiedByDefn"),
		MODIFIED_ON_DEFN("modifiedOnDefn"),
		MODIFIED_TIME_DEFN("modifiedTimeDefn"),
		MULTI_VALUE("multiValue"),
		MULTI("multi"),
		NAME("name"),
		NEXT_INDEX("nextIndex"),
		NODE("node"),
		OBJECT_NUMBER("isObjectNumber"),
		OBJECT_LEVEL("isLevel"),
		ORIGINAL_ATTR_VALUE_ACL("originalAttrValueAcl"),
		ORIGINAL_NODE_ACL("originalNodeAcl"),
		OWNER("owner"),
		PARAGRAPH_NUMBER("paragraphNumber"),
		PARA_NUMBER_DEFN("paraNumberDefn"),
		PARENT_DEFINITION_ID("parentDefinitionID"),
		PARENT_ID("parentID"),
		PARENT_KIND_ID("parentKindID"),
		PASSWORD("password"),
		PARTIAL_LOAD("partial"),
		PATH_INFORMATION("pathInformation"),
		PICTURE("imageTag"),
		PLACEHOLDER_KIND("placeholderKind"),
		PLAIN_VALUE("plainValue"),
		POSITION("position"),
		PRECISION("precision"),
		PREFERENCE_DEFINITIONDEFN("preferenceDefinitionDefn"),
		PREFERENCE_NAME_DEFN("preferenceNameDefn"),
		PRIMARY_ATTRIBUTE_GUID("primaryAttributeGuid"),
		PRINT_PREF_KIND("printPrefKind"),
		PRIVATE("private"),
		PROJECT_KIND("projectKind"),
		PROJECT_NAME_DEFN("projectNameDefn"),
		READ_LOCKED("readLocked"),
		REAL_NAME("realName"),
		REASON("reason"),
		REFRESH_DATE("refreshDate"),
		REMOVE("remove"),
		REQUIREMENT_COUNT("requirementCount"),
		REQUIREMENT_KIND("requirementKind"),
		REQUIREMENT_TEXT_DEFN("requirementTextDefn"),
		ROLE("role"),
		ROOT("root"),
		ROOTNODE("rootNode"),
		ROW_COUNT("rowCount"),
		SERVER_TRACEABILITY_DEFN("serverTraceabilityDefn"),
		SHORT_NAME("shortName"),
		SHOW_CHANGE_BARS("showChangeBars"),
		SHOW_DOC_EXPLORER_LINKS("showDocExplorerLinks"),
		SHOW_DOC_EXPLORER_LINKS_SETTING("showDocExplorerLinks_setting"),
		SHOW_FILTERED("showFiltered"),
		SHOW_FILTERED_SETTING("showFiltered_setting"),
		SHOW_GRAPHICS("graphics"),
		SHOW_GRAPHICS_LINKS("graphicsLinks"),
		/**
		 * Same tag as LEVEL, which is declared earlier. This constant can be used directly, but
		 * getAttribute never returns it.
		 */
		SHOW_LEVEL("level"),
		SHOW_OUTLINING("outlining"),
		SHOW_PICTURES("showPictures"),
		SHOW_SORTED("showSorted"),
		SHOW_SORTED_SETTING("showSorted_setting"),
		SOFT_DELETE_SET("softDeleteSet"),
		SORT_DEFN("sortDefn"),
		SORT_LIST("sortList"),
		SORT_ORDER("sortOrder"),
		SOURCE("source"),
		STATUS("status"),
		STATUS_ID("statID"),
		STATUS_MSG("statMsg"),
		SYSTEM("system"),
		TABLE_ATTR_DISPLAY("tableAttrDisplay"),
		TABLE_ATTR_GUID("tableAttrGuid"),
		TABLE_COUNT("tableCount"),
		TARGET("target"),
		TEXT("text"),
		TD_FORENAME("tdForename"),
		TD_SURNAME("tdSurname"),
		TITLE("title"),
		TRACEABILITY_DEFN("traceabilityDefn"),
		TYPE("type"),
		UNDEFINED("undefined"),
		UNREADABLE("unreadable"),
		USE_PASSWORDS("usePasswords"),
		USER("user"),
		USER_FULL_NAME("userFullName"),
		USER_ID("userId"),
		USERNAME("userName"),
		USER_PERMISSIONS("userPermissions"),
		USER_PREF_KIND("userPrefKind"),
		VALUE("value"),
		VIEW_GROUP_KIND("viewGroupKind"),
		VIEW_KIND("viewKind"),
		VIEW_LINK_KIND("viewLinkKind"),
		VIEW_LINK_SET_KIND("viewLinkSetKind"),
		VISIBILITY("visibility"),
		VISIBILITY_LIST("visibilityList"),
		WIDTH("width"),
		XML_TAG_NAME("xmlTagName"),
		FAILURE_REASON("failureReason");

		// instance variables
		private String xmlTag;
		
		/**
		 * Each constant's tag is assigned only here, once per constant when the enum is
		 * initialised.
		 */
		Attribute(String xmlTag) {
			this.xmlTag = xmlTag;
		}
		
		/**
		 * Returns the tag given to the constructor. getAttribute matches input text against this
		 * value.
		 */
		public String getXmlTag() {
			return xmlTag;
		}
		
		/**
		 * Returns the XML tag rather than the constant name, so string concatenation or logging of
		 * ATTR_NAME prints "attrName". Use name() to get the Java identifier.
		 */
		public String toString() {
			return xmlTag;
		}
		
		/**
		 * Maps an XML attribute name back to its constant by scanning the constants in declaration
		 * order. For example, "attrName" gives ATTR_NAME, but "AttrName" gives null because the
		 * comparison is case-sensitive.
		 */
		public static Attribute getAttribute(String xmlTag) {
			// Without this guard, the call to xmlTag.equals in the loop would throw a
			// NullPointerException for null input. Null input returns null instead.
			if ( xmlTag == null ) {
				return null;
			}
			// values() returns a fresh array on each call, so every lookup costs one array copy
			// plus a linear scan over all constants.
			for ( Attribute e : values() ) {
				if ( xmlTag.equals(e.getXmlTag()) ) {
					return e;
				}
			}
			// An unknown tag gives null here, unlike Element.getElement. Callers must check for
			// null before using the result.
			return null;
		}
	}
	
	/** enum of all element names from response XML sent by ERS */
	public enum Element implements ResultElement {
		/**
		 * Fallback result of getElement for any tag that matches no other constant. Its tag
		 * includes surrounding spaces, so an exact lookup of " _UNKNOWN_ " also returns it through
		 * the loop.
		 */
		_UNKNOWN_(" _UNKNOWN_ "),
		ACQUIRED("Acquired"),
		ADDED("Added"),
		ATR_DEF_SPECIALISATION("AttrDefSpecialisation"),
		ATTACHMENT("Attachment"),
		ATTRIBUTE("Attribute"),
		ATTRIBUTE_DEF_DELTA("AttributeDefDelta"),
		ATTRIBUTE_DEFINITION("AttributeDefinition"),
		ATTRIBUTE_DEFINITION_ID("AttributeDefinitionID"),
		ATTRIBUTE_DEFINITION_ID_SET("AttributeDefinitionIDSet"),
		ATTRIBUTE_DEFINITION_SET("AttributeDefinitionSet"),
		ATTRIBUTE_TYPE("AttributeType"),
		ATTRIBUTE_TYPE_CONSTRUCTOR("AttributeTypeConstructor"),
		ATTRIBUTE_TYPE_ID("AttributeTypeID"),
		ATTRIBUTE_TYPE_SET("AttributeTypeSet"),
		ATTRIBUTES("Attributes"),
		AUTHENTICATION_INFORMATION("AuthenticationInformation"),
		AUTOMATIC_TREE_LOCKS("automaticTreeLocks"),
		BASELINES("Baselines"),
		BASELINE("Baseline"),
		/**
		 * Tags that begin with an underscore mostly name the object kinds that isObjectTag
		 * accepts. OBJECT and BASELINE are also accepted without one.
		 */
		BASELINE_DEFINITION("_BaselineDefinition"),
		BASELINE_FRAGMENT("_BaselineFragment"),
		BASELINE_INSTANCE_ROOT("_BaselineInstanceRoot"),
		BULK_LOCK("BulkLock"),
		BULK_UNLOCK("BulkUnlock"),
		CAPABILITY("_Capability"),
		CHILDREN("Children"),
		COLUMN_INFO("columnInfo"),
		COLUMNS("Columns"),
		COMMAND("Command"),
		COMMAND_SEQUENCE("CommandSequence"),
		COMMAND_XML("commandXml"),
		COMPRESSED_NODE("compressedNode"),
		COMPRESSED_NODES("compressedNodes"),
		CONTAINER("Container"),
		CONTAINER_SETTINGS("ContainerSettings"),
		CONTENT("Content"),
		CONTEXT("Context"),
		DATA_SET("DataSet"),
		DATABASE("_Database"),
		DATABASE_ROOT_NODES("DatabaseRootNodes"),
		DEFAULT_ACL_NODES("DefaultAclNodes"),
		DEFAULT_ATTRIBUTE("DefaultAttribute"),
		DEFINITION_SET("DefinitionSet"),
		DELETE_DATA_SET("DeletionDataSet"),
		DOCUMENT("_Document"),
		DRX("DRX"),
		ENUM_ENTRY("EnumEntry"),
		ENUMERATION("Enumeration"),
		EXISTING_LOCK("ExistingLock"),
		EXTERNAL_LINK("ExternalLink"),
		FAILED("Failed"),
		FOLDER("_Folder"),
		GUID("Guid"),
		IMPLICIT_DEFINITIONS("ImplicitDefinitions"),
		/**
		 * Its tag has a leading underscore and an embedded space, yet isObjectTag returns false
		 * for this constant because it is not among its cases.
		 */
		INFORMATION_OBJECT("_Information Object"),
		INHERITORS("Inheritors"),
		KIND("Kind"),
		KIND_DEF_SPECIALISATION("KindDefSpecialisation"),
		KIND_ID("KindID"),
		KIND_SET("KindSet"),
		LINK("_Link"),
		LINK_SET("_LinkSet"),
		LINKS("Links"),
		/**
		 * The tag "Link" is distinct from LINK's "_Link". Only LINK counts as an object tag in
		 * isObjectTag.
		 */
		LINK_EMBEDDED("Link"),
		LINK_DEF_SET("LinkDefSet"),
		LOCK("Lock"),
		LOCK_SET("LockSet"),
		MOVE_DETAILS("MoveDetails"),
		OBJECT("Object"),
		OLD_PARENTS("OldParents"),
		PARAM("Param"),
		PLACEHOLDER("_PlaceHolder"),
		PREFERENCE_NODE("PreferenceNode"),
		PROJECT("_Project"),
		REFERENCED_CAPABILITIES("ReferencedCapabilities"),
		/**
		 * Transaction.REGISTER_ACTIVE_SESSIONS uses the same tag. Because the two enums are
		 * separate types, getElement and getTransaction each resolve it within their own enum
		 * without conflict.
		 */
		REGISTER_ACTIVE_SESSIONS("RegisterActiveSessions"),
		RELEASED("Released"),
		REMOVED("Removed"),
		RESULT_SET("ResultSet"),
		ROLE("_Role"),
		ROLE_NODES("RoleNodes"),
		ROOT_NODE("RootNode"),
		SEARCH_RESULTS("SearchResults"),
		SERVER("Server"),
		SERVER_ATTRIBUTE_DEFINITION_SET("ServerAttributeDefinitionSet"),
		SERVER_ATTRIBUTE_TYPE_SET("ServerAttributeTypeSet"),
		SERVER_KIND_SET("ServerKindSet"),
		SERVER_PROPERTIES("ServerProperties"),
		SESSION("Session"),
		SOURCE("Source"),
		SPECIALISED_ATTRIBUTES("SpecialisedAttributes"),
		STATUS("Status"),
		STATUS_SET("StatusSet"),
		TARGET("Target"),
		TYPE_ASSOCIATIONS("TypeAssociations"),
		TYPES("Types"),
		TYPED_DOCUMENT("TypedDocument"),
		USER_INFORMATION("UserInformation"),
		VIEW("_View"),
		VIEW_INFO("ViewInfo"),
		VIEWS("Views");
		
		// instance variables
		private String xmlTag;		
		
		/**
		 * Each tag is assigned only here, once per constant.
		 */
		Element(String xmlTag) {
			this.xmlTag = xmlTag;
		}
		
		public String getXmlTag() {
			return xmlTag;
		}
		
		/**
		 * return true if this tag is a TypedDocument
		 * @return a flag
		 */
		public boolean isTypedDocumentTag() {
			// Only TYPED_DOCUMENT yields true. Every other constant, including _UNKNOWN_, falls to
			// the default case.
			switch ( this ) {
			case TYPED_DOCUMENT:
				return true;
			default:
				return false;
			}
		}
		
		/**
		 * determine whether this tag is an object element or not
		 * 
		 * @return a flag
		 */
		public boolean isObjectTag() {
			// Fifteen constants return true: the underscore-prefixed object kinds plus OBJECT and
			// BASELINE. _UNKNOWN_ returns false, so a tag that getElement could not resolve is
			// never treated as an object element.
			switch ( this ) {
			case LINK:
			case LINK_SET:
			case FOLDER:
			case OBJECT:
			case DOCUMENT:
			case PROJECT:
			case DATABASE:
			case BASELINE_DEFINITION:
			case BASELINE_FRAGMENT:
			case BASELINE_INSTANCE_ROOT:
			case CAPABILITY:
			case PLACEHOLDER:
			case ROLE:
			case VIEW:
			case BASELINE:
				return true;
			default:
				return false;
			}
		}
		
		/**
		 * Returns the XML tag rather than the constant name, matching what getElement accepts.
		 */
		public String toString() {
			return xmlTag;
		}
		
		/**
		 * Resolves a response element name to its constant with an exact, case-sensitive scan in
		 * declaration order. Null input returns null, and any other unmatched text returns
		 * _UNKNOWN_. For example, getElement("Foo") gives _UNKNOWN_, whose isObjectTag and
		 * isTypedDocumentTag both return false.
		 */
		public static Element getElement(String xmlTag) {
			if ( xmlTag == null ) {
				return null;
			}
			for ( Element e : values() ) {
				if ( xmlTag.equals(e.getXmlTag()) ) {
					return e;
				}
			}
			// Returning a constant instead of null lets callers switch on or call methods of the
			// result without a null check, provided the input itself was not null.
			return _UNKNOWN_;
		}
	}
		
	/** 
	 * enum constants for transactions, <br>i.e. Elements sent <em>to</em> the ER Server
	 * in order to request something.
	 *
	 */
	public enum Transaction {
		/**
		 * Tags here name request elements sent to the server, so they form the outgoing side of
		 * the exchange. The incoming side is covered by Element and Attribute.
		 */
		CHANGE_PASSWORD("ChangePassword"),
		CLEAR_CACHE("ClearCache"),
		CLOSE_SESSION("CloseSession"),
		COMPOUND_COMMAND("CompoundCommand"),
		CREATE_ATTRIBUTE_DEFININTIONS("CreateAttributeDefinitions"),
		CREATE_ATTRIBUTE_TYPES("CreateAttributeTypes"),
		CREATE_CONTAINER("CreateContainer"),
		CREATE_IMPLICIT_ATTRIBUTE_DEFINITION("CreateImplicitAttributeDefinition"),
		CREATE_IMPLICIT_KIND("CreateImplicitKind"),
		CREATE_KINDS("CreateKinds"),
		CREATE_OBJECT("CreateObject"),
		EDIT_OBJECT_ATTRIBUTE("EditObjectAttribute"),
		FIND("Find"),
		GET_ATTACHMENT("GetAttachment"),
		GET_ATTRIBUTE_DEFINITIONS("GetAttributeDefinitions"),
		GET_ATTRIBUTE_TYPES("GetAttributeTypes"),
		GET_AUTHENTICATION_INFORMATION("GetAuthenticationInformation"),
		GET_DATABASE_ROOT_NODES("GetDatabaseRootNodes"),
		GET_DEPTH_LIMITED_TREE("GetDepthLimitedTree"),
		GET_DOCUMENT("GetDocument"),
		GET_HOME_DATABASE_BASE_INFORMATION("GetHomeDatabaseBaseInformation"),
		GET_KINDS("GetKinds"),
		GET_LAYOUT_DXL("GetLayoutDxl"),
		GET_NODES("GetNodes"),
		GET_PROJECTS("GetProjects"),
		GET_SERVER_ATTRIBUTE_DEFINITION_SET("GetServerAttributeDefinitionSet"),
		GET_SERVER_ATTRIBUTE_TYPE_SET("GetServerAttributeTypeSet"),
		GET_SERVER_BASE_INFORMATION("GetServerBaseInformation"),
		GET_SERVER_KIND_SET("GetServerKindSet"),
		GET_TYPED_GUID("GetTypedGuid"),
		GET_USER_DETAILS("GetUserDetails"),
		GET_VIEW("GetView"),
		GET_VIEW_CONTENT("GetViewContent"),
		GET_VIEWS("GetViews"),
		HARD_DELETE_ATTRIBUTE_DEFINITIONS("HardDeleteAttributeDefinitions"),
		HARD_DELETE_ATTRIBUTE_TYPES("HardDeleteAttributeTypes"),
		HARD_DELETE_KINDS("HardDeleteKinds"),
		LOCK_NODES("LockNodes"),
		MODIFY_ATTRIBUTE_DEFININTIONS("ModifyAttributeDefinitions"),
		MODIFY_ATTRIBUTE_TYPES("ModifyAttributeTypes"),
		MODIFY_IMPLICIT_ATTRIBUTE_DEFINITION("ModifyImplicitAttributeDefinition"),
		MODIFY_IMPLICIT_KIND("ModifyImplicitKind"),
		MODIFY_KINDS("ModifyKinds"),
		MODIFY_NODE("ModifyNode"),
		MOVE_TREES("MoveTrees"),
		PING("Ping"),
		PING_EXCEPTION("PingException"),
		PURGE("Purge"),
		REGISTER_ACTIVE_SESSIONS("RegisterActiveSessions"),
		RELEASE_LOCK("ReleaseLock"),
		RELEASE_LOCKS("ReleaseLocks"),
		REQUEST_LOCK("RequestLock"),
		SET_TARGET_ROLE("SetTargetRole"),
		SOFT_DELETE("SoftDelete"),
		UNDELETE_NODE("UndeleteNode"),
		UNDELETE_TREE("UndeleteTree"),
		DISCUSSIONS_OPERATION("DiscussionsOperation"),
		LOCK_TREES("LockTrees"),
		VERIFY_USER("VerifyUser");
		
		/**
		 * Holds the request element name, assigned only by the constructor.
		 */
		private String xmlTag;
		
		/**
		 * Each request tag is assigned only here, once per constant.
		 */
		Transaction(String xmlTag) {
			this.xmlTag = xmlTag;
		}
		
		public String getXmlTag() {
			return xmlTag;
		}
		
		/**
		 * Returns the request tag, so using a constant in string building emits the element name,
		 * such as "LockNodes" for LOCK_NODES.
		 */
		public String toString() {
			return xmlTag;
		}
		
		/**
		 * Maps a request element name back to its constant with a linear, case-sensitive scan.
		 * Both null and unmatched input return null; for example, "ping" gives null while "Ping"
		 * gives PING.
		 */
		public static Transaction getTransaction(String xmlTag) {
			if ( xmlTag == null ) {
				return null;
			}
			for ( Transaction e : values() ) {
				if ( xmlTag.equals(e.getXmlTag()) ) {
					return e;
				}
			}
			return null;
		}
	}		
	
	/** estimate for the computational weight of a RequestMessage */
	public enum ComputationalWeightEstimate {
		/**
		 * Carries no tag, so its name() and toString() are the constant identifiers themselves.
		 * HEAVY_WEIGHT has ordinal 0 and LIGHT_WEIGHT has ordinal 1, so reordering these constants
		 * would change any comparison based on ordinals.
		 */
		HEAVY_WEIGHT,
		LIGHT_WEIGHT
	}
	
	/** value passed by ERS when a boolean value is true */
	public static final String VAL_TRUE                       = "true";
	/** value passed by ERS when a boolean value is false */
	public static final String VAL_FALSE                      = "false";
	
	/** header value passed by ERS that indicates a base64 encoded value */
	public static final String VAL_ENCODED_BASE64             = "base64";
	/** header value passed by ERS that indicates an un-encoded value */
	public static final String VAL_ENCODED_NONE               = "none";
	
	/** attribute data type */
	public static final String VAL_TYPE_DATE_TIME         = "DATE-TIME";
	/** attribute data type */
	public static final String VAL_TYPE_MONETARY          = "MONETARY";
	/** attribute data type */
	public static final String VAL_TYPE_STRING            = "STRING";
	/** attribute data type */
	public static final String VAL_TYPE_NUMBER            = "NUMBER";
	/** attribute data type */
	public static final String VAL_TYPE_TEXT              = "TEXT";
	/** attribute data type */
	public static final String VAL_TYPE_USERNAME          = "USERNAME";
	/** attribute data type */
	public static final String VAL_TYPE_DECIMAL           = "DECIMAL";
	/** attribute data type */
	public static final String VAL_TYPE_ENUMERATION       = "ENUMERATION";
	/** attribute data type */
	public static final String VAL_TYPE_BOOLEAN           = "BOOLEAN";
	/** attribute data type */
	public static final String VAL_TYPE_YESNO             = "YESNO";

	/** "node" value used for 'type' attrib in BulkUnlock Result element set */
	public static final String VAL_TYPE_BULK_UNLOCK_NODE = "node";
	
	/** used in the LockScope attribute */
	public static final String VAL_LOCK_TYPE_NODE = "Node";
	/** used in the LockScope attribute */
	public static final String VAL_LOCK_TYPE_TREE = "Tree";
}
