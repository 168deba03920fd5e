/*
 * Keeps the relationship-type table as one static string and maps each end id in that table to a
 * display label. Each entry pairs a source and a target object type with the two end ids of the
 * relation type that links them. getRemoteObjectDisplayValue accepts the same ids that appear as
 * sourceEndId and targetEndId here.
 */
package com.torlavex.caf.common.tds.er;

import java.util.HashMap;

public class IntegrationModel {
	/**
	 * The list has five entries. The first four come in mirrored pairs: Requirement/ChangeRequest
	 * and ModelElement/ChangeRequest, where the source and target ids swap. The last entry links
	 * ChangeRequest to itself with two different end ids. The field is static, so its value is
	 * shared by every caller in the class loader.
	 */
	private static String relationshipsModel = new String (
				"[{'sourceType':'Requirement','targetType':'ChangeRequest','relationtype':{'sourceEndId':'3392ba31-54e9-11dd-ae16-0800200c9a66','targetEndId':'3392ba30-54e9-11dd-ae16-0800200c9a66'}}," +
				"{'sourceType':'ChangeRequest','targetType':'Requirement','relationtype':{'sourceEndId':'3392ba30-54e9-11dd-ae16-0800200c9a66','targetEndId':'3392ba31-54e9-11dd-ae16-0800200c9a66'}}," +
				"{'sourceType':'ModelElement','targetType':'ChangeRequest','relationtype':{'sourceEndId':'3392ba33-54e9-11dd-ae16-0800200c9a66','targetEndId':'3392ba32-54e9-11dd-ae16-0800200c9a66'}}," +
				"{'sourceType':'ChangeRequest','targetType':'ModelElement','relationtype':{'sourceEndId':'3392ba32-54e9-11dd-ae16-0800200c9a66','targetEndId':'3392ba33-54e9-11dd-ae16-0800200c9a66'}}," +
				"{'sourceType':'ChangeRequest','targetType':'ChangeRequest','relationtype':{'sourceEndId':'3392ba3b-54e9-11dd-ae16-0800200c9a66','targetEndId':'3392ba37-54e9-11dd-ae16-0800200c9a66'}}]");

	public static String getRelationshipsModel() {
		return relationshipsModel;
	}

	/**
	 * This replaces the string that every later getRelationshipsModel call returns. The
	 * id-to-label map in getRemoteObjectDisplayValue is built separately and is not changed by it.
	 */
	public static void setRelationshipsModel(String relationshipsModel) {
		IntegrationModel.relationshipsModel = relationshipsModel;
	}
	
	/**
	 * The map is rebuilt on each call and returns null for any id not listed. Four ids share the
	 * label "Work Item", so "3392ba3b-…" and "3392ba30-…" both give "Work Item".
	 */
	public static String getRemoteObjectDisplayValue(String featureUid) {

		HashMap <String, String> featureUidMap = new HashMap<String, String>();
		featureUidMap.put("3392ba31-54e9-11dd-ae16-0800200c9a66", "Requirement");
		featureUidMap.put("3392ba33-54e9-11dd-ae16-0800200c9a66", "Model Diagram");
		featureUidMap.put("3392ba30-54e9-11dd-ae16-0800200c9a66", "Work Item");
		featureUidMap.put("3392ba32-54e9-11dd-ae16-0800200c9a66", "Work Item");
		featureUidMap.put("3392ba3b-54e9-11dd-ae16-0800200c9a66", "Work Item");
		featureUidMap.put("3392ba37-54e9-11dd-ae16-0800200c9a66", "Work Item");

		return featureUidMap.get(featureUid);
	}
}
