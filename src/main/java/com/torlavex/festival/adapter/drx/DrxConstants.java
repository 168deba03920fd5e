/*
 * Maps the XML names used by the drx adapter to typed Java constants: element tags, attribute
 * names and transaction names, plus fixed strings for attribute values. Each of the three enums
 * stores its tag, returns it from getXmlTag and toString, and has a static lookup that turns a tag
 * back into a constant. Every lookup scans values() in declaration order with a case-sensitive
 * equals, so its cost grows with the number of constants. The lookups share one rule and differ on
 * another: a null tag always yields null, but an unmatched tag yields _UNKNOWN_ for Element and
 * null for Attribute and Transaction.
 */
package com.torlavex.festival.adapter.drx;

import com.torlavex.festival.generalservices.xmlutil.ResultAttribute;
import com.torlavex.festival.generalservices.xmlutil.ResultElement;

/**
 * The interface is package-private, so only code in this package can use it, and every String
 * field declared here is implicitly public, static and final.
 */
interface DrxConstants {

    /**
     * XML element tags, grouped by the comments inside the list; getElement resolves a tag to one
     * of these constants, falling back to _UNKNOWN_.
     */
    enum Element implements ResultElement {
        // for drx item
        _UNKNOWN_(" _UNKNOWN_ "),
        DRX("DRX"),
        RESULT_SET("ResultSet"),
        COMMAND_SEQUENCE("CommandSequence"),
        SERVER_PROPERTIES("ServerProperties"),
        SERVER_ATTRIBUTE_DEFINITION_SET("ServerAttributeDefinitionSet"),
        SERVER_ATTRIBUTE_TYPE_SET("ServerAttributeTypeSet"),
        SERVER_KIND_SET("ServerKindSet"),
        GUID("Guid"),
        KIND_ID("KindID"),
        ATTRIBUTE("Attribute"),
        ATTRIBUTES("Attributes"),
        ATTRIBUTE_DEFINITION_SET("AttributeDefinitionSet"),
        ATTRIBUTE_DEFINITION("AttributeDefinition"),
        ATTRIBUTE_TYPE_SET("AttributeTypeSet"),
        ATTRIBUTE_TYPE("AttributeType"),
        ATTRIBUTE_TYPE_CONSTRUCTOR("AttributeTypeConstructor"),
        KIND("Kind"),
        KIND_SET("KindSet"),
        ENUMERATION("Enumeration"),
        ENUM_ENTRY("EnumEntry"),
        DEFAULT_ATTRIBUTE("DefaultAttribute"),
        DEFAULT_ACL_NODES("DefaultAclNodes"),
        BULK_UNLOCK("BulkUnlock"),
        BULK_LOCK("BulkLock"),
        COMMAND("Command"),
        STATUS("Status"),
        ADDED("Added"),
        LOCK("Lock"),
        RELEASED("Released"),
        REMOVED("Removed"),
        ACQUIRED("Acquired"),
        EXISTING_LOCK("ExistingLock"),
        /**
         * The tag starts with a lower-case letter, unlike its neighbours, and matching is exact,
         * so "AutomaticTreeLocks" would resolve to _UNKNOWN_.
         */
        AUTOMATIC_TREE_LOCKS("automaticTreeLocks"),
        FAILED("Failed"),
        SOURCE("Source"),
        TARGET("Target"),
        MOVE_DETAILS("MoveDetails"),
        OLD_PARENTS("OldParents"),
        /**
         * The constant name and the tag differ: lookups and toString use "DeletionDataSet", while
         * Element.valueOf needs "DELETE_DATA_SET".
         */
        DELETE_DATA_SET("DeletionDataSet"),
        CONTEXT("Context"),
        ROOT_NODE("RootNode"),
        CHILDREN("Children"),
        OBJECT("Object"),
        REFERENCES("References"),
        REFERENCE_FROM("ReferenceFrom"),
        REFERENCE_TO("ReferenceTo"),
        /**
         * CAPABILITY and ROLE sit outside the central group below, yet isObjectTag counts both as
         * object tags.
         */
        CAPABILITY("_Capability"),
        REFERENCED_CAPABILITIES("ReferencedCapabilities"),
        ROLE("_Role"),
        ROLE_NODES("RoleNodes"),
        PREFERENCE_NODE("PreferenceNode"),
        DATA_SET("DataSet"),
        LOCK_SET("LockSet"),
        ATTRIBUTE_DEF_DELTA("AttributeDefDelta"),
        SPECIALISED_ATTRIBUTES("SpecialisedAttributes"),
        // for kind folder item
        ATR_DEF_SPECIALISATION("AttrDefSpecialisation"),
        IMPLICIT_DEFINITIONS("ImplicitDefinitions"),
        DEFINITION_SET("DefinitionSet"),
        KIND_DEF_SPECIALISATION("KindDefSpecialisation"),
        // for attribute definition folder item
        ATTRIBUTE_DEFINITION_ID("AttributeDefinitionID"),
        ATTRIBUTE_DEFINITION_ID_SET("AttributeDefinitionIDSet"),
        ATTRIBUTE_TYPE_ID("AttributeTypeID"),
        // for modify node command
        PARAMETERS("Parameters"),
        // for status
        STATUS_SET("StatusSet"),
        // for container settings node
        CONTAINER("Container"),
        CONTAINER_SETTINGS("ContainerSettings"),
        // central
        INFORMATION_OBJECT("_Information Object"),
        DOCUMENT("_Document"),
        LINK("_Link"),
        LINK_SET("_LinkSet"),
        PROJECT("_Project"),
        BASELINE_FRAGMENT("_BaselineFragment"),
        BASELINE_DEFINITION("_BaselineDefinition"),
        PLACEHOLDER("_Placeholder"),
        BASELINE_INSTANCE_ROOT("_BaselineInstanceRoot"),
        FOLDER("_Folder"),
        DATABASE("_Database"),
        DATABASE_ROOT_NODES("DatabaseRootNodes");

        /**
         * Set only by the constructor and never reassigned, so each constant keeps one tag.
         */
        private String xmlTag;

        Element(String xmlTag) {
            this.xmlTag = xmlTag;
        }

        @Override
        public String getXmlTag() {
            return xmlTag;
        }

        /**
         * Returns true for exactly thirteen constants: OBJECT, DOCUMENT, LINK, LINK_SET, PROJECT,
         * BASELINE_FRAGMENT, BASELINE_DEFINITION, PLACEHOLDER, BASELINE_INSTANCE_ROOT, FOLDER,
         * DATABASE, ROLE and CAPABILITY; every other constant, including INFORMATION_OBJECT and
         * _UNKNOWN_, returns false. For example getElement("_Link").isObjectTag() is true, while
         * getElement("Kind").isObjectTag() is false.
         */
        public boolean isObjectTag() {
            switch(this) {
            case OBJECT:
            case DOCUMENT:
            case LINK:
            case LINK_SET:
            case PROJECT:
            case BASELINE_FRAGMENT:
            case BASELINE_DEFINITION:
            case PLACEHOLDER:
            case BASELINE_INSTANCE_ROOT:
            case FOLDER:
            case DATABASE:
            case ROLE:
            case CAPABILITY:
                return true;
                default:
                    return false;
            }
        }

        @Override
        public String toString() {
            return xmlTag;
        }

        /**
         * Returns null for a null tag, the first constant whose tag equals the argument exactly,
         * or _UNKNOWN_ otherwise, so callers must handle both null and _UNKNOWN_. Example: "Kind"
         * gives KIND, but "kind" or " Kind" gives _UNKNOWN_.
         */
        public static Element getElement(String xmlTag) {
            if( xmlTag == null ) {
                return null;
            }
            for(Element e : values()) {
                if( xmlTag.equals(e.getXmlTag() )) {
                    return e;
                }
            }
            return _UNKNOWN_;
        }
    }

    /**
     * XML attribute names. Several tags do not follow their constant names, for example STATUS_ID
     * is "statID" and JNDI_NAME is "jndiname", so code should go through getXmlTag or getAttribute
     * rather than deriving tags from names.
     */
    enum Attribute implements ResultAttribute {
        ABSOLUTE_NUMBER("absoluteNumber"),
        ALLOW_INCOMPATIBLE_SPECIALISATIONS("allowIncompatibleSpecialisations"),
        ALM_TYPE("almType"),
        AST_BASELINE_VERSION("astBaselineVersion"),
        ATTRIBUTE_DEFINITION_ID("attributeDefinitionID"),
        ATTRIBUTE_TYPE_ID("attributeTypeID"),
        BACKGROUND_KIND("backgroundKind"),
        BASE_KIND_ID("baseKindID"),
        BASE_TYPE("baseType"),
        BASELINE_DEFN_NAME("baselineDefnName"),
        BASELINE_DEFNDESC_ID("baselineDefnDescId"),
        /**
         * This tag and the two below beginning "BaselineInst" start with a capital letter, unlike
         * most attribute tags; the case-sensitive lookup needs that exact spelling.
         */
        BASELINE_FRAG_KIND("BaselineFragKind"),
        BASELINE_GUID_MAPPING("baselineGuidMapping"),
        BASELINE_HISTORY_SET("baselineHistorySet"),
        BASELINE_INST_PROXY_KIND("BaselineInstProxyKind"),
        BASELINE_INSTROOT_KIND("BaselineInstRootKind"),
        BASELINE_KIND("baselineKind"),
        BASELINE_PROTECTION_ACL("baselineProtectionAcl"),
        BASELINE_SUFFIX("baselineSuffix"),
        BASELINE_VERSION("baselineVersion"),
        CAPABILITY_KIND("capabilityKind"),
        CATEGORY("category"),
        CHILD_SEQUENCE("childSequence"),
        CLIENT_REFERENCE("clientReference"),
        CONTAINER_GUID("containerGuid"),
        CONTAINER_ID("containerID"),
        CONTENT_DEFN_RULES_ID("contentDefnRulesId"),
        CREATED_BY_DEFN("createdByDefn"),
        CREATED_ON_DEFN("createdOnDefn"),
        CURRENCY("currency"),
        DATABASE_KIND("databaseKind"),
        DATE("date"),
        DEFAULT("default"),
        DESCRIPTION("description"),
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
        INHERITS("inherits"),
        IS_REMOVABLE("isRemovable"),
        IS_SYSTEM_MAINTAINED("isSystemMaintained"),
        JNDI_NAME("jndiname"),
        KEYWORD_PREF_KIND("keywordPrefKind"),
        KIND_ID("kindID"),
        LEVEL("level"),
        LINK_KIND("linkKind"),
        LINK_SET_KIND("linksetKind"),
        LINK_TERMINATOR_NODE("linkTerminatorNode"),
        MANDATORY("mandatory"),
        MAXIMUM("maximum"),
        MINIMUM("minimum"),
        MODIFIED_BY_DEFN("modifiedByDefn"),
        MODIFIED_ON_DEFN("modifiedOnDefn"),
        MULTI_VALUE("multiValue"),
        NAME("name"),
        NEXT_INDEX("nextIndex"),
        NODE("node"),
        ORIGINAL_ATTR_VALUE_ACL("originalAttrValueAcl"),
        ORIGINAL_NODE_ACL("originalNodeAcl"),
        OWNER("owner"),
        PARA_NUMBER_DEFN("paraNumberDefn"),
        PARENT_DEFINITION_ID("parentDefinitionID"),
        PARENT_ID("parentID"),
        PARENT_KIND_ID("parentKindID"),
        PATH_INFORMATION("pathInformation"),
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
        REASON("reason"),
        REFRESH_DATE("refreshDate"),
        REMOVE("remove"),
        REQUIREMENT_KIND("requirementKind"),
        REQUIREMENT_TEXT_DEFN("requirementTextDefn"),
        ROLE("role"),
        ROOT("root"),
        /**
         * "root" and "rootNode" are separate attributes; ROOT and ROOTNODE never match each
         * other's tag.
         */
        ROOTNODE("rootNode"),
        SERVER_TRACEABILITY_DEFN("serverTraceabilityDefn"),
        SHORT_NAME("shortName"),
        SOFT_DELETE_SET("softDeleteSet"),
        SORT_DEFN("sortDefn"),
        SORT_LIST("sortList"),
        SORT_ORDER("sortOrder"),
        STATUS("status"),
        STATUS_ID("statID"),
        STATUS_MSG("statMsg"),
        SYSTEM("system"),
        TRACEABILITY_DEFN("traceabilityDefn"),
        TYPE("type"),
        UNDEFINED("undefined"),
        UNREADABLE("unreadable"),
        USER("user"),
        USER_PREF_KIND("userPrefKind"),
        VALUE("value"),
        VIEW_GROUP_KIND("viewGroupKind"),
        VIEW_KIND("viewKind"),
        VIEW_LINK_KIND("viewLinkKind"),
        VIEW_LINK_SET_KIND("viewLinkSetKind"),
        VISIBILITY_LIST("visibilityList"),
        XML_TAG_NAME("xmlTagName"),
        FAILURE_REASON("failureReason");

        /**
         * Assigned once by the constructor, as in Element.
         */
        private String xmlTag;

        Attribute(String xmlTag) {
            this.xmlTag = xmlTag;
        }

        public String getXmlTag() {
            return xmlTag;
        }

        @Override
        public String toString() {
            return xmlTag;
        }

        /**
         * Unlike getElement, an unmatched tag gives null rather than a fallback constant. Example:
         * "statID" gives STATUS_ID, but "statusId" gives null, so callers must check the result
         * before using it.
         */
        public static Attribute getAttribute(String xmlTag) {
            if( xmlTag == null ) {
                return null;
            }
            for(Attribute e : values()) {
                if( xmlTag.equals(e.getXmlTag() )) {
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * Transaction names, resolved from their tags by getTransaction; unlike the other two enums it
     * implements no interface.
     */
    enum Transaction {
        /**
         * Attribute Definition
         */
        GET_ATTRIBUTE_DEFINITIONS("GetAttributeDefinitions"),
        CREATE_ATTRIBUTE_DEFININTIONS("CreateAttributeDefinitions"),
        MODIFY_ATTRIBUTE_DEFININTIONS("ModifyAttributeDefinitions"),
        HARD_DELETE_ATTRIBUTE_DEFINITIONS("HardDeleteAttributeDefinitions"),
        CREATE_IMPLICIT_ATTRIBUTE_DEFINITION("CreateImplicitAttributeDefinition"),
        MODIFY_IMPLICIT_ATTRIBUTE_DEFINITION("ModifyImplicitAttributeDefinition"),

        /**
         * Attribute Type
         */
        GET_ATTRIBUTE_TYPES("GetAttributeTypes"),
        CREATE_ATTRIBUTE_TYPES("CreateAttributeTypes"),
        MODIFY_ATTRIBUTE_TYPES("ModifyAttributeTypes"),
        HARD_DELETE_ATTRIBUTE_TYPES("HardDeleteAttributeTypes"),

        /**
         * Kind
         */
        GET_KINDS("GetKinds"),
        CREATE_KINDS("CreateKinds"),
        MODIFY_KINDS("ModifyKinds"),
        HARD_DELETE_KINDS("HardDeleteKinds"),
        CREATE_IMPLICIT_KIND("CreateImplicitKind"),
        MODIFY_IMPLICIT_KIND("ModifyImplicitKind"),

        /**
         * Node
         */
        GET_NODES("GetNodes"),
        CREATE_OBJECT("CreateObject"),
        MODIFY_NODE("ModifyNode"),
        SOFT_DELETE("SoftDelete"),
        UNDELETE_NODE("UndeleteNode"),
        UNDELETE_TREE("UndeleteTree"),
        MOVE_TREES("MoveTrees"),
        LOCK_NODES("LockNodes"),
        LOCK_TREES("LockTrees"),
        RELEASE_LOCKS("ReleaseLocks"),
        PING("Ping"),
        CLOSE_SESSION("CloseSession"),
        GET_DEPTH_LIMITED_TREE("GetDepthLimitedTree"),
        SET_TARGET_ROLE("SetTargetRole"),
        PURGE("Purge"),
        CREATE_CONTAINER("CreateContainer"),
        COMPOUND_COMMAND("CompoundCommand"),
        GET_SERVER_BASE_INFORMATION("GetServerBaseInformation"),
        GET_HOME_DATABASE_BASE_INFORMATION("GetHomeDatabaseBaseInformation"),
        GET_DATABASE_ROOT_NODES("GetDatabaseRootNodes"),
        GET_SERVER_ATTRIBUTE_TYPE_SET("GetServerAttributeTypeSet"),
        GET_SERVER_ATTRIBUTE_DEFINITION_SET("GetServerAttributeDefinitionSet"),
        GET_SERVER_KIND_SET("GetServerKindSet");
        /**
         * Set only by the constructor; each constant's tag is its name in upper camel case.
         */
        private String xmlTag;

        Transaction(String xmlTag) {
            this.xmlTag = xmlTag;
        }

        public String getXmlTag() {
            return xmlTag;
        }

        @Override
        public String toString() {
            return xmlTag;
        }

        /**
         * Same scan as getAttribute: null for a null or unmatched tag. Example: "Ping" gives PING,
         * while "PING" gives null because the match is case-sensitive.
         */
        public static Transaction getTransaction(String xmlTag) {
            if( xmlTag == null ) {
                return null;
            }
            for(Transaction e : values()) {
                if( xmlTag.equals(e.getXmlTag() )) {
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * These three values go together to describe a new enumeration: a display name, a description
     * and a base type. The base type "Text" is mixed case, so it does not equal VAL_TYPE_TEXT
     * ("TEXT") under String.equals.
     */
    String VAL_CC_DISPLAY_NAME_ENUM = "_Enumeration";
    String VAL_CC_DESCRIPTION_ENUM = "New Enumeration";
    String VAL_CC_BASE_TYPE_ENUM = "Text";
    /**
     * Status value for a successful command; any comparison against it is case-sensitive.
     */
    String VAL_STATUS_SUCCESS = "Success";

    /**
     * Fundamental type names in upper case; DATE-TIME uses a hyphen, not an underscore, so it
     * cannot be derived from the constant name.
     */
    String VAL_TYPE_TEXT = "TEXT";
    String VAL_TYPE_NUMBER = "NUMBER";
    String VAL_TYPE_DECIMAL = "DECIMAL";
    String VAL_TYPE_MONETARY = "MONETARY";
    String VAL_TYPE_YESNO = "YESNO";
    String VAL_TYPE_BOOLEAN = "BOOLEAN";
    String VAL_TYPE_ENUMERATION = "ENUMERATION";
    String VAL_TYPE_DATE_TIME = "DATE-TIME";
    /**
     * Lower-case "node", the same string as Attribute.NODE's tag, and unlike VAL_LOCK_TYPE_NODE's
     * "Node".
     */
    String VAL_TYPE_BULK_UNLOCK_NODE = "node";

    /**
     * Encoding markers: "none" for plain content and "base64" for the standard Base64 encoding.
     */
    String VAL_ENCODED_NONE = "none";
    String VAL_ENCODED_BASE64 = "base64";

    /**
     * Lower-case boolean strings, the same text that Boolean.toString produces and that
     * Boolean.parseBoolean accepts.
     */
    String VAL_FALSE = "false";
    String VAL_TRUE = "true";

    /**
     * Lock types in capitalised form; "Node" here is not equal to VAL_TYPE_BULK_UNLOCK_NODE's
     * "node" under String.equals.
     */
    String VAL_LOCK_TYPE_TREE = "Tree";
    String VAL_LOCK_TYPE_NODE = "Node";

    /**
     * Lower-case "system", the same string as Attribute.SYSTEM's tag, but here it is a category
     * value.
     */
    String VAL_LOCK_CATEGORY_SYSTEM = "system";

    /**
     * Plural "ExistingLocks", which differs from Element.EXISTING_LOCK's tag "ExistingLock" in its
     * final letter.
     */
    String VAL_NAME_EXISTING_LOCKS = "ExistingLocks";
}
