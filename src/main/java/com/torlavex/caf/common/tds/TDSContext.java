/*
 * Holds one shared directory connection and its managers in static fields, created once from a
 * host, port and SSL flag. Callers take a pooled LDAP context from getLdapcntx for each operation
 * and hand it back through releaseTDSContext. The manager getters return the shared objects.
 */
package com.torlavex.caf.common.tds;

import com.torlavex.tds.common.TDSException;
import com.torlavex.tds.engine.ldap.jndi.TDSManager;
import com.torlavex.tds.engine.ldap.jndi.appregistry.TDSAppRegistryManager;
import com.torlavex.tds.engine.ldap.jndi.externalrelationship.TDSExternalRelationshipManager;
import com.torlavex.tds.engine.ldap.jndi.sso.TDSSSOManager;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TDSContext {
	private static Log logger = LogFactory.getLog(TDSContext.class);
	
	/**
	 * All state is static, so every reference to this class sees the same connection and managers.
	 */
	private static TDSContext instance = null;
	private static LdapContext ldapCntx = null;
	private static TDSManager tdsMgr = null;
	private static TDSSSOManager ssoManager = null;
	private static TDSAppRegistryManager tdsAppMgr = null;
	private static TDSExternalRelationshipManager tdsExternalRelationshipMgr = null;
	
	private TDSContext() {
		
	}
	
	private TDSContext(String host, int port, boolean sslEnabled) throws TDSException, NamingException, IOException, URISyntaxException {
		// TDSConfiguration.xml must be on the classpath as a plain file. A missing resource gives
		// a null URL and a NullPointerException, and new File rejects non-file URIs such as jar
		// entries.
		URL url = this.getClass().getClassLoader().getResource("TDSConfiguration.xml");
		File f = null;
		f = new File(url.toURI());
		// The property holds the file's directory and is set before the manager is obtained and
		// initialised.
		System.setProperty("com.torlavex.tds.configfile.location", f.getParent());
		
		// get instance of TDS Manager and init TDS Client
		tdsMgr = TDSManager.getInstance();
		tdsMgr.initClientLib();
		// Create Context
		ldapCntx = tdsMgr.getTDSContext(host, port, sslEnabled);
	
		// Initialize the SSO Manager
		ssoManager = tdsMgr.getTDSSSOManager(ldapCntx);
		
		//create application registry manager
		tdsAppMgr = TDSAppRegistryManager.getInstance();
		
		//create external relationship mgr
		tdsExternalRelationshipMgr=tdsMgr.getExternalRelationshipManager();
	}
	
	public static TDSContext getInstance(String host, int port, boolean sslEnabled) {
		// Any failure is only logged, and null is returned. Because instance stays null, a later
		// call tries again; after a success the arguments are ignored.
		if(instance == null) {				
			try {
				instance = new TDSContext(host, port, sslEnabled);
			} catch (TDSException e) {
				logger.error(e.getMessage());
			} catch (NamingException e) {
				logger.error(e.getMessage());
			} catch(Exception e) {
				logger.error(e.getMessage());
			}
		}
		return instance;
	}
	
	public LdapContext getLdapcntx() {
		// The local variable shadows the static base context, which is why the qualified name is
		// used below. On NamingException this returns null.
		LdapContext ldapCntx = null;
		try {
			ldapCntx = tdsMgr.getConnectionPooledContext(TDSContext.ldapCntx);
		} catch (NamingException e) {
			logger.error(e.getMessage());
		}
		return ldapCntx;
	}
	
	public TDSManager getTdsMgr() {
		return tdsMgr;
	}
	
	public TDSSSOManager getSsoManager() {
		return ssoManager;
	}
	
	public TDSAppRegistryManager getTdsAppMgr() {
		return tdsAppMgr;
	}
	
	public TDSExternalRelationshipManager getTDSExternalRelationshipsMgr() {
		return tdsExternalRelationshipMgr;
	}
	
	/**
	 * Every context from getLdapcntx should come back here, usually from a finally block. Release
	 * errors are logged, not thrown.
	 */
	public void releaseTDSContext(LdapContext ldapCntx) {
		try {
			tdsMgr.releaseTDSContext(ldapCntx);
		} catch (NamingException e) {
			logger.error("ERROR while releasing TDS Context. "+e.getMessage());
		}
	}
}
