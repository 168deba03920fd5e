/*
 * Stand-in for the directory (TDS) client library's TDSManager, which can't be had here (stubs/tds-client, README).
 * The library speaks LDAP to a directory server; this stand-in serves one in-memory directory instead, which
 * initClientLib() reads from TDSConfiguration.xml in the folder named by the system property
 * com.torlavex.tds.configfile.location (the stand-in's own format, described in that file).
 */
package com.torlavex.tds.engine.ldap.jndi;

import com.torlavex.tds.common.TDSException;
import com.torlavex.tds.engine.ldap.jndi.appregistry.TDSAppRegistryManager;
import com.torlavex.tds.engine.ldap.jndi.appregistry.TDSApplicationFacility;
import com.torlavex.tds.engine.ldap.jndi.appregistry.TDSApplicationServer;
import com.torlavex.tds.engine.ldap.jndi.externalrelationship.TDSExternalRelationshipManager;
import com.torlavex.tds.engine.ldap.jndi.sso.TDSSSOManager;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.InvalidSearchControlsException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The directory client's entry point: connections to the directory, searches, users, and the managers of the
 * directory's single sign-on, application registry and external relationship services.
 */
public class TDSManager {

	private static TDSManager instance;

	private final TDSSSOManager ssoManager = new TDSSSOManager();
	private final TDSExternalRelationshipManager externalRelationshipManager = new TDSExternalRelationshipManager();

	private String host;
	private int port;
	private String logonAttribute;
	private final List<TDSUser> users = new ArrayList<TDSUser>();
	private final List<TDSApplicationServer> servers = new ArrayList<TDSApplicationServer>();
	private final List<TDSApplicationFacility> facilities = new ArrayList<TDSApplicationFacility>();

	private TDSManager() {
	}

	public static synchronized TDSManager getInstance() {
		if (instance == null) {
			instance = new TDSManager();
		}
		return instance;
	}

	/**
	 * Reads the directory: its address, the attribute users log on with, its users and its application servers with
	 * their facilities.
	 */
	public synchronized void initClientLib() throws TDSException {
		File file = new File(System.getProperty("com.torlavex.tds.configfile.location"), "TDSConfiguration.xml");
		try {
			Element directory = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			host = directory.getAttribute("host");
			port = Integer.parseInt(directory.getAttribute("port"));
			logonAttribute = directory.getAttribute("logonAttribute");
			users.clear();
			servers.clear();
			facilities.clear();
			for (Element user : children(directory, "user")) {
				users.add(new TDSUser(user));
			}
			for (Element serverElement : children(directory, "applicationServer")) {
				TDSApplicationServer server = new TDSApplicationServer(serverElement);
				servers.add(server);
				for (Element facility : children(serverElement, "facility")) {
					facilities.add(new TDSApplicationFacility(facility, server));
				}
			}
		} catch (Exception e) {
			throw new TDSException("Cannot read the directory from " + file + ": " + e);
		}
	}

	static List<Element> children(Element parent, String tagName) {
		List<Element> children = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(tagName)) {
				children.add((Element) nodes.item(i));
			}
		}
		return children;
	}

	/**
	 * Connects to the directory server at host and port: only the address the directory was read with answers. The
	 * context is a handle for the calls of this library; its own operations, but for its environment, are not served.
	 */
	public LdapContext getTDSContext(String host, int port, boolean sslEnabled) throws NamingException {
		if (!host.equalsIgnoreCase(this.host) || port != this.port) {
			throw new CommunicationException("No directory server at " + host + ":" + port);
		}
		final String url = (sslEnabled ? "ldaps://" : "ldap://") + host + ":" + port;
		final Hashtable<String, Object> environment = new Hashtable<String, Object>();
		environment.put(Context.PROVIDER_URL, url);
		return (LdapContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { LdapContext.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws NamingException {
						String name = method.getName();
						if (name.equals("getEnvironment")) {
							return environment;
						} else if (name.equals("close")) {
							return null;
						} else if (name.equals("toString")) {
							return url;
						} else if (name.equals("hashCode")) {
							return System.identityHashCode(proxy);
						} else if (name.equals("equals")) {
							return proxy == args[0];
						}
						throw new OperationNotSupportedException(name);
					}
				});
	}

	/** The in-memory directory needs no pool: the connected context serves every caller. */
	public LdapContext getConnectionPooledContext(LdapContext context) throws NamingException {
		return context;
	}

	public void releaseTDSContext(LdapContext context) throws NamingException {
	}

	public TDSSSOManager getTDSSSOManager(LdapContext context) {
		return ssoManager;
	}

	public TDSAppRegistryManager getAppRegistryManager() {
		return TDSAppRegistryManager.getInstance();
	}

	public TDSExternalRelationshipManager getExternalRelationshipManager() {
		return externalRelationshipManager;
	}

	public String getUserLogonAttribute(LdapContext context) throws TDSException {
		return logonAttribute;
	}

	public synchronized TDSUser authenticateTDSUser(LdapContext context, String userName, String password) throws TDSException {
		TDSUser user = findUser(userName);
		if (user == null || !user.hasPassword(password)) {
			throw new TDSException("Invalid user name or password");
		}
		return user;
	}

	public synchronized void changeUserPassword(LdapContext context, String userName, String oldPassword, String newPassword)
			throws TDSException {
		authenticateTDSUser(context, userName, oldPassword).setPassword(newPassword);
	}

	private TDSUser findUser(String userName) {
		for (TDSUser user : users) {
			if (userName != null && userName.equalsIgnoreCase(user.getAttrIdVal(logonAttribute))) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Finds the entries of a type (0 users, 5 application servers, 6 application facilities, which carry their
	 * server's tdsFullyQualifiedObjectId) with a filter {@code attribute=value}: blanks around '=' are ignored, '*'
	 * matches any text, {@code \xx} is an escaped character, and values compare ignoring case.
	 */
	public synchronized TDSNamingEnumeration tdssearch(LdapContext context, String filter, SearchControls controls, short type)
			throws NamingException {
		int equals = filter.indexOf('=');
		if (equals < 0) {
			throw new InvalidSearchFilterException(filter);
		}
		String attribute = filter.substring(0, equals).trim();
		Pattern pattern = assertionPattern(filter.substring(equals + 1).trim());
		List<? extends TDSEntry> entries;
		switch (type) {
		case 0:
			entries = users;
			break;
		case 5:
			entries = servers;
			break;
		case 6:
			entries = facilities;
			break;
		default:
			throw new InvalidSearchControlsException("No directory entries of type " + type);
		}
		Vector<TDSEntry> found = new Vector<TDSEntry>();
		for (TDSEntry entry : entries) {
			if (entry.matches(attribute, pattern)) {
				found.add(entry);
			}
		}
		return new TDSNamingEnumeration(found);
	}

	private static Pattern assertionPattern(String value) throws InvalidSearchFilterException {
		StringBuilder regex = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '*') {
				regex.append(Pattern.quote(literal.toString())).append(".*");
				literal.setLength(0);
			} else if (c == '\\') {
				try {
					literal.append((char) Integer.parseInt(value.substring(i + 1, i + 3), 16));
				} catch (RuntimeException e) {
					throw new InvalidSearchFilterException("Bad escape in " + value);
				}
				i += 2;
			} else {
				literal.append(c);
			}
		}
		regex.append(Pattern.quote(literal.toString()));
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
	}
}
