/*
 * Stand-in for the directory (TDS) client library's TDSUser, which can't be had here (stubs/tds-client, README).
 */
package com.torlavex.tds.engine.ldap.jndi;

import com.torlavex.tds.engine.ldap.jndi.appregistry.TDSApplicationServer;
import com.torlavex.tds.engine.ldap.jndi.tdsrole.TDSRole;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.naming.ldap.LdapContext;

import org.w3c.dom.Element;

/**
 * A user of the directory, with a password, maybe administrator rights, and roles in applications.
 */
public class TDSUser extends TDSEntry {

	private final String dn;
	private String password;
	private final boolean administrator;
	private final Map<String, Vector<TDSRole>> rolesByApplication = new HashMap<String, Vector<TDSRole>>();

	TDSUser(Element element) {
		super(element);
		dn = element.getAttribute("dn");
		password = element.getAttribute("password");
		administrator = Boolean.parseBoolean(element.getAttribute("administrator"));
		for (Element role : TDSManager.children(element, "role")) {
			String application = role.getAttribute("application");
			if (!rolesByApplication.containsKey(application)) {
				rolesByApplication.put(application, new Vector<TDSRole>());
			}
			rolesByApplication.get(application).add(new TDSRole(role));
		}
	}

	public String getDN() {
		return dn;
	}

	public String getAttrIdVal(String name) {
		return value(name);
	}

	public boolean isAdministrator(LdapContext context) {
		return administrator;
	}

	/** The user's roles in the application that server runs. */
	public Vector<TDSRole> getRoles(LdapContext context, TDSApplicationServer server) {
		Vector<TDSRole> roles = rolesByApplication.get(server.getUID());
		return roles == null ? new Vector<TDSRole>() : new Vector<TDSRole>(roles);
	}

	boolean hasPassword(String password) {
		return this.password.equals(password);
	}

	void setPassword(String password) {
		this.password = password;
	}
}
