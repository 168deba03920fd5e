package com.torlavex.festival.widget;

import com.torlavex.festival.globalisation.GlobalisationKey;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class WebConstants
{
    // HTTP headers
    public final static String ACCEPT_LANGUAGE = "accept-language";
    public final static String USER_AGENT = "User-Agent";

    // constants
    public final static String REAUTHENTICATE_URL = "/dwa/welcome/welcome.jsp?logout=1";
    /**
     * Pattern for date-time attribute values with no zone part, for example "2010-03-05T14:07:09".
     */
    public final static String RMSERVICES_ATTR_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Same instant as the previous pattern, but with slashes and a space, for example "2010/03/05
     * 14:07:09". The two are not interchangeable when parsing.
     */
    public final static String RMSERVICES_ICU_ATTR_DATETIME_FORMAT = "yyyy/MM/dd HH:mm:ss";
    public final static String RMSERVICES_ATTR_DATE_FORMAT = "yyyy-MM-dd";
    public static final String ATTACHMENT_SERVLET_PATH = "/doorsattachment";
    /**
     * The trailing Z writes a numeric offset with no colon, for example
     * "2010-03-05T14:07:09+0100".
     */
    public static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    public static final String EDIT_PLACEHOLDER_IMAGE_PATH = "/festival/resources/images/editimageplaceholder.gif";
    /* VM gen code sets permissions to '-' when the current user does not have permission during both create and list views*/
    public static final String DISC_DENIED_PERM	= "-";
    /* VM gen code sets permission to 'c' when the current user can only create commentL Ex. Reviewer */
    public static final String DISC_ALLOW_CREATE_COMMENT_PERM = "c";
    /* VM gen code sets permission to 'm' when the current user can create discussion, comment as well as resolve the discussion L Ex Modifier */
    public static final String DISC_ALLOW_CHANGE_STATUS_PERM = "m";
    /* Discussion open status message */
    public static final String DISCUSSION_OPEN = "open";
    /* Discussion closed status message */
    public static final String DISCUSSION_CLOSED = "closed";
    // Define the package names
    public static final String REVIEWER_PACKAGE = "Review";
    public static final String EDITOR_PACKAGE = "Edit";
    public static final String SUCCESS = "success";
    /**
     * The runtime-retained ModelItemKey marks this field as a key placed in the model, so
     * reflective checks can find it.
     */
    public static final @ModelItemKey
    String EXCEPTION = "EXCEPTION";

    public static enum ViewSupport {
	HTML, JSON;
	
	/**
	 * Matching ignores case, so "html", "HTML" and "Json" are all accepted. A null viewType throws
	 * NullPointerException rather than returning false.
	 */
	public static boolean isViewSupported(String viewType) {
	    for (ViewSupport viewSupport : ViewSupport.values()) {
		// Both sides use the default locale for lower-casing. Constant names added here should
		// stay plain ASCII so the comparison does not depend on that locale.
		if (viewSupport.name().toLowerCase().equals(viewType.toLowerCase())) {
		    return true;
		}
	    }
	    
	    return false;
	}
    }

    // mime types
    public static enum MimeType {
	/**
	 * getIdentifier() returns the MIME string, not name(). Use it when setting a content type.
	 */
	TEXT_PLAIN("text/plain"),
	TEXT_HTML("text/html");

	private final String identifier;

	private MimeType(String identifier) {
	    this.identifier = identifier;
	}
	
	public String getIdentifier() {
	    return identifier;
	}
    }

    // HTTP request parameter names
    public static enum HttpParameter {
	// Object ID type, use Festival one
	//
	// Please note that is it unfortunate naming by old version, objectId is in fact a PID.
	objectId, // TODO: update to objectPid after views update
	// Object GUID, the ID type is legacy "GUID", could contain same string id as objectId
	objectGuid, // TODO: rename to objectGuid after views update
	// Document GUID, the ID type is legacy "GUID", should contain same string id as dhrid
	documentGuid, // TODO: update to documentPid after views update
	// TODO The following seem unused and are nasty, when changing the previous guys - check out
	parentGuid,
	discussionGuid,
	baselineIndex,
	objectDataTimestamp,
	startGuid,
	targetGuid,
	viewGuid,
	guid; // TODO potentially unused, check out
    }

    public static enum HttpParameterValue {
	TRUE("true"), FALSE("false");

	private String strValue;

	HttpParameterValue( String strval ) {
	    this.strValue = strval;
	}

	/**
	 * This returns the lowercase literal ("true" or "false"), while name() still gives "TRUE" or
	 * "FALSE". Request values should be compared against toString().
	 */
	@Override
	public String toString() {
	    return strValue;
	}
    }

    /**
     * These constants serve as globalisation keys. PageErrorViewDefinition.GLOBALISATION_KEY
     * carries one of them to the view.
     */
    public enum DwaErrorMessage implements GlobalisationKey
    {
	MODULE_NOT_FOUND, OBJECT_NOT_FOUND, CONTAINER_NOT_FOUND, 
	CONTAINER_SOFT_DELETED, MODULE_SOFT_DELETED, OBJECT_SOFT_DELETED, 
	TARGET_OBJECT_SOFT_DELETED, OBJECT_NO_LONGER_READABLE, DOCUMENT_SOFT_DELETED, 
	MVC_ERROR, CONTROLLER_TYPE_ERROR, EDIT_DATA_ERROR;

	/**
	 * The key text is exactly the constant name, so renaming a constant changes the key that gets
	 * looked up.
	 */
	@Override
	public String toString() 
	{
	    return name();
	}
    }

    // Controller <-> view 
    // These annotations are used to enable data and interface checking between view/controller couple without the need
    // to subclass the base Spring framework classes. It acts as a API/contract adornments.
    @Target({ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    private @interface ModelItemKey { }

    //// Views definitions (i.e. interface between controllers and views)
    // Nodes tree view
    public interface NodesTreeViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(NodesTreeViewDefinition.class);

	// Model keys
	// List of tree nodes, in depth-first traversal order.
	static final @ModelItemKey
	String TREE_NODES = "TREE_NODES";
    }

    // Error view
    public interface ErrorViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(ErrorViewDefinition.class);

	// Model keys
	static final @ModelItemKey
	String REASON = "REASON";
    }
    // Empty view (no live models, used for redirects)
    public interface EmptyViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(EmptyViewDefinition.class);
    }

    // Attributes view
    public interface AttributesViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(AttributesViewDefinition.class);

	// Model keys
	// Baseline metadata
	static final @ModelItemKey
	String BASELINE_METADATA = "BASELINE_METADATA";

	// The attribute values are backed by the targeted object
	// The node GUID, as an un-decorated document GUID.
	static final @ModelItemKey
	String UNDECORATED_NODE_GUID = "DECORATED_NODE_GUID";
	// The node URL, in order to have the links generated in the view.
	static final @ModelItemKey
	String NODE_URL = "NODE_URL";
	// List of attribute values, in the order as defined by the type system
	static final @ModelItemKey
	String ATTRIBUTE_VALUE_LIST = "ATTRIBUTE_VALUE_LIST";

	// Global write status, set to true if module is modifiable, false otherwise
	static  final @ModelItemKey
	String	OVERALL_EDIT_FLAG	= "OVERALL_EDIT_FLAG";
    }

    // Link endpoints view
    public interface LinkEndpointsViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(LinkEndpointsViewDefinition.class);

	// Model keys
	static final @ModelItemKey
	String LOCALE = "LOCALE";

	// An Optional list of path nodes representing the closest node in the target relative to the service point
	// Will defined if the endpoint is internal and inside the space of the displayed document
	static final @ModelItemKey
	String INTERNAL_LINKS = "INTERNAL_LINKS";

	// An optional URI pointing to the endpoint resource
	// Will be defined if the endpoint is outside the document or in an external document
	static final @ModelItemKey
	String EXTERNAL_LINKS = "EXTERNAL_LINKS";
    }

    // View related models
    public interface PageViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(PageViewDefinition.class);

	// Model keys
	static final @ModelItemKey
	String BASELINE_INDEX = "BASELINE_INDEX";
	/**
	 * Like BASELINE_INDEX, this key only names a model entry. Its value type is set by the
	 * controller that fills it.
	 */
	static final @ModelItemKey
	String PRIMARY_INDEX = "PRIMARY_INDEX";
	//  An optional node instance.
	// If non-null, this value contains the node associated to the target module.
	// Possibly null if targeting a high level element like a module (i.e. no discussion dockable).
	static final @ModelItemKey
	String DOCUMENT_NODE = "DOCUMENT_NODE";
	//  The id of the associated page view definition
	static final @ModelItemKey
	String VIEW_RESULTS = "VIEW_RESULTS";
	//  The GUID of the current document displayed in the page.
	static final @ModelItemKey
	String DOCUMENT_GUID = "DOCUMENT_GUID";
	//  The URL, for the flag window to reload the page with a different view definition
	static final @ModelItemKey
	String RELOAD_VIEWS = "RELOAD_VIEWS";
	//  The standard view associated with the document
	static final @ModelItemKey
	String STANDARD_VIEW = "STANDARD_VIEW";
	//  The view definitions list
	static final @ModelItemKey
	String VIEW_DEFINITIONS = "VIEW_DEFINITIONS";
	//  The documentas per user package ID
	static final @ModelItemKey
	String USER_PACKAGE = "USER_PACKAGE";
	//  The documents's name
	static final @ModelItemKey
	String DOCUMENT_NAME = "DOCUMENT_NAME";
	//  The documents's URN address
	static final @ModelItemKey
	String DOCUMENT_URN = "DOCUMENT_URN";
    }

    /**
     * The keys below are filled by the hierarchy controller. LOCALE and CONVERSION_CONTEXT have
     * the same text as keys in other definitions, so a shared model would see them as one entry.
     */
    public interface GetHierarchyViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(GetHierarchyViewDefinition.class);
	// Model keys
	static final @ModelItemKey
	String LOCALE = "LOCALE";
	static final @ModelItemKey
	String CONVERSION_CONTEXT = "CONVERSION_CONTEXT";
	static final @ModelItemKey
	String VIEW_HEADINGS = "VIEW_HEADINGS";
	static final @ModelItemKey
	String VIEW_OUTLINE = "VIEW_OUTLINE";
	static final @ModelItemKey
	String MAX_REPORTED_LEVEL = "MAX_REPORTED_LEVEL";
    }

    /**
     * A catch-all view for (technical) errors that occur in the UI.<p>
     * Error relative to 404, 403, TM service faults, etc. will use anopther view.  
     */
    public interface PageErrorViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(PageErrorViewDefinition.class);

	// Model keys
	static final @ModelItemKey
	String UNCHECKED_EXCEPTION = "UNCHECKED_EXCEPTION";
	/**
	 * This key holds the identifier of the element that failed, alongside the exception.
	 */
	static final @ModelItemKey
	String TARGET_GUID = "TARGET_GUID";
	// GLOBALISATION_KEY is a globalisation key related to a supported and cared for error condition defined by DwaErrorMessage
	static final @ModelItemKey
	String GLOBALISATION_KEY = "GLOBALISATION_KEY";
    }

    public interface FindResultViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(FindResultViewDefinition.class);

	// Model keys
	static final @ModelItemKey
	String FIND_RESULT = "FIND_RESULT";
    }

    //  Comments view definitions

    public interface CommentsViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(CommentsViewDefinition.class);

	// Model keys
	static final @ModelItemKey
	String DISCUSSION_GUID = "DOCUMENT_GUID";
	/** Baseline metadata */
	static final @ModelItemKey
	String BASELINE_METADATA = "BASELINE_METADATA";
	/** The comments order is comments linked list */
	static final @ModelItemKey
	String COMMENTS_ORDER = "COMMENTS_ORDER";
	/** From injected order, allows having ordered comments */
	static final @ModelItemKey
	String COMMENTS_DATA = "COMMENTS_DATA";
    }

    /**
     * BASELINE_INDEX is a key; READABLE and CREATABLE are maps keyed by baseline index.
     * BEFORE_ONLY repeats the CREATABLE entry for the smallest index.
     */
    public interface DiscussionsViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(DiscussionsViewDefinition.class);

	// Model keys
	/** Baseline metadata */
	static final @ModelItemKey
	String BASELINE_METADATA = "BASELINE_METADATA";

	// The discussions are backed by the targeted object
	/** The baseline index.*/
	static final @ModelItemKey
	String BASELINE_INDEX = "BASELINE_INDEX";
	/** The list of discussions visible to the user.*/
	/** <BaselineIndex, Discussion[]> */
	static final @ModelItemKey
	String READABLE = "READABLE";
	/** The list of authorized discussions visible to the user.*/
	/** <BaselineIndex, Boolean> */
	static final @ModelItemKey
	String CREATABLE = "CREATABLE";
	/** Provides a quick access to the Creatable info of the smallest BaselineIndex.*/
	static final @ModelItemKey
	String BEFORE_ONLY = "BEFORE_ONLY";
	/** And a map to get all the data back*/
	/** <Discussion, BaselineIndex[]> */
	static final @ModelItemKey
	String DISCUSSIONS_DATA = "DISCUSSION_DATA";
	/** The object's GUID (i.e. screen's GUID)*/
	static final @ModelItemKey
	String OBJECT_GUID = "OBJECT_GUID";

    }

    public interface DiscussionsSuccessViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(DiscussionsSuccessViewDefinition.class);

	// Model keys
	static final @ModelItemKey
	String DISCUSSION_GUID = "DISCUSSION_GUID";
    }

    public interface DiscussionAddViewDefinition
    {
	static final String VIEW_NAME = makeViewName(DiscussionAddViewDefinition.class);

	static final @ModelItemKey
	String DISCUSSION_GUID = "DISCUSSION_GUID";
	static final @ModelItemKey
	String DOCUMENT_GUID = "DOCUMENT_GUID";
	static final @ModelItemKey
	String PERMISSIONS = "PERMISSIONS";
    }

    public interface ChangeDiscussionStatusViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(ChangeDiscussionStatusViewDefinition.class);

	// Model keys
	static final @ModelItemKey
	String DISCUSSION_GUID = "DISCUSSION_GUID";
	static final @ModelItemKey
	String STATUS = "STATUS";
    }

    // Discussions view
    public interface DiscussionsErrorViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(DiscussionsErrorViewDefinition.class);

	// Model keys
	static final @ModelItemKey
	String GUID = "DISCUSSION_GUID";
	/**
	 * This key's text is the same as the top-level WebConstants.EXCEPTION, so both name one model
	 * entry.
	 */
	static final @ModelItemKey
	String EXCEPTION = "EXCEPTION";
	static final @ModelItemKey
	String DWA_ERROR_MESSAGE = "DWA_ERROR_MESSAGE";
	/**
	 * Stacktrace replaced by this variable.
	 */
	static final @ModelItemKey
	String DWA_ERROR_DESCRIPTION = "DWA_ERROR_DESCRIPTION";
    }

    //
    // TODO legacy or bad (id,guid,address proliferation) code might be inside next declarations
    //
    //
    // Any source relative address
    public interface AddressViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(AddressViewDefinition.class);

	// Model keys
	// Archive GUID
	static final @ModelItemKey
	String GUID = "GUID";
	// URN of the archive
	static final @ModelItemKey
	String URN = "URN";
	// The resolved archive address
	static final @ModelItemKey
	String ADDRESS = "ADDRESS";
    }

    public interface DocumentAddressViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(DocumentAddressViewDefinition.class);

	// Model keys
	//  The resolved document address
	static final @ModelItemKey
	String DOCUMENT_ADDRESS = "DOCUMENT_ADDRESS";
    }

    public interface ObjectAddressViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(ObjectAddressViewDefinition.class);

	// Model keys
	//  The resolved object address
	static final @ModelItemKey
	String OBJECT_ADDRESS = "OBJECT_ADDRESS";
    }

    // Configuration view
    public interface ConfigurationViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(ConfigurationViewDefinition.class);

	// Model keys
	//  The enum class name identifying an deployment configuration type.
	static final @ModelItemKey
	String CONFIGURATION = "CONFIGURATION";

    }

    // ---Public interface constants---

    // Header view
    public interface ViewHeaderViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(ViewHeaderViewDefinition.class);

	// Model keys
	// the view definition data is a WeHumanReadableViewDefinition
	// TODO possible to replace the type with generic type
	static final @ModelItemKey
	String VIEW_DEFINITION = "VIEW_DEF";

	// The module name
	static final @ModelItemKey
	String MODULE_NAME = "MODULE_NAME";

	// True if the view def is rich, UI and ICs are disabled
	static final @ModelItemKey
	String HAS_UNSUPPORTED_VIEW_OPTIONS = "UNSUPPORTED_VIEW_OPTIONS";

	/*  The unchecked exception, it can be either:
	 * -UncheckedException, our structured runtime exception (set from controllers)
	 * -Exception, ex. NullPointerException, MarshallingFailureException - any other technical exception (set from the view)
	 */
	static final @ModelItemKey
	String UNCHECKED_EXCEPTION = "UncheckedException";
    }

    public interface GetRowHeadingGuidViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(GetRowHeadingGuidViewDefinition.class);

	// Model keys
	//  The Guid of the row
	static final @ModelItemKey
	String HEADING_GUID = "HEADING_GUID";
    }

    public interface ViewListViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(ViewListViewDefinition.class);

	// Model keys
	// The View name
	static final String STANDARD_VIEW_GUID_STR = "";
	static final @ModelItemKey
	String VIEW_DEFINITIONS_LIST = "VIEW_DEF_LIST";
    }

    // Set Package view
    public interface SetPackageViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(SetPackageViewDefinition.class);

	// Model keys
	static final @ModelItemKey
	String PACK = "PACK";
    }

    // Set Package view
    public interface SetPackageErrorViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(SetPackageErrorViewDefinition.class);

	// Model keys
	static final @ModelItemKey
	String PACK = "PACK";
	static final @ModelItemKey
	String REASON = "REASON";
    }

    // User Info view
    public interface UserInfoViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(UserInfoViewDefinition.class);

	// Model keys
	// TODO never used, but will hold session GUID
	static final @ModelItemKey
	String SESSION_CREDENTIALS = "SESSION_CREDENTIALS";
	// TODO never used, but will hold the package
	static final @ModelItemKey
	String PACK = "PACK";
    }

    // HTTP 404 view
    public interface HTTP404ViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(HTTP404ViewDefinition.class);
    }

    // Resource bundle data view
    public interface ResourceBundleViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(ResourceBundleViewDefinition.class);

	// Model keys
	static final @ModelItemKey
	String RESOURCE_BUNDLE_DATA = "RESOURCE_BUNDLE_DATA";
    }

    /**
     * Defines the view name for Edit for DXL Integer value edition.
     */
    public interface IntegerEditEditableValueViewDefinition extends EditableValueViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(IntegerEditEditableValueViewDefinition.class);
    }

    /**
     * Defines the view name for Edit for DXL Text value edition.
     */
    public interface TextEditEditableValueViewDefinition extends EditableValueViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(TextEditEditableValueViewDefinition.class);
    }

    /**
     * Defines the view name for Edit for DXL String value edition.
     */
    public interface StringEditEditableValueViewDefinition extends EditableValueViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(StringEditEditableValueViewDefinition.class);
    }

    /**
     * Defines the view name for Edit for DXL Real value edition.
     */
    public interface RealEditEditableValueViewDefinition extends EditableValueViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(RealEditEditableValueViewDefinition.class);
    }

    /**
     * Defines the view name for Edit for DXL Datetime value edition.
     */
    public interface DateTimeEditEditableValueViewDefinition extends EditableValueViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(DateTimeEditEditableValueViewDefinition.class);
    }

    /**
     * Defines the view name for Edit for DXL multi-value enum value edition.
     */
    public interface MultiValueEnumEditEditableValueViewDefinition extends EditableValueViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(MultiValueEnumEditEditableValueViewDefinition.class);
    }

    /**
     * Defines the view name for Edit for DXL single-value enum value edition.
     */
    public interface SingleValueEnumEditEditableValueViewDefinition extends EditableValueViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(SingleValueEnumEditEditableValueViewDefinition.class);
    }

    /**
     * Defines the view name for Edit for DXL Username value edition.
     */
    public interface UsernameEditEditableValueViewDefinition extends EditableValueViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(UsernameEditEditableValueViewDefinition.class);
    }

    /**
     * Defines EditableValue view API/contract
     */
    public interface EditableValueViewDefinition
    {
	// Model keys
	static final @ModelItemKey
	String LOCK_STATUS = "LOCK_STATUS";
	/**
	 * Every *EditEditableValueViewDefinition interface extends this one, so each inherits
	 * LOCK_STATUS and EDITABLE_VALUE and adds only its own VIEW_NAME.
	 */
	static final @ModelItemKey
	String EDITABLE_VALUE = "EDITABLE_VALUE";
    }

    /**
     * Defines the view name for Lock failure page.
     */
    public interface EditLockFailedViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(EditLockFailedViewDefinition.class);

	// Model keys
	static final @ModelItemKey
	String LOCK_STATUS = "LOCK_STATUS";
    }

    /**
     * Defines the view name for Lock failure page.
     */
    public interface EditLockStatusViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(EditLockStatusViewDefinition.class);

	// Model keys
	static final @ModelItemKey
	String LOCK_STATUS = "LOCK_STATUS";
    }

    /**
     * Defines the view name for Edit operation  failure page.
     */
    public interface EditOperationFailedViewDefinition extends EditLockStatusViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(EditOperationFailedViewDefinition.class);

	// Model keys
	static final @ModelItemKey
	String ERROR_MESSAGE = "ERROR_MESSAGE";
	/**
	 * This interface also inherits LOCK_STATUS from EditLockStatusViewDefinition. Its own
	 * VIEW_NAME hides the inherited one, so it resolves to "editOperationFailedView".
	 */
	static final @ModelItemKey
	String LOG_MESSAGE = "LOG_MESSAGE";
    }

    // Object editing views
    public interface CreateObjectViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(CreateObjectViewDefinition.class);

	// Model keys
	static final @ModelItemKey
	String NEW_OBJECT_GUID = "NEW_OBJECT_GUID";
	static final @ModelItemKey
	String VIEW_FRAGMENT = "VIEW_FRAGMENT";
    }

    public interface CopyObjectViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(CopyObjectViewDefinition.class);

	// Model keys
	static final @ModelItemKey
	String COPIED_OBJECT_GUID = "COPIED_OBJECT_GUID";
	static final @ModelItemKey
	String TARGET_VIEW_FRAGMENT = "TARGET_VIEW_FRAGMENT";
    }

    public interface MoveObjectViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(MoveObjectViewDefinition.class);

	// Model keys
	static final @ModelItemKey
	String MOVED_OBJECT_GUID = "MOVED_OBJECT_GUID";
	static final @ModelItemKey
	String SOURCE_VIEW_FRAGMENT = "SOURCE_VIEW_FRAGMENT";
	static final @ModelItemKey
	String TARGET_VIEW_FRAGMENT = "TARGET_VIEW_FRAGMENT";
    }

    public interface DeleteObjectViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(DeleteObjectViewDefinition.class);

	// Model keys
	static final @ModelItemKey
	String DELETED_OBJECT_GUID = "DELETED_OBJECT_GUID";
	static final @ModelItemKey
	String VIEW_FRAGMENT = "VIEW_FRAGMENT";
    }

    public interface LinkedObjectsViewDefinition
    {
	// View name
	static final String VIEW_NAME = makeViewName(LinkedObjectsViewDefinition.class);

	// Model keys
	static final @ModelItemKey
	String SOURCE_TARGET_PAIR = "SOURCE_TARGET_PAIR";
    }

    // Utility functions

    /**
     * Makes a view name from its view definition class name.
     */
    private static String makeViewName(Class<?> viewDefinitionClass) {

	// Make a string from the class name.
	String name = viewDefinitionClass.getSimpleName();
	// Strip the 'Definition' suffix if any
	if (name.endsWith(VIEW_DEFINITION_SUFFIX))
	    name = name.substring(0, name.length() - VIEW_DEFINITION_SUFFIX.length());
	// Make the first letter lower case.
	StringBuffer nameBuf = new StringBuffer(name);
	// Only the first character is lowered; the rest keeps its case. For example,
	// "NodesTreeViewDefinition" becomes "NodesTreeView" and then "nodesTreeView". A class named
	// exactly "Definition" leaves an empty name, and charAt(0) then throws
	// StringIndexOutOfBoundsException.
	nameBuf.replace(0, 1, Character.toString(Character.toLowerCase(nameBuf.charAt(0))));

	// The returned string must match the view name the view resolver expects. Renaming a
	// definition interface therefore renames its view.
	return nameBuf.toString();
    }
    /**
     * This is a compile-time constant, so the compiler inlines it into makeViewName. Its position
     * after the nested interfaces that call makeViewName during their initialisation is therefore
     * harmless.
     */
    private static final String VIEW_DEFINITION_SUFFIX = "Definition";

    public interface TableRequest{
	/**
	 * These keys carry no ModelItemKey annotation, so reflective checks that look for that
	 * annotation skip them.
	 */
	static final String CONVERSION_CONTEXT_KEY = "conversionContext";
	static final String TABLE_KEY = "table";
    }

}
