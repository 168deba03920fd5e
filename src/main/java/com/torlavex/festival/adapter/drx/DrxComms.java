/*
 * Sends DRX transactions to a server as HTTP POSTs and wraps each reply in a DrxServerResult. The
 * constructors fill per-instance state (host configuration, servlet path, and an HttpState holding
 * credentials and cookies) that every request reuses, while one static HttpClient is shared by all
 * instances. Most public methods build an XML body with DrxStream and pass it to send, which adds
 * headers, posts, and rejects HTTP errors and server failures. Methods that return a Guid, a
 * GuidList or nothing close the result themselves; the others hand it to the caller to close.
 * After close or suspend the state is gone and send throws NO_CONNECTION; the context from suspend
 * can be given to the ServerContext constructor to resume.
 */
package com.torlavex.festival.adapter.drx;

import com.torlavex.festival.adapter.baseadapter.exception.AdapterException;
import com.torlavex.festival.datamodel.api.LockInfo;
import com.torlavex.festival.datamodel.api.exception.ObjectLockFailedException;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.datamodel.impl.base.ServerContext;
import com.torlavex.festival.datamodel.impl.base.ServerStatus;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.InvalidMethodException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.net.UnknownHostException;
import java.util.Collection;

import net.jcip.annotations.NotThreadSafe;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * Per-instance fields are reassigned by init, close and suspend without any locking; only the
 * static client is built for use from many threads.
 */
@NotThreadSafe
class DrxComms implements DrxConstants {

	/**
	 * Chosen by init when the URL has no path or only "/".
	 */
	private static final String DEFAULT_SERVLET_PATH = "/doors/IMServlet";

	// HTTP headers
	private static final String HDRNAME_CLIENTVERSION = "ClientVersion";
	private static final String HDRVALUE_CLIENTVERSION = "v=100;t=600;";
	/**
	 * Carries the transaction's XML tag, so the server learns the request type from the header
	 * rather than the body.
	 */
	private static final String HDRNAME_REQUESTTYPE = "DRX-RequestType";

	/**
	 * Set to null by close and suspend; send tests it to detect a session that can no longer be
	 * used.
	 */
	private HostConfiguration hostConfiguration;
	private URI uri;
	private String path;
	private HttpState httpState; // holds authentication and cookies

	/**
	 * Static, so all instances share one pool of connections; each request supplies its own host
	 * and state, which keeps sessions apart.
	 */
	private static final HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());

	/**
	 * The string is parsed as unescaped text; a parse failure becomes INVALID_URL carrying the
	 * original string, and no cookies are passed on.
	 */
	DrxComms(final String url, final String user, final String password) {
		try {
			init(new URI(url, false), user, password, null);
		} catch (URIException ue) {
			throw new AdapterException(AdapterException.Reason.INVALID_URL, new Object[] { url });
		}
	}

	/**
	 * The URI was already parsed in init, so a failure here is reported as an internal error
	 * rather than a bad URL.
	 */
	String getUrlString() {
		try {
			return uri.getURI();
		} catch (URIException e) {
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, e, new Object[] {});
		}
	}

	/**
	 * Resumes a session from a context made by suspend, reusing its URI, credentials and cookies;
	 * any other ServerContext type gives INVALID_CONTEXT.
	 */
	DrxComms(final ServerContext context) {
		DrxServerContext drxContext;
		try {
			drxContext = (DrxServerContext) context;
		} catch (ClassCastException cce) {
			throw new InvalidMethodException(InvalidMethodException.Reason.INVALID_CONTEXT, new Object[] {});
		}
		init(drxContext.getUri(), drxContext.getUser(), drxContext.getPassword(), drxContext.getCookies());
	}

	private void init(final URI theUri, final String user, final String password, final Cookie[] cookies) {
		try {
			hostConfiguration = new HostConfiguration();
			hostConfiguration.setHost(theUri);
			uri = theUri;
			String thePath = uri.getPath();
			if (thePath == null || thePath.length() <= 1) {
				thePath = DEFAULT_SERVLET_PATH;
			}
			path = thePath;
			httpState = new HttpState();
			Credentials credentials = new UsernamePasswordCredentials(user, password);
			// Credentials are scoped to the URL's host and port; suspend reads them back with
			// AuthScope.ANY, which matches this scope.
			AuthScope authenticationScope = new AuthScope(uri.getHost(), uri.getPort());
			httpState.setCredentials(authenticationScope, credentials);
			httpState.addCookies(cookies);
		} catch (URIException ue) {
			throw new AdapterException(AdapterException.Reason.INVALID_URL, new Object[] { uri });
		}

	}

	/**
	 * Sends CLOSE_SESSION first and clears the state only after it succeeds, so if the call
	 * throws, the instance keeps its fields.
	 */
	public void close() {
		DrxServerResult sr = send(DrxConstants.Transaction.CLOSE_SESSION, null);
		if (sr.isFailure()) {
			sr.close();
			throw new ServerException(sr.getServerStatus());
		}
		sr.close();
		hostConfiguration = null;
		httpState = null;
	}

	/**
	 * Copies user, password, URI and cookies into a context and then drops the state, so this
	 * instance can no longer send.
	 */
	public ServerContext suspend() {
		DrxServerContext context = new DrxServerContext();
		UsernamePasswordCredentials credentials = (UsernamePasswordCredentials) httpState
				.getCredentials(AuthScope.ANY);
		context.setUser(credentials.getUserName());
		context.setPassword(credentials.getPassword());
		context.setUri(uri);
		context.setCookies(httpState.getCookies());
		hostConfiguration = null;
		httpState = null;
		LogSystem.info(getClass(), "Suspending session {0}", new Object[] { context });
		return context;
	}

	/**
	 * Sends PING only for its side effect; a failure surfaces as the exception thrown by send.
	 */
	public void keepAlive() {
		DrxServerResult sr = send(DrxConstants.Transaction.PING, null);
		sr.close();
	}

	private DrxServerResult send(final DrxConstants.Transaction tx, final String data) {
		LogSystem.debug(getClass(), tx.toString(), new Object[] {});
		// Precondition: the session is open, that is, neither close nor suspend has been called.
		if (hostConfiguration == null)
			throw new AdapterException(AdapterException.Reason.NO_CONNECTION, new Object[] {});

		// The path is relative; the host and port come from hostConfiguration at execution time.
		PostMethod post = new PostMethod(path);
		try {
			post.addRequestHeader(HDRNAME_CLIENTVERSION, HDRVALUE_CLIENTVERSION);
			post.addRequestHeader(HDRNAME_REQUESTTYPE, tx.getXmlTag());
			// Lets the client answer an authentication challenge with the credentials stored in
			// httpState.
			post.setDoAuthentication(true);
			// With null data the POST carries no body; the request type is then given only by the
			// header.
			if (data != null) {
				RequestEntity requestEntity = new StringRequestEntity(data, "text/xml", "UTF-8");
				post.setRequestEntity(requestEntity);
			}
			// httpState is passed in, so cookies set by the server are kept and sent on later
			// requests.
			client.executeMethod(hostConfiguration, post, httpState);
		} catch (UnknownHostException uhe) {
			// The connection is released before each rethrow so it is not left held in the shared
			// pool.
			post.releaseConnection();
			throw new DrxAdapterException(DrxAdapterException.Reason.UNKNOWN_HTTP_HOST, uhe, new Object[] { uri });
		} catch (Exception e) {
			post.releaseConnection();
			throw new AdapterException(AdapterException.Reason.COMMUNICATION_ERROR, e, new Object[] {});
		}
		// Any status of 300 or above is rejected, so a redirect such as 302 is treated as an
		// error.
		if (post.getStatusCode() >= 300) {
			post.releaseConnection();
			throw new DrxAdapterException(DrxAdapterException.Reason.INVALID_HTTP_POST, Integer.toString(post.getStatusCode()), post.getStatusLine());
		}
		// The result takes over the post and reads the reply through it, so the connection stays
		// open until the result is closed.
		DrxServerResult result = new DrxServerResult(post);
		// A failure reported inside the reply becomes a ServerException, and the result is closed
		// before it is thrown.
		if (result.isFailure()) {
			ServerStatus serverStatus = result.getServerStatus();
			result.close();
			throw new ServerException(serverStatus);
		}
		return result;
	}

	/**
	 * Gives callers an empty stream to fill and pass to sendRequest, which wraps it in DRX and
	 * DATA_SET.
	 */
	public DrxStream createRequest() {
		return new DrxStream();
	}

	/**
	 * The body is DRX > DATA_SET > ATTRIBUTE_DEFINITION_SET, with one ATTRIBUTE_DEFINITION_ID per
	 * guid; the caller must close the returned result.
	 */
	public DrxServerResult getAttributeDefinitions(Collection<Guid> guids) {
		DrxStream writer = new DrxStream(DrxConstants.Element.DRX);
		writer.openElement(DrxConstants.Element.DATA_SET);
		writer.writeGuidList(DrxConstants.Element.ATTRIBUTE_DEFINITION_SET,
				DrxConstants.Element.ATTRIBUTE_DEFINITION_ID, guids);
		return send(DrxConstants.Transaction.GET_ATTRIBUTE_DEFINITIONS, writer.toString());
	}

	public DrxServerResult getAttributeTypes(Collection<Guid> guids) {
		DrxStream writer = new DrxStream(DrxConstants.Element.DRX);
		writer.openElement(DrxConstants.Element.DATA_SET);
		writer.writeGuidList(DrxConstants.Element.ATTRIBUTE_TYPE_SET, DrxConstants.Element.ATTRIBUTE_TYPE_ID,
				guids);
		return send(DrxConstants.Transaction.GET_ATTRIBUTE_TYPES, writer.toString());
	}

	/**
	 * Reads only the HOME attribute guid from the reply and closes the result before returning.
	 */
	public Guid getDatabaseRootNodes() {
		DrxServerResult sr = send(DrxConstants.Transaction.GET_DATABASE_ROOT_NODES, null);
		XmlResultIterator ri = sr.getIterator();
		Guid rootGuid = DrxXmlUtils.getAttributeGuid(ri, DrxConstants.Attribute.HOME);
		sr.close();
		return rootGuid;
	}

	public DrxServerResult getDepthLimitedTree(Guid root, int level) {
		DrxStream writer = new DrxStream(DrxConstants.Element.DRX);
		writer.openElement(DrxConstants.Element.PARAMETERS);
		writer.writeAttribute(DrxConstants.Attribute.ROOT, root);
		// The level is sent as decimal text, for example 3 becomes "3".
		writer.writeAttribute(DrxConstants.Attribute.LEVEL, level + "");
		return send(DrxConstants.Transaction.GET_DEPTH_LIMITED_TREE, writer.toString());
	}

	public DrxServerResult getKinds(Collection<Guid> guids) {
		DrxStream writer = new DrxStream(DrxConstants.Element.DRX);
		writer.openElement(DrxConstants.Element.DATA_SET);
		writer.writeGuidList(DrxConstants.Element.KIND_SET, DrxConstants.Element.KIND_ID, guids);
		return send(DrxConstants.Transaction.GET_KINDS, writer.toString());
	}

	public DrxServerResult getNodes(Collection<Guid> guids) {
		DrxStream writer = new DrxStream(DrxConstants.Element.DRX);
		writer.openElement(DrxConstants.Element.DATA_SET);
		// Unlike the other list requests, this writes the OBJECT elements with no enclosing set
		// element.
		writer.writeGuidList(DrxConstants.Element.OBJECT, guids);
		return send(DrxConstants.Transaction.GET_NODES, writer.toString());
	}

	/**
	 * Returns the guids parsed from the reply; the result is closed here, so the caller gets only
	 * the list.
	 */
	public GuidList getServerAttributeDefinitionSet(Guid root) {
		DrxStream writer = new DrxStream(DrxConstants.Element.DRX);
		writer.openElement(DrxConstants.Element.PARAMETERS);
		writer.writeAttribute(DrxConstants.Attribute.ROOT, root);
		DrxServerResult sr = send(DrxConstants.Transaction.GET_SERVER_ATTRIBUTE_DEFINITION_SET, writer.toString());
		XmlResultIterator ri = sr.getIterator();
		GuidList retList = DrxXmlUtils.getGuidList(ri);
		sr.close();
		return retList;
	}

	public GuidList getServerAttributeTypeSet(Guid root) {
		DrxStream writer = new DrxStream(DrxConstants.Element.DRX);
		writer.openElement(DrxConstants.Element.PARAMETERS);
		writer.writeAttribute(DrxConstants.Attribute.ROOT, root);
		DrxServerResult sr = send(DrxConstants.Transaction.GET_SERVER_ATTRIBUTE_TYPE_SET, writer.toString());
		if (sr.isFailure()) {
			throw new ServerException(sr.getServerStatus());
		}
		XmlResultIterator ri = sr.getIterator();
		GuidList retList = DrxXmlUtils.getGuidList(ri);
		sr.close();
		return retList;
	}

	public DrxServerResult getServerBaseInformation(Guid root) {
		DrxStream writer = new DrxStream(DrxConstants.Element.DRX);
		writer.openElement(DrxConstants.Element.PARAMETERS);
		writer.writeAttribute(DrxConstants.Attribute.ROOT, root);
		return send(DrxConstants.Transaction.GET_SERVER_BASE_INFORMATION, writer.toString());
	}

	public DrxServerResult getHomeDatabaseBaseInformation() {
		return send(DrxConstants.Transaction.GET_HOME_DATABASE_BASE_INFORMATION, null);
	}

	public GuidList getServerKindSet(Guid root) {
		DrxStream writer = new DrxStream(DrxConstants.Element.DRX);
		writer.openElement(DrxConstants.Element.PARAMETERS);
		writer.writeAttribute(DrxConstants.Attribute.ROOT, root);
		DrxServerResult sr = send(DrxConstants.Transaction.GET_SERVER_KIND_SET, writer.toString());
		if (sr.isFailure()) {
			throw new ServerException(sr.getServerStatus());
		}
		XmlResultIterator ri = sr.getIterator();
		GuidList retList = DrxXmlUtils.getGuidList(ri);
		sr.close();
		return retList;
	}

	/**
	 * Builds a bulk lock on one object with a fixed reason and category, closing all four opened
	 * elements. Only LockType.NODE is accepted; any other type throws before any request is sent.
	 */
	public DrxServerResult lockNodes(Guid guid, LockInfo.LockType lockType) throws ObjectLockFailedException {
		DrxStream writer = new DrxStream(DrxConstants.Element.DRX);
		writer.openElement(DrxConstants.Element.DATA_SET);
		writer.openElement(DrxConstants.Element.BULK_LOCK);
		writer.writeAttribute(DrxConstants.Attribute.REASON, "Start Edit");
		writer.writeAttribute(DrxConstants.Attribute.CATEGORY, "system");
		writer.openElement(DrxConstants.Element.OBJECT);
		writer.writeAttribute(guid);
		writer.closeElement();
		writer.closeElement();
		writer.closeElement();
		writer.closeElement();

		DrxConstants.Transaction tx = null;
		if (lockType == LockInfo.LockType.NODE) {
			tx = DrxConstants.Transaction.LOCK_NODES;
		} else {
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] { "LockType NONE requested" });
		}
		return send(tx, writer.toString());
	}

	/**
	 * Wraps the caller's stream in DRX and DATA_SET; tx supplies only the request-type header.
	 */
	public DrxServerResult sendRequest(Transaction tx, DrxStream req) {
		DrxStream writer = new DrxStream(DrxConstants.Element.DRX);
		writer.openElement(DrxConstants.Element.DATA_SET);
		writer.addStream(req);
		return send(tx, writer.toString());
	}

	/**
	 * No DATA_SET is added, because the compound stream already holds its own COMMAND_SEQUENCE
	 * content.
	 */
	public DrxServerResult compoundCommand(DrxCompoundCommandStream req) {
		DrxStream writer = new DrxStream(DrxConstants.Element.DRX);
		writer.addStream(req);
		return send(DrxConstants.Transaction.COMPOUND_COMMAND, writer.toString());
	}

	public void releaseLocks(Guid guid) {
		DrxStream writer = new DrxStream(DrxConstants.Element.DRX);
		writer.openElement(DrxConstants.Element.PARAMETERS);
		// The guid goes in the NODE attribute of PARAMETERS; the result is closed at once, since
		// nothing is read from it.
		writer.writeAttribute(DrxConstants.Attribute.NODE, guid);
		DrxServerResult sr = send(DrxConstants.Transaction.RELEASE_LOCKS, writer.toString());
		sr.close();
	}

	/**
	 * Sends one ATTRIBUTE_DEFINITION_ID inside its set and closes the result; failures arrive as
	 * exceptions from send.
	 */
	public void hardDeleteAttributeDefinitions(Guid guid) {
		DrxStream writer = new DrxStream(DrxConstants.Element.DRX);
		writer.openElement(DrxConstants.Element.DATA_SET);
		writer.openElement(DrxConstants.Element.ATTRIBUTE_DEFINITION_SET);
		writer.openElement(DrxConstants.Element.ATTRIBUTE_DEFINITION_ID);
		writer.writeAttribute(guid);
		DrxServerResult sr = send(DrxConstants.Transaction.HARD_DELETE_ATTRIBUTE_DEFINITIONS, writer.toString());
		sr.close();
	}

	/**
	 * Like hardDeleteAttributeDefinitions, but sends one attribute type id with the
	 * HARD_DELETE_ATTRIBUTE_TYPES transaction.
	 */
	public void hardAttributeTypes(Guid guid) {
		DrxStream writer = new DrxStream(DrxConstants.Element.DRX);
		writer.openElement(DrxConstants.Element.DATA_SET);
		writer.openElement(DrxConstants.Element.ATTRIBUTE_TYPE_SET);
		writer.openElement(DrxConstants.Element.ATTRIBUTE_TYPE_ID);
		writer.writeAttribute(guid);
		DrxServerResult sr = send(DrxConstants.Transaction.HARD_DELETE_ATTRIBUTE_TYPES, writer.toString());
		sr.close();
	}

	public void hardDeleteKinds(Guid guid) {
		DrxStream writer = new DrxStream(DrxConstants.Element.DRX);
		writer.openElement(DrxConstants.Element.DATA_SET);
		writer.openElement(DrxConstants.Element.KIND_SET);
		writer.openElement(DrxConstants.Element.KIND_ID);
		writer.writeAttribute(guid);
		DrxServerResult sr = send(DrxConstants.Transaction.HARD_DELETE_KINDS, writer.toString());
		sr.close();
	}

	/**
	 * Writes one OBJECT element per guid; an empty collection sends an empty DATA_SET. The caller
	 * must close the result.
	 */
	public DrxServerResult softDelete(Collection<Guid> guids) {
		DrxStream writer = new DrxStream(DrxConstants.Element.DRX);
		writer.openElement(DrxConstants.Element.DATA_SET);
		for (Guid guid : guids) {
			writer.openElement(DrxConstants.Element.OBJECT);
			writer.writeAttribute(guid);
			writer.closeElement();
		}
		return send(DrxConstants.Transaction.SOFT_DELETE, writer.toString());
	}

	public void setTargetRole(Guid role) {
		DrxStream writer = new DrxStream(DrxConstants.Element.DRX);
		writer.openElement(DrxConstants.Element.PARAMETERS);
		writer.writeAttribute(DrxConstants.Attribute.ROLE, role);
		DrxServerResult result = send(DrxConstants.Transaction.SET_TARGET_ROLE, writer.toString());
		result.close();
	}
}
