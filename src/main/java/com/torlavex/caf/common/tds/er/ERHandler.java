package com.torlavex.caf.common.tds.er;

import com.torlavex.caf.common.tds.TDSContext;
import com.torlavex.tds.common.TDSException;
import com.torlavex.tds.common.TDSExternalRelationshipException;
import com.torlavex.tds.engine.ldap.jndi.TDSManager;
import com.torlavex.tds.engine.ldap.jndi.TDSNamingEnumeration;
import com.torlavex.tds.engine.ldap.jndi.appregistry.FacilityType;
import com.torlavex.tds.engine.ldap.jndi.appregistry.TDSAppRegistryManager;
import com.torlavex.tds.engine.ldap.jndi.appregistry.TDSApplicationFacility;
import com.torlavex.tds.engine.ldap.jndi.appregistry.TDSApplicationServer;
import com.torlavex.tds.engine.ldap.jndi.externalrelationship.TDSExternalObject;
import com.torlavex.tds.engine.ldap.jndi.externalrelationship.TDSExternalRelationshipManager;
import com.torlavex.tds.engine.ldap.jndi.externalrelationship.TDSExternalRelationshipObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class contains functionality for creating/deleting/retrieving relationships from TDS server.
 * 
 * 
 */
public class ERHandler {
	/**
	 * One logger instance is kept per handler, and the handler itself is a single shared instance.
	 */
	Log logger = LogFactory.getLog(ERHandler.class);

	private static ERHandler instance;

	private ERHandler() {
	}

	/**
	 * Creates the instance lazily on first call and returns the same object on every later call.
	 */
	public static ERHandler getInstance() {
		if (instance == null) {
			instance = new ERHandler();
		}
		return instance;
	}

	/**
	 * This method creates external relationship in TDS server.
	 * 
	 * @param jsonPayload
	 *            input json object
	 * 
	 * 
	 * @return json object which contains relationship urn.
	 */
	public JSONObject createRelationship(JSONArray jsonPayload, TDSContext tdsContext) {

		logger.info("ERHandler:createRelationship() : Entry");
		JSONObject jsonResultPayload = new JSONObject();

		// Retrieve the object1 and object2 information
		JSONObject object1 = jsonPayload.getJSONObject(0);
		// The payload must hold at least two objects, because getJSONObject fails on a missing
		// index; elements after the second are ignored. Each object needs repID, objID, ctxt,
		// relEndID and desc, because getString fails on a missing key.
		JSONObject object2 = jsonPayload.getJSONObject(1);

		// Initialize Object1 information
		String object1URN = convertToURN(object1.getString(ERConstants.REPOSITORY_ID), object1.getString(ERConstants.OBJECT_ID));
		String object1Ctxt = object1.getString(ERConstants.RELATIONSHIP_CONTEXT);
		String object1RelEndID = object1.getString(ERConstants.RELATIONSHIP_END_ID);
		String object1Desc = object1.getString(ERConstants.DESCRIPTION);
		logger.info("ERHandler:createRelationship() : Object1 initialized. Object URN : " + object1URN);

		// Initialize Object2 information
		String object2URN = convertToURN(object2.getString(ERConstants.REPOSITORY_ID), object2.getString(ERConstants.OBJECT_ID));
		String object2Ctxt = object2.getString(ERConstants.RELATIONSHIP_CONTEXT);
		String object2RelEndID = object2.getString(ERConstants.RELATIONSHIP_END_ID);
		String object2Desc = object2.getString(ERConstants.DESCRIPTION);
		logger.info("ERHandler:createRelationship() : Object2 initialized. Object URN : " + object2URN);

		// Invoke TDS API
		TDSExternalRelationshipObject externalRelationshipObject = null;
		TDSExternalObject tdsExternalObject1 = null;
		TDSExternalObject tdsExternalObject2 = null;
		javax.naming.ldap.LdapContext ldapContext = null;

		TDSExternalRelationshipManager tdsExternalRelationshipManager = tdsContext.getTDSExternalRelationshipsMgr();
		ldapContext = tdsContext.getLdapcntx();

		try {

			// Both external objects must be created before the relationship, since
			// createExternalRelationship links those two returned objects.
			tdsExternalObject1 = tdsExternalRelationshipManager.createExternalObject(ldapContext, object1URN, object1Desc, object1Ctxt,
					object1RelEndID);

			tdsExternalObject2 = tdsExternalRelationshipManager.createExternalObject(ldapContext, object2URN, object2Desc, object2Ctxt,
					object2RelEndID);

			externalRelationshipObject = tdsExternalRelationshipManager.createExternalRelationship(ldapContext, tdsExternalObject1,
					tdsExternalObject2);
			logger.info("ERHandler:createRelationship() : TDS API invoked. Relationship URN : "
					+ externalRelationshipObject.getObjectURN());

		} catch (TDSExternalRelationshipException e) {
			jsonResultPayload.put(ERConstants.SUCCESS_FLAG, ERConstants.FALSE);
			jsonResultPayload.put(ERConstants.FAILURE_REASON, e.getMessage());
			logger.error("ERHandler:createRelationship(): TDS Exception. Error Message : " + e.getMessage());
			return jsonResultPayload;
		} catch (NamingException e) {
			jsonResultPayload.put(ERConstants.SUCCESS_FLAG, ERConstants.FALSE);
			jsonResultPayload.put(ERConstants.FAILURE_REASON, e.getMessage());
			logger.error("ERHandler:createRelationship() : TDS Exception. Error Message : " + e.getMessage());
			return jsonResultPayload;
		} finally {
			// The context is released on every path, including the early returns from the catch
			// blocks, because finally runs after them.
			tdsContext.releaseTDSContext(ldapContext);
		}

		// Build the result payload
		jsonResultPayload.put(ERConstants.SUCCESS_FLAG, ERConstants.TRUE);
		jsonResultPayload.put(ERConstants.FAILURE_REASON, ERConstants.BLANK_STRING);
		// This is reached only when the whole try block completed, so externalRelationshipObject
		// has been assigned by then.
		jsonResultPayload.put(ERConstants.RELATIONSHIP_URN, externalRelationshipObject.getObjectURN());

		logger.info("ERHandler:createRelationship(): Exit");
		return jsonResultPayload;
	}

	/**
	 * This method deletes external relationship in TDS server.
	 * 
	 * @param jsonPayload
	 *            object which contains relationship URN which needs to be deleted.
	 * @param tdsContext
	 *            Context containing all TDS objects and method to release them
	 * 
	 * @return json object contains the status of delete operation.
	 */
	public JSONObject deleteRelationship(JSONObject jsonPayload, TDSContext tdsContext) {

		logger.info("ERHandler:deleteRelationship() : Entry");

		String relURN = jsonPayload.getString(ERConstants.RELATIONSHIP_URN);

		// Create Response JSON
		JSONObject resultJsonPayload = new JSONObject();

		TDSExternalRelationshipManager tdsExternalRelationshipManager = tdsContext.getTDSExternalRelationshipsMgr();
		javax.naming.ldap.LdapContext tdsLDAPContext = tdsContext.getLdapcntx();

		try {
			// Invoke TDS API
			tdsExternalRelationshipManager.removeExternalRelationship(tdsLDAPContext, relURN, false);
			logger.info("ERHandler:deleteRelationship():TDS API invoked");
		} catch (TDSExternalRelationshipException e) {
			resultJsonPayload.put(ERConstants.SUCCESS_FLAG, ERConstants.FALSE);
			resultJsonPayload.put(ERConstants.FAILURE_REASON, e.getMessage());
			logger.error("ERHandler:deleteRelationship():TDS Exception. Error Message : " + e.getMessage());

			return resultJsonPayload;
		} catch (NamingException e) {
			resultJsonPayload.put(ERConstants.SUCCESS_FLAG, ERConstants.FALSE);
			resultJsonPayload.put(ERConstants.FAILURE_REASON, e.getMessage());
			logger.error("ERHandler:deleteRelationship():TDS Exception. Error Message : " + e.getMessage());

			return resultJsonPayload;
		} finally {
			tdsContext.releaseTDSContext(tdsLDAPContext);
		}

		resultJsonPayload.put(ERConstants.SUCCESS_FLAG, ERConstants.TRUE);
		resultJsonPayload.put(ERConstants.FAILURE_REASON, ERConstants.BLANK_STRING);

		logger.info("ERHandler:deleteRelationships(): Exit");

		return resultJsonPayload;
	}

	/**
	 * This method retrieves external relationships for passed array of object IDs from TDS server.
	 * 
	 * @param jsonPayload
	 *            contains the list of object URNs for which relationships is retrieved from TDS server.
	 * @param tdsContext
	 *            Context containing all TDS objects and method to release them
	 * 
	 * @return json object contain information about each relationship of each object.
	 */
	public JSONObject getBatchRelationships(JSONArray jsonPayload, TDSContext tdsContext) {

		logger.info("ERHandler:getBatchRelationships() : Entry");

		JSONObject resultJsonPayload = new JSONObject();
		Vector<String> objectURNs = new Vector<String>();

		for (int index = 0; index < jsonPayload.size(); index++) {
			// Each element is read as a string URN in the form urn:torlavex:<repID>:<objID>.
			// Duplicates are kept, and an empty array is still passed to search.
			objectURNs.add(jsonPayload.getString(index));
		}

		Vector<TDSExternalRelationshipObject> externalRelationshipObjects = null;

		TDSExternalRelationshipManager tdsExternalRelationshipManager = tdsContext.getTDSExternalRelationshipsMgr();
		javax.naming.ldap.LdapContext tdsLDAPContext = tdsContext.getLdapcntx();

		try {
			// Retrieve relationships for the object Ids
			externalRelationshipObjects = tdsExternalRelationshipManager.search(tdsLDAPContext, objectURNs);

			Iterator<TDSExternalRelationshipObject> itRelationships = externalRelationshipObjects.iterator();

			TDSExternalRelationshipObject tdsExternalRelationshipObject = null;
			TDSExternalObject tdsObject1 = null;
			TDSExternalObject tdsObject2 = null;

			// HashMap that will have key as object URN. Value of key is the list of relationships of the object
			HashMap<String, ArrayList<ERBean>> objIDMap = new HashMap<String, ArrayList<ERBean>>();

			while (itRelationships.hasNext()) {
				tdsExternalRelationshipObject = itRelationships.next();

				// Retrieve the objects participating in relationship
				tdsObject1 = (TDSExternalObject) tdsExternalRelationshipObject.getRelationshipExternalObjects().get(0);
				tdsObject2 = (TDSExternalObject) tdsExternalRelationshipObject.getRelationshipExternalObjects().get(1);

				/* Process the relationships of Object1 if user has requested object1's relationships */
				if (objectURNs.contains(tdsObject1.getObjectURN())) {
					buildRelMap(tdsExternalRelationshipObject, tdsObject1, tdsObject2, objIDMap);
				}

				/* Process the relationships of Object2 if user has requested object2's relationships */
				if (objectURNs.contains(tdsObject2.getObjectURN())) {
					buildRelMap(tdsExternalRelationshipObject, tdsObject2, tdsObject1, objIDMap);
				}
			}

			Set<String> relObjectKeys = objIDMap.keySet();
			Iterator<String> objectItr = relObjectKeys.iterator();

			JSONArray relMapArray = new JSONArray();

			while (objectItr.hasNext()) {

				// Retrieve relationship details for each object
				String objectId = objectItr.next();
				ArrayList<ERBean> arrayOfRel = objIDMap.get(objectId);

				// Retrieve the relationship details for a context
				Iterator<ERBean> relArrayItr = arrayOfRel.iterator();

				JSONObject relObject = new JSONObject();
				JSONArray relArray = new JSONArray();
				
				// The response carries only the text after the last colon, so
				// "urn:torlavex:R1:42" is reported as objID "42". Objects with no matching
				// relationship get no entry at all.
				relObject.put(ERConstants.OBJECT_ID, objectId.substring(objectId.lastIndexOf(":") + 1));

				while (relArrayItr.hasNext()) {
					// Retrieve information about each relationship for a context
					ERBean relInfoBean = relArrayItr.next();
					// Each bean is serialized at this point, so the entry's keys come from
					// ERBean's getters.
					relArray.add(JSONSerializer.toJSON(relInfoBean));
				}

				relObject.put(ERConstants.RELATIONSHIPS_INFO, relArray);

				relMapArray.add(relObject);
			}

			resultJsonPayload.put(ERConstants.SUCCESS_FLAG, ERConstants.TRUE);
			resultJsonPayload.put(ERConstants.FAILURE_REASON, ERConstants.BLANK_STRING);
			resultJsonPayload.put(ERConstants.RESPONSE, relMapArray);

			logger.info("ERHandler:getBatchRelationships() : Result payload built.");

		} catch (TDSExternalRelationshipException e) {
			resultJsonPayload.put(ERConstants.SUCCESS_FLAG, ERConstants.FALSE);
			resultJsonPayload.put(ERConstants.FAILURE_REASON, e.getMessage());
			// On failure, response is set explicitly so that the key still appears in the result.
			resultJsonPayload.put(ERConstants.RESPONSE, null);

			logger.error("ERHandler:getBatchRelationships() : TDS Exception : " + e.getMessage());
		} catch (NamingException e) {
			resultJsonPayload.put(ERConstants.SUCCESS_FLAG, ERConstants.FALSE);
			resultJsonPayload.put(ERConstants.FAILURE_REASON, e.getMessage());
			resultJsonPayload.put(ERConstants.RESPONSE, null);

			logger.error("ERHandler:getBatchRelationships() : TDS Exception : " + e.getMessage());
		} finally {
			tdsContext.releaseTDSContext(tdsLDAPContext);
		}

		logger.info("ERHandler:getBatchRelationships(): Exit");

		return resultJsonPayload;
	}

	/**
	 * This method retrieves external relationships for an object or relationships defined by relationship context.
	 * 
	 * @param jsonPayload
	 *            contains relationship context or object URN for which relationships is retrieved from TDS server.
	 * @param tdsContext
	 *            Context containing all TDS objects and method to release them
	 * 
	 * @return json object contain information about each relationship for a relationship context or an object.
	 */
	public JSONObject getRelationships(JSONObject jsonPayload, TDSContext tdsContext) {

		logger.info("ERHandler:getRelationships() : Entry");

		String repID = jsonPayload.getString(ERConstants.REPOSITORY_ID);
		String searchKey = jsonPayload.getString(ERConstants.SEARCH_KEY);
		// isContext must be present and boolean-like, because getBoolean fails on a missing or
		// non-boolean value.
		boolean isContextSearch = jsonPayload.getBoolean(ERConstants.IS_CONTEXT);

		JSONObject resultJsonPayload = new JSONObject();

		javax.naming.ldap.LdapContext ldapContext = null;

		TDSExternalRelationshipManager tdsExternalRelationshipManager = tdsContext.getTDSExternalRelationshipsMgr();
		ldapContext = tdsContext.getLdapcntx();

		try {
			/* Start: Check if relationships to be retrieved based on Context */
			if (isContextSearch) {

				logger.info("ERHandler:getRelationships() : Type of search : Context-Based");

				// Search for relationships based on repository ID and relationship context
				Vector<TDSExternalRelationshipObject> allRelationships = tdsExternalRelationshipManager.search(ldapContext, repID, searchKey);

				Iterator<TDSExternalRelationshipObject> itAllRelationships = allRelationships.iterator();

				TDSExternalRelationshipObject tdsExternalRelationshipObject = null;
				TDSExternalObject tdsObject1 = null;
				TDSExternalObject tdsObject2 = null;

				HashMap<String, ArrayList<ERBean>> objIDMap = new HashMap<String, ArrayList<ERBean>>();

				// Populate the relationships in a map using object URN as the key and ArrayList as value of key
				while (itAllRelationships.hasNext()) {

					// Retrieve relationo object from search result
					tdsExternalRelationshipObject = itAllRelationships.next();

					// Retrieve all objects which are participating in the relationship
					tdsObject1 = (TDSExternalObject) tdsExternalRelationshipObject.getRelationshipExternalObjects().get(0);
					tdsObject2 = (TDSExternalObject) tdsExternalRelationshipObject.getRelationshipExternalObjects().get(1);

					/* Start: Processing retrieved searched relationships for Context */

					/*
					 * Existing search retrieves relationship that may be in-between two objects of two different contexts. Need to eliminate those
					 * relationship not belonging to the context requested by user.
					 */
					if (tdsObject1.getAttributeIdVal("tdsExternalObjectContext").equalsIgnoreCase(searchKey)) {
						// The context match ignores case. An end whose context differs from
						// searchKey is never used as a map key, but it still appears as the remote
						// side of the other end.
						buildRelMap(tdsExternalRelationshipObject, tdsObject1, tdsObject2, objIDMap);
					}
					if (tdsObject2.getAttributeIdVal("tdsExternalObjectContext").equalsIgnoreCase(searchKey)) {
						buildRelMap(tdsExternalRelationshipObject, tdsObject2, tdsObject1, objIDMap);
					}
					/* End: Processing retrieved searched relationships */
				}

				logger.info("ERHandler:getRelationships() : Context-based search. Map of objects with relationships built. Size of map is : "
						+ objIDMap.size());

				// Process the map object and create JSON out of it
				Set<String> relObjectKeys = objIDMap.keySet();
				Iterator<String> objectItr = relObjectKeys.iterator();

				JSONArray relMapArray = new JSONArray();

				while (objectItr.hasNext()) {

					// Retrieve relationship details for each object
					String objectId = objectItr.next();
					ArrayList<ERBean> arrayOfRel = objIDMap.get(objectId);

					// Retrieve the relationship details for a context
					Iterator<ERBean> relArrayItr = arrayOfRel.iterator();

					JSONObject relObject = new JSONObject();
					JSONArray relArray = new JSONArray();
					
					relObject.put(ERConstants.OBJECT_ID, objectId.substring(objectId.lastIndexOf(":") + 1));

					while (relArrayItr.hasNext()) {
						// Retrieve information about each relationship for a context
						ERBean relInfoBean = relArrayItr.next();
						relArray.add(JSONSerializer.toJSON(relInfoBean));
					}

					relObject.put(ERConstants.RELATIONSHIPS_INFO, relArray);

					relMapArray.add(relObject);
				}

				resultJsonPayload.put(ERConstants.SUCCESS_FLAG, ERConstants.TRUE);
				resultJsonPayload.put(ERConstants.FAILURE_REASON, ERConstants.BLANK_STRING);
				resultJsonPayload.put(ERConstants.RESPONSE, relMapArray);

				logger.info("ERHandler:getRelationships() : Context-based Search : Result payload built.");

			} else {
				// Searhing for relationships based on object id of an object

				logger.info("ERHandler:getRelationships() : Type of search : ObjectID-Based");

				Vector<String> object = new Vector<String>();
				// Build object id in the format urn:torlavex:[repository id]:[local object id]
				String objectId = convertToURN(repID, searchKey);
				object.add(objectId);

				// Retrieve relationship details
				Vector<TDSExternalRelationshipObject> allRelationships = tdsExternalRelationshipManager.search(ldapContext, object);
				Iterator<TDSExternalRelationshipObject> itAllRelationships = allRelationships.iterator();

				TDSExternalRelationshipObject externalRelationshipObject = null;
				TDSExternalObject sourceExternalObject = null;
				TDSExternalObject relatedExternalObject = null;

				TDSExternalObject nonSearchedObject = null;

				// A single bean is reused for every relationship. It is serialized at the end of
				// each pass, so every field must be set on each pass or the previous
				// relationship's value carries over into the next entry.
				ERBean relInfoBean = new ERBean();
				JSONArray jsonRelArray = new JSONArray();

				while (itAllRelationships.hasNext()) {

					// Process each relationship
					externalRelationshipObject = itAllRelationships.next();
					sourceExternalObject = (TDSExternalObject) externalRelationshipObject.getRelationshipExternalObjects().get(0);
					relatedExternalObject = (TDSExternalObject) externalRelationshipObject.getRelationshipExternalObjects().get(1);

					// The match trims and ignores case. When the searched URN is not the first
					// end, the first end is treated as the remote object.
					if (objectId.trim().equalsIgnoreCase(sourceExternalObject.getObjectURN().trim())) {
						nonSearchedObject = relatedExternalObject;
					} else {
						nonSearchedObject = sourceExternalObject;
					}

					// Relationship type
					relInfoBean.setRelType(externalRelationshipObject.getExternalRelationshipEndId(nonSearchedObject.getObjectURN()));
					relInfoBean.setRemObjType(IntegrationModel.getRemoteObjectDisplayValue(externalRelationshipObject.getExternalRelationshipEndId(nonSearchedObject.getObjectURN())));
					
					// Relationship URN
					relInfoBean.setRelURN(externalRelationshipObject.getObjectURN());

					// Remote Object Description
					relInfoBean.setRemObjDesc(nonSearchedObject.getAttributeIdVal("tdsExternalObjectDescription"));

					// Remote Object ID
					int objectDelimiterIndex = nonSearchedObject.getObjectURN().lastIndexOf(":");
					relInfoBean.setRemObjID(nonSearchedObject.getObjectURN().substring(objectDelimiterIndex + 1));

					// Token index 2 is the repository ID: "urn:torlavex:R1:42" splits into urn,
					// torlavex, R1, 42. StringTokenizer skips empty tokens, so a colon inside the
					// repository ID shifts which token is taken.
					StringTokenizer strTokenizer = new StringTokenizer(nonSearchedObject.getObjectURN(), ":");
					int indexVal = 0;
					while (strTokenizer.hasMoreTokens()) {
						String token = strTokenizer.nextToken();

						if (indexVal == 2) {
							// Remote Repository ID
							relInfoBean.setRemRepID(token);
						}
						indexVal++;
					}

					// Soft deleted flag
					relInfoBean.setIsSoftDeleted(externalRelationshipObject.isMarkedForDelete());

					jsonRelArray.add(JSONSerializer.toJSON(relInfoBean));
				}

				logger.info("ERHandler:getRelationships() : ObjectID-based search : JSON conversion or relationship objects done");

				JSONObject relationShipPayLoad = new JSONObject();

				// Echoes searchKey as given rather than the URN. The response always holds exactly
				// one entry, even when no relationships are found.
				relationShipPayLoad.put(ERConstants.OBJECT_ID, searchKey);
				relationShipPayLoad.put(ERConstants.RELATIONSHIPS_INFO, jsonRelArray);

				JSONArray resultArray = new JSONArray();
				resultArray.add(relationShipPayLoad);

				resultJsonPayload.put(ERConstants.SUCCESS_FLAG, ERConstants.TRUE);
				resultJsonPayload.put(ERConstants.FAILURE_REASON, ERConstants.BLANK_STRING);
				resultJsonPayload.put(ERConstants.RESPONSE, resultArray);
			}

		} catch (TDSExternalRelationshipException e) {
			resultJsonPayload.put(ERConstants.SUCCESS_FLAG, ERConstants.FALSE);
			resultJsonPayload.put(ERConstants.FAILURE_REASON, e.getMessage());
			resultJsonPayload.put(ERConstants.RESPONSE, null);

			logger.error("ERHandler:getRelationships() : TDS Exception : " + e.getMessage());
		} catch (NamingException e) {
			resultJsonPayload.put(ERConstants.SUCCESS_FLAG, ERConstants.FALSE);
			resultJsonPayload.put(ERConstants.FAILURE_REASON, e.getMessage());
			resultJsonPayload.put(ERConstants.RESPONSE, null);

			logger.error("ERHandler:getRelationships() : TDS Exception : " + e.getMessage());
		} finally {
			tdsContext.releaseTDSContext(ldapContext);
		}

		logger.info("ERHandler:getRelationships() : Exit");

		return resultJsonPayload;
	}

	/**
	 * This method returns Tool ID of the repository.
	 * 
	 * @param jsonPayload
	 *            contains Repository ID for which Tool ID is required
	 * @param tdsContext
	 *            Context containing all TDS objects and method to release them
	 * 
	 * @return json object contains Tool ID of the repository.
	 */
	public JSONObject getToolID(JSONObject jsonPayload, TDSContext tdsContext) {

		logger.info("ERHandler:getToolID() : Entry");
		JSONObject toolIDJSON = new JSONObject();

		String repoID = jsonPayload.getString(ERConstants.REPOSITORY_ID);
		String toolId = null;

		javax.naming.ldap.LdapContext ldapContext = null;

		// TDS Manager
		TDSManager tdsManager = tdsContext.getTdsMgr();
		ldapContext = tdsContext.getLdapcntx();

		try {
			// Search for application servers with the given repository ID
			TDSNamingEnumeration remoteToolEnumeration = tdsManager.tdssearch(ldapContext, "tdsFullyQualifiedObjectId"
					+ "=" + escapeFilterValue(repoID), null, (short) 5);

			// When several servers match, the last one's tool ID wins. With no match, toolId stays
			// null and the result still reports success.
			while (remoteToolEnumeration.hasMore()) {
				TDSApplicationServer tdsAppServer = (TDSApplicationServer) remoteToolEnumeration.next();
				toolId = tdsAppServer.getAttributeIdVal("tdsTLSToolOID");
				logger.info("ERHandler:getToolID() : ToolID : " + toolId);

			}
		} catch (NamingException e) {

			toolIDJSON.put(ERConstants.SUCCESS_FLAG, ERConstants.FALSE);
			toolIDJSON.put(ERConstants.FAILURE_REASON, e.getMessage());
			toolIDJSON.put(ERConstants.REPOSITORY_ID, null);
			logger.error("ERHandler:getToolID() : TDS Exception : " + e.getMessage());

			return toolIDJSON;
		} finally {
			tdsContext.releaseTDSContext(ldapContext);
		}

		toolIDJSON.put(ERConstants.SUCCESS_FLAG, ERConstants.TRUE);
		toolIDJSON.put(ERConstants.FAILURE_REASON, ERConstants.BLANK_STRING);
		toolIDJSON.put(ERConstants.TOOL_ID, toolId);

		logger.info("ERHandler:getToolID() : Exit");
		return toolIDJSON;
	}

	/**
	 * This method returns Facility URL for a repository.
	 * 
	 * @param jsonPayload
	 *            contains Repository ID and Object ID for which Facility is required
	 * @param tdsContext
	 *            Context containing all TDS objects and method to release them
	 * 
	 * @return JSON object contains facility URL of the repository for an object
	 */
	public JSONObject generateFacilityURL(JSONObject jsonPayload, TDSContext tdsContext) {

		logger.info("ERHandler:generateFacilityURL() : Entry");

		String repoID = jsonPayload.getString(ERConstants.REPOSITORY_ID);
		String object = jsonPayload.getString(ERConstants.OBJECT_ID);

		String facilityURL = null;

		// TDS Manager
		TDSManager tdsManager = tdsContext.getTdsMgr();
		TDSAppRegistryManager appRegistryMgr = tdsManager.getAppRegistryManager();

		// JNDI Connection
		javax.naming.ldap.LdapContext ldapContext = tdsContext.getLdapcntx();

		try {

			// Search for application facilities with the given repository ID
			TDSNamingEnumeration appFacilityEnumeration = tdsManager.tdssearch(ldapContext, "tdsFullyQualifiedObjectId" + "=" + escapeFilterValue(repoID),
					null, (short) 6);

			// A rich client facility is preferred over a web client facility
			while (appFacilityEnumeration.hasMore()) {
				TDSApplicationFacility tdsAppFacility = (TDSApplicationFacility) appFacilityEnumeration.next();
				// The URN is the same on every pass; it is built from the request's repID and
				// objID.
				String objectURN = convertToURN(repoID, object);

				if (tdsAppFacility.getAttributeIdVal("tdsApplicationServerFacilityType").equals(FacilityType.FACILITY_RICH_CLIENT.toString())) {
					Vector toolURL = null;
					toolURL = appRegistryMgr.generateApplicationFacilityURLs(ldapContext, tdsAppFacility, objectURN);
					facilityURL = (String) toolURL.firstElement();
					// A rich client facility ends the search immediately. A web client facility
					// only records its URL and the loop continues, so a later rich client still
					// replaces it, and a later web client overwrites an earlier one.
					break;
				} else if (tdsAppFacility.getAttributeIdVal("tdsApplicationServerFacilityType").equals(FacilityType.FACILITY_WEB_CLIENT.toString())) {
					Vector toolURL = null;
					toolURL = appRegistryMgr.generateApplicationFacilityURLs(ldapContext, tdsAppFacility, objectURN);
					facilityURL = (String) toolURL.firstElement();
				}

			}

			if (facilityURL == null) {
				// Failures from this method use the getFailureJSON shape, where failureReason is
				// an object rather than a string.
				return getFailureJSON("facilityURL doesnot exist", "");
			}

		} catch (NamingException e) {
			logger.error("ERHandler:generateFacilityURL() : TDS Exception : " + e.getMessage());
			return getFailureJSON(e.getMessage(), e.getMessage());
		} catch (TDSException e) {
			logger.error("ERHandler:generateFacilityURL() : TDS Exception : " + e.getMessage());
			return getFailureJSON(e.getMessage(), e.getMessage());
		} finally {
			tdsContext.releaseTDSContext(ldapContext);
		}

		JSONObject resultJson = new JSONObject();

		// Stores the boolean true here, unlike the string "true" used by the relationship methods.
		resultJson.put(ERConstants.SUCCESS_FLAG, true);
		resultJson.put(ERConstants.FAILURE_REASON, ERConstants.BLANK_STRING);
		resultJson.put(ERConstants.FACILITY_URL, facilityURL);

		logger.info("ERHandler:generateFacilityURL() : Exit");

		return resultJson;
	}

	/**
	 * This method returns information for external relationship which integrated system maintained.
	 * 
	 * @return JSON object contains all the relationships information.
	 */
	public JSONObject getIntegrationModel() {

		JSONObject integrationModel = new JSONObject();

		integrationModel.put(ERConstants.SUCCESS_FLAG, true);
		integrationModel.put(ERConstants.FAILURE_REASON, ERConstants.BLANK_STRING);
		// The model returned comes from IntegrationModel; no TDS context is needed or released
		// here.
		integrationModel.put(ERConstants.RELATIONSHIPS_MODEL, IntegrationModel.getRelationshipsModel());

		return integrationModel;
	}

	/**
	 * This method takes parsed relationship data and extract relationship info and append it to arraylist.
	 * 
	 * @param tdsExternalRelationshipObject
	 *            represents the one relationship between 2 nodes retrieved from TDS server.
	 * @param searchedObject
	 *            represents the object whose relationships are being retrieved
	 * @param relatedObject
	 *            represents the object is participating in relationship with searchedObject.
	 * @param objIDMapArrayList
	 *            represents the HashMap which contains relationship data of each object for a context.
	 * 
	 * @return void
	 */
	private void buildRelMap(TDSExternalRelationshipObject tdsExternalRelationshipObject, TDSExternalObject searchedObject,
			TDSExternalObject relatedObject, HashMap<String, ArrayList<ERBean>> objIDMapArrayList) throws TDSExternalRelationshipException,
			NamingException {

		logger.info("ERHandler:buildRelMap() : Entry");

		ERBean relInfoBean = new ERBean();
		// The end ID belonging to the related object is used as the relationship type, so the type
		// describes the remote side.
		relInfoBean.setRelType(tdsExternalRelationshipObject.getExternalRelationshipEndId(relatedObject.getObjectURN()));
		relInfoBean.setRemObjType(IntegrationModel.getRemoteObjectDisplayValue(tdsExternalRelationshipObject.getExternalRelationshipEndId(relatedObject.getObjectURN())));
		relInfoBean.setRemObjDesc(relatedObject.getAttributeIdVal("tdsExternalObjectDescription"));

		relInfoBean.setRelURN(tdsExternalRelationshipObject.getObjectURN());
		int objectDelimiterIndex = relatedObject.getObjectURN().lastIndexOf(":");
		relInfoBean.setRemObjID(relatedObject.getObjectURN().substring(objectDelimiterIndex + 1));

		StringTokenizer strTokenizer = new StringTokenizer(relatedObject.getObjectURN(), ":");
		int indexVal = 0;
		while (strTokenizer.hasMoreTokens()) {
			String token = strTokenizer.nextToken();

			if (indexVal == 2) {
				// Remote Repository ID
				relInfoBean.setRemRepID(token);
			}
			indexVal++;
		}

		relInfoBean.setIsSoftDeleted(tdsExternalRelationshipObject.isMarkedForDelete());

		logger.info("ERHandler:buildRelMap() : ERBean built");

		ArrayList<ERBean> arrListERBean = null;

		// Starts a new list the first time an object URN is seen. Otherwise it appends to the
		// existing list, and the put stores the same list again.
		if (!objIDMapArrayList.containsKey(searchedObject.getObjectURN())) {
			arrListERBean = new ArrayList<ERBean>();
		} else {
			arrListERBean = objIDMapArrayList.get(searchedObject.getObjectURN());
		}

		arrListERBean.add(relInfoBean);

		// Keys are the full object URNs; callers strip them to the local object ID when building
		// the response.
		objIDMapArrayList.put(searchedObject.getObjectURN(), arrListERBean);

		logger.info("ERHandler:buildRelMap() : Exit");

	}

	/**
	 * Escapes a value for use in an LDAP search filter as described in RFC 4515.
	 */
	private static String escapeFilterValue(String value) {
		// Returns null for null input; concatenating that result into a filter yields the text
		// "null".
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Escapes each special character as a backslash followed by two hex digits. For
			// example, "a*(b" becomes "a\2a\28b", and all other characters pass through unchanged.
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String convertToURN(String strRepositoryId, String strObjectId) {
		// Example: repository "R1" and object "42" give "urn:torlavex:R1:42". The parts are not
		// escaped, so a colon inside either one changes how later lastIndexOf and tokenizing calls
		// split the URN.
		return "urn:torlavex:" + strRepositoryId + ":" + strObjectId;
	}

	/**
	 * Builds a failure result whose failureReason is a nested object holding errMsg and
	 * serverCause. success is set to the boolean false.
	 */
	public static JSONObject getFailureJSON(String errMessage, String serverCause) {

		JSONObject resultJSON = new JSONObject();
		resultJSON.put(ERConstants.SUCCESS_FLAG, false);

		JSONObject failureReason = new JSONObject();
		failureReason.put(ERConstants.ERR_MSG, errMessage);
		failureReason.put(ERConstants.SERVER_CAUSE, serverCause);

		resultJSON.put(ERConstants.FAILURE_REASON, failureReason);

		return resultJSON;
	}
}
