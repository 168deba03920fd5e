package com.torlavex.caf.common.authentication;

import com.torlavex.caf.common.tds.TDSContext;
import com.torlavex.tds.common.TDSException;
import com.torlavex.tds.engine.ldap.jndi.TDSManager;
import com.torlavex.tds.engine.ldap.jndi.TDSUser;
import com.torlavex.tds.engine.ldap.jndi.sso.TDSSSOManager;
import com.torlavex.tds.engine.ldap.jndi.sso.TDSSSOToken;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

/**
 * TDSAuthentication Class -- Authenticates the TDS User credentials using the TDS LDAP
 * APIs
 * @exclude
 */

public class TDSAuthentication {
	
	/**
	 * Authenticates the TDS User and returns the User Object which includes the SSOToken.
	 * @param username
	 * @param password
	 * @param tdsContext TDSContext instance
	 * @return User
	 * @throws TDSException 
	 */
	public static User authenticateUser(String username, String password, TDSContext tdsContext) throws NamingException, TDSException {
		// u is always set once the try block completes; any exception propagates instead, so this
		// method does not return null.
		User u=null;
		TDSManager tdsmgr = tdsContext.getTdsMgr();
		LdapContext cntx = tdsContext.getLdapcntx();
		try {
			// Get the SSO Manager
			TDSSSOManager tdsMgrSSO = tdsContext.getSsoManager();
			
			TDSUser tdsUser = tdsmgr.authenticateTDSUser(cntx, username, password);
			TDSSSOToken[] tokens = tdsMgrSSO.getSSONavigationToken(cntx, tdsUser);
	
			///////////////////////////////////////////////////////
			//gather user information and return User object
			///////////////////////////////////////////////////////
			
			
			u = new User();
			// The user ID is the directory DN, while the user name comes from the cn attribute.
			u.setUserID(tdsUser.getDN());
			// Only the first navigation token is stored; an empty token array throws here and no
			// User is returned.
			u.setToken(tokens[0].getTokenValue());
			u.setUserName(tdsUser.getAttrIdVal("cn"));
		} finally {
			// Releasing in finally hands the pooled context back even when authentication or token
			// lookup throws.
			tdsContext.releaseTDSContext(cntx);
		}
		return u;
	}
	
	/**
	 * Changes the password over a pooled context that is released whether or not the change
	 * succeeds; failures propagate to the caller.
	 */
	public static void changePassword(String currentPassword, String newPassword, String userName, TDSContext tdsContext)
	throws NamingException, TDSException{
		TDSManager tdsmgr = tdsContext.getTdsMgr();
		LdapContext cntx = tdsContext.getLdapcntx();
		try {
			tdsmgr.changeUserPassword(cntx,userName,currentPassword, newPassword);
		} finally {
			tdsContext.releaseTDSContext(cntx);
		}
	}
}
