/*
 * Maps each symbolic key of the JSON protocol to the exact string written as a JSON key or value,
 * so writers can use constants instead of literals. Each constant gets one fixed token from its
 * constructor. Both getToken and toString return that token, so converting a constant to a string
 * gives the wire token rather than the constant's name. JSON keys are case-sensitive, so mixed
 * casing such as "Attributes", "BASELINE_SUMMARY" and "URL" is significant.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.festival.json.JSONVocabulary;

public enum DwaProtocolVocabulary implements JSONVocabulary {
	ALLOW_CREATION ("allowCreation"),
	ATTRIBUTE_GUID ("attributeGuid"),
	ATTRIBUTE_ID ("attributeId"),
	/**
	 * Capitalised unlike most tokens; lower-casing it would produce a different JSON key.
	 */
	ATTRIBUTES ("Attributes"),
	ATTRIBUTE ("attribute"),
	AUTHOR ("author"),
	AUXILIARY_COLUMN ("auxiliary"),
	BASELINE ("baseline"),
	BASELINE_NAME ("baselineName"),
	/**
	 * The token is the upper-case constant name itself, unlike the camel-case tokens around it.
	 */
	BASELINE_SUMMARY ("BASELINE_SUMMARY"),
	BASELINE_SUMMARY_TITLE ("baselineSummaryTitle"),
	COMMENT ("comment"),
	COMMENTS_ARRAY ("commentsArray"),
	COMMENTS_COUNT ("commentsCount"),
	COPIED_GUID ("copiedGuid"),
	COLUMNS ("columns"),
	COLUMN_NAME ("columnName"),
	COLUMN_WIDTH ("columnWidth"),	
	COUNT ("count"),
	CHILDREN ("children"),
	DATE_TIME ("dateTime"),
	DELETED ("deleted"),	
	DELETED_OBJECT_GUID ("deletedObjectGuid"),
	DESCENDANT_OBJECT_LIST ("descendantObjectList"),	
	DIRECTION ("direction"),
	DISCS ("discs"),
	DISCUSSION_ID ("discussionId"),	
	/**
	 * DOC_GUID and DOCUMENT_GUID write different keys, "docGuid" and "documentGuid", so they
	 * cannot stand in for each other.
	 */
	DOC_GUID ("docGuid"),
	DOCUMENT_GUID ("documentGuid"),
	DOCUMENT_ID ("documentId"),
	DOCUMENT_NAME ("documentName"),
	DOMAIN ("domain"),
	E ("E"),
	ECHO ("echo"),
	EDITABLE ("editable"),
	EDITABLE_VALUE ("editableValue"),
	EDITOR_TYPE ("editorType"),
	EDITOR_MENU_OPTION_TYPE ("editorMenuOptionType"),
	ENDPOINT_GUID ("endPointGuid"),
	ESTIMATED_VIEW_SIZE ("estimatedViewSize"),
	EXPLANATION ("explanation"),
	EXTERNAL_LINK_ID ("externalLinkId"),
	FAILURE_REASON ("failureReason"),
	FIRST ("first"),
	FIRST_IN_VIEW ("firstInView"),
	GUID ("guid"),
	H ("H"),
	HAS_UNSUPPORTED_VIEW_OPTIONS ("hasUnsupportedViewOptions"),
	HEADING_GUID ("headingGuid"),
	HELD ("held"),
	IS_URL ("isURL"),
	ITEMS ("items"),
	L ("L"),
	LABEL ("label"),
	LAST ("last"),
	LAST_IN_VIEW ("lastInView"),
	LAST_COMMENT_DATE ("lastCommentDate"),
	LOCK ("lock"),
	LOG_MSG ("logMsg"),
	MAIN_ATTRIBUTE ("mainAttribute"),
	MATCHED ("matched"),
	MAX ("max"),
	MESSAGE ("message"),
	MIN ("min"),
	MODULE_TYPE ("moduleType"),
	MSG_ARGS ("msgArgs"),
	MSG_KEY ("msgKey"),
	NAME ("name"),
	/**
	 * OBJ_GUID writes "objGuid" while OBJECT_GUID writes "objectGuid"; these are separate keys.
	 */
	OBJ_GUID ("objGuid"),
	OBJECT_GUID ("objectGuid"),
	OBJECT_ID ("objectId"),
	PACK ("pack"),
	PARENT ("parent"),
	/**
	 * Shares the token "parent" with PARENT, so output written with either constant carries the
	 * same key.
	 */
	PARENT_GUID ("parent"),
	PERMISSIONS ("permissions"),
	REFRESH_GUIDS ("refreshGuids"),
	REPOSITORY_URN ("repositoryUrn"),
	S ("S"),
	SELECTED ("selected"),
	SOURCE ("source"),
	SOURCE_VIEW_FRAGMENT ("sourceViewFragment"),
	STATUS ("status"),
	SUMMARY ("summary"),
	SUCCESS ("success"),
	TARGET ("target"),
	TARGET_VIEW_FRAGMENT ("targetViewFragment"),
	TYPE ("type"),
	URL ("URL"),
	URN ("URN"),
	USER_FULL_NAME ("userFullName"),
	USER ("user"),
	VALUE ("value"),
	VALUES ("values"),
	VIEW_GUID ("viewGuid"),
	VIEW_NAME ("viewName"),
	VIEW_IS_SORTED ("viewIsSorted"),
	VIEW_IS_FILTERED ("viewIsFiltered"),
	VIEW_SHOW_DELETIONS ("viewShowDeletions"),
	WRAPPED ("wrapped"),
	YEAR ("year"),
	MONTH ("month"),
	DAY ("day"),
	HOURS ("hours"),
	MINUTES ("minutes"),
	SECONDS ("seconds");

	/**
	 * Final and assigned once in the constructor, so each constant's token stays fixed for the
	 * life of the program.
	 */
	private final String token;
	
	/***************************************************************************************************************************
	 * Creates {@link DwaProtocolVocabulary} with specified <code>token</code>.
	 * @param token Given JSON token.
	 ***************************************************************************************************************************/
	private DwaProtocolVocabulary (String token) {
		this.token = token;
	}
	
	/***************************************************************************************************************************
	 * @return Returns the JSON-token that this {@link DwaProtocolVocabulary} represents.
	 ***************************************************************************************************************************/
	public String getToken () {
		return this.token;
	}
	
	/***************************************************************************************************************************
	 * Returns the JSON-token for this {@link DwaProtocolVocabulary}. 
	 ***************************************************************************************************************************/
	public String toString () {
		// Overrides Enum.toString, so String.valueOf or concatenation gives the token while name()
		// still gives the identifier; for example, PARENT_GUID prints "parent" but name() returns
		// "PARENT_GUID".
		return this.token;
	}
}
