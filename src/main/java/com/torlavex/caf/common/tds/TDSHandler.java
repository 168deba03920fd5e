/*
 * Directory lookups that turn TDS users, application servers, roles and facilities into objects or
 * JSON. Each method takes a pooled LDAP context from the given TDSContext and releases it in a
 * finally block, even on early return or exception. getTDSRoleInApplication and getFacilityDetails
 * call helpers that take and release their own contexts, so several can be open at once. Most
 * lookup failures are logged and turned into null, empty or success=false results.
 */
package com.torlavex.caf.common.tds;

import com.torlavex.caf.common.caf.CAFConstants;
import com.torlavex.tds.common.TDSException;
import com.torlavex.tds.common.TDSSSOAuthenticationException;
import com.torlavex.tds.common.TDSSSOException;
import com.torlavex.tds.common.TDSSSOTimeOutException;
import com.torlavex.tds.engine.ldap.jndi.TDSManager;
import com.torlavex.tds.engine.ldap.jndi.TDSNamingEnumeration;
import com.torlavex.tds.engine.ldap.jndi.TDSUser;
import com.torlavex.tds.engine.ldap.jndi.appregistry.TDSApplicationFacility;
import com.torlavex.tds.engine.ldap.jndi.appregistry.TDSApplicationServer;
import com.torlavex.tds.engine.ldap.jndi.sso.TDSSSOToken;
import com.torlavex.tds.engine.ldap.jndi.tdsrole.TDSRole;

import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TDSHandler {

	private static TDSHandler tdsHandler = null;

	private static Log logger = LogFactory.getLog(TDSHandler.class);

	private TDSHandler() {
		
	}
	
	/**
	 * Lazily created shared handler. It keeps no state of its own; every call works only on the
	 * TDSContext passed in.
	 */
	public static TDSHandler getInstance() {
		if(tdsHandler == null) {
			tdsHandler = new TDSHandler();
		} 
		return tdsHandler;
	}

	/**
	 * Validates the SSO token found under tdsSSOToken in the credential. On success the result
	 * holds cn, userUid, success true and an empty failureReason. When validation returns no user
	 * or a TDS exception occurs, only success false and a reason are set.
	 */
	public JSONObject getUserDetails(JSONObject credential, TDSContext tdsContext) throws NamingException {
		JSONObject userDetails = new JSONObject();
		boolean success = true;
		String failureReason = "";
		TDSSSOToken[] navTokens = new TDSSSOToken[1];		
		LdapContext cntx = tdsContext.getLdapcntx();
		try {
			TDSSSOToken token = new TDSSSOToken("TDS_SSO_TOKEN", credential.getString(TDSCAFConstants.TDS_SSO_TOKEN));
			navTokens[0]=token;
			// The token is passed as a one-element array.
			TDSUser tdsUser = tdsContext.getSsoManager().validateSSOToken(cntx,navTokens);
			if(tdsUser != null) {
				// The user id comes from whichever attribute the directory reports as its logon
				// attribute.
				String usrAttr = tdsContext.getTdsMgr().getUserLogonAttribute(cntx);
				String cn= tdsUser.getAttrIdVal(CAFConstants.COMMON_NAME);
				String usrId =tdsUser.getAttrIdVal(usrAttr);
				userDetails.put(CAFConstants.COMMON_NAME, cn);
				userDetails.put(CAFConstants.USER_UID,usrId);	
			} else {
				success = false;
				failureReason = "TDS_SSO_TOKEN validation falied";
			}
		} catch (TDSSSOAuthenticationException e) {
			// The first matching catch records the exception's simple class name as the reason and
			// logs its message.
			success = false;
			failureReason = "TDSSSOAuthenticationException";
			logger.error(e.getMessage());
		} catch (TDSSSOTimeOutException e) {
			success = false;
			failureReason = "TDSSSOTimeOutException";
			logger.error(e.getMessage());
        } catch (TDSSSOException e) {    
        	success = false;
			failureReason = "TDSSSOException";
			logger.error(e.getMessage());
        } catch (TDSException e) {
        	success = false;
			failureReason = "TDSException";
			logger.error(e.getMessage());
		} finally {
			tdsContext.releaseTDSContext(cntx);
		}
		userDetails.put(CAFConstants.SUCCESS , success);
		userDetails.put(CAFConstants.FAILURE_REASON, failureReason);
		return userDetails;
	}
	
	
	/**
	 * Lists each non-administrator entry matched by cn=* as an object with userUid and cn, stored
	 * under users. On a TDSException the users key is left out and success is false. A
	 * NamingException propagates to the caller.
	 */
	public JSONObject getAllTDSUsers(TDSContext tdsContext) throws NamingException {
		JSONObject TDSUsers = new JSONObject();
		boolean success = true;
		String failureReason = "";
		TDSNamingEnumeration namingenum = null;
		TDSManager tdsmgr = tdsContext.getTdsMgr();
		LdapContext cntx = tdsContext.getLdapcntx();
		try {
			namingenum = tdsmgr.tdssearch(cntx,"cn=*",null,(short) 0);
			JSONArray tdsUsers = new JSONArray();
			while (namingenum.hasMore()) {
				TDSUser tdsUser=(TDSUser) namingenum.next();
				// Administrators are skipped; isAdministrator queries the directory through the
				// same context.
				if (!(tdsUser.isAdministrator(cntx))) {
					JSONObject tdsUserObject = new JSONObject();
					tdsUserObject.put(CAFConstants.USER_UID, tdsUser.getAttrIdVal(tdsContext.getTdsMgr().getUserLogonAttribute(cntx)));
					tdsUserObject.put(CAFConstants.COMMON_NAME, tdsUser.getAttrIdVal("cn"));
					tdsUsers.add(tdsUserObject);
				}
			}
			TDSUsers.put(CAFConstants.USERS, tdsUsers);
			TDSUsers.put(CAFConstants.SUCCESS , success);
			TDSUsers.put(CAFConstants.FAILURE_REASON, failureReason);
		} catch (TDSException e) {
			logger.error(e.getMessage());
			TDSUsers.put(CAFConstants.SUCCESS , false);
			TDSUsers.put(CAFConstants.FAILURE_REASON, "TDSException");
		} finally {
			tdsContext.releaseTDSContext(cntx);
		}
		return TDSUsers;
	}
	
	/**
	 * Searches by fully qualified object id and, if several entries match, keeps the last one; no
	 * match gives null. Example: appUid "app1" builds the filter tdsFullyQualifiedObjectId=app1.
	 */
	public TDSApplicationServer getAppServerInstance(String appUid,  TDSContext tdsContext) throws NamingException {
		TDSApplicationServer as=null;
		String appId=appUid;
		TDSManager tdsmgr = tdsContext.getTdsMgr();
		LdapContext cntx = tdsContext.getLdapcntx();
		TDSNamingEnumeration tdsNamingEnum = null;
		try {
			tdsNamingEnum = tdsmgr.tdssearch(cntx,"tdsFullyQualifiedObjectId=" + appId, null, (short) 5);
			while (tdsNamingEnum.hasMore()) {
				as = (TDSApplicationServer) tdsNamingEnum.next();
			}
		} finally {
			tdsContext.releaseTDSContext(cntx);
		}
		return as;
	}

	/**
	 * Looks the user up by the directory's logon attribute. If that attribute is uid and usrId is
	 * jdoe, the filter is uid=jdoe. Returns the last match, or null when nothing matches or an
	 * error is logged.
	 */
	public TDSUser getTDSUser(String usrId, TDSContext tdsContext) {
		TDSUser user = null;
		TDSManager tdsmgr = tdsContext.getTdsMgr();
		LdapContext cntx = tdsContext.getLdapcntx();
		try {
			String userAttr = tdsmgr.getUserLogonAttribute(cntx);
			TDSNamingEnumeration enume = tdsmgr.tdssearch(cntx,userAttr+"="+usrId, null, (short) 0);
			while(enume.hasMore()) {
				user = (TDSUser) enume.next();
			}
		}catch(NamingException e) {
			logger.error(e.getMessage());
		} catch (TDSException e) {
			logger.error(e.getMessage());
		} finally {
			tdsContext.releaseTDSContext(cntx);
		}
		return user;
	}
	
	/**
	 * Returns the cn of the first role the user holds in the application, or null when the user is
	 * not found or has no roles. The two lookups each use and release their own context before
	 * this method takes a third.
	 */
	public String getTDSRoleInApplication(String usrID, String appUID, TDSContext tdsCntx) throws NamingException {
		TDSApplicationServer appServerInstance = getAppServerInstance(appUID, tdsCntx);
		TDSUser usr = getTDSUser(usrID, tdsCntx);
		LdapContext cntx = tdsCntx.getLdapcntx();
		String roleId = null;
		Vector<TDSRole> roles = null;
		try {
			if (usr != null) {
				roles = usr.getRoles(cntx, appServerInstance);
				if (!roles.isEmpty()) {
					roleId = roles.get(0).getAttrIdVal("cn");
				} 
			} 
		} finally {
			tdsCntx.releaseTDSContext(cntx);		
		}
		return roleId;
	}

	/**
	 * Returns an empty array when the application is unknown and null when the lookup throws
	 * NamingException, so callers must handle both cases.
	 */
	public JSONArray getExtendedAttributes(String applicationUID,TDSContext tdsContext) {
		JSONArray extAttrArray = null;
		try {
			TDSApplicationServer as = getAppServerInstance(applicationUID, tdsContext);
			if (as == null) {
				return new JSONArray();
			}
			// The attribute values are cast to a Vector of strings and copied into the array in
			// their original order.
			String[] extAttr = ((Vector<String>)as.getAttributeIdVals("tdsExtendedTLSAttribute")).toArray(new String[0]);
			extAttrArray = new JSONArray();
			for (int i = 0; i < extAttr.length; i++) {
				extAttrArray.add(extAttr[i]);
			}
		} catch (NamingException e) {
			logger.error(e.getMessage());
		}
		return extAttrArray;
	}
		
	/**
	 * Collects base URL, status and type for the application's facilities. A null facilityTypes
	 * keeps every facility; otherwise only facilities whose type equals one of the listed filters
	 * are kept.
	 */
	public JSONArray getFacilityDetails(String appUID,TDSContext tdsContext, String[] facilityTypes) {
		JSONArray facilityDetailsArray = new JSONArray();
		TDSManager tdsmgr = tdsContext.getTdsMgr();
		LdapContext cntx = tdsContext.getLdapcntx();
		
		try {
			TDSApplicationServer as = getAppServerInstance(appUID, tdsContext);
			if (as == null) {
				// This early return still runs the finally block that releases the context.
				return facilityDetailsArray;
			}
			// The search uses the server's UID, not the appUID argument.
			TDSNamingEnumeration nameEnum = tdsmgr.tdssearch(cntx,"tdsFullyQualifiedObjectId = " + as.getUID(), null, (short) 6);
			TDSApplicationFacility facility = null;
			while (nameEnum.hasMore()) {
				facility = (TDSApplicationFacility) nameEnum.next();
				String facilityName = facility.getAttributeIdVal("tdsApplicationServerFacilityType");
				if (facilityTypes != null) {
					// A facility is added once per matching filter, so facilityTypes {"web",
					// "web"} adds a matching web facility twice.
					for (int i = 0; i < facilityTypes.length; i++) {
						String filterStr = facilityTypes[i];
						if(facilityName.equals(filterStr)) {
							JSONObject facilityDetails = new JSONObject();
							String baseUrl = facility.getAttributeIdVal("tdsBaseURL");
							String facilityStatus = facility.getAttributeIdVal("tdsApplicationServerFacilityStatus");						
							facilityDetails.put(CAFConstants.BASE_URL, baseUrl);
							facilityDetails.put(CAFConstants.FACILITY_STATUS, facilityStatus);
							facilityDetails.put(CAFConstants.FACILITY_TYPE, facilityName);
							facilityDetailsArray.add(facilityDetails);
						}
					}
				} else {
					JSONObject facilityDetails = new JSONObject();
					String baseUrl = facility.getAttributeIdVal("tdsBaseURL");
					String facilityStatus = facility.getAttributeIdVal("tdsApplicationServerFacilityStatus");
					facilityDetails.put(CAFConstants.BASE_URL, baseUrl);
					facilityDetails.put(CAFConstants.FACILITY_STATUS, facilityStatus);
					facilityDetails.put(CAFConstants.FACILITY_TYPE, facilityName);
					facilityDetailsArray.add(facilityDetails);
				}
			}
		}catch(NamingException e) {
			logger.error(e.getMessage());
		}finally {
			tdsContext.releaseTDSContext(cntx);
		}
		return facilityDetailsArray;
	}
}
