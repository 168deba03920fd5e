/*
 * Serves the repository hierarchy (repository roots, then folders, projects and documents) as an
 * Atom collection. GET returns the children of a container, or the roots of the readable
 * repositories when no urn is given; GET and HEAD of one entry describe a single node; POST
 * creates a folder or project; PUT renames a container; DELETE removes one. Every repository call
 * goes through the injected RestService, so setRestService must be called before any request is
 * served. makeEntry turns a TreeNode into an Entry whose id is the node's urn, and the feed, GET,
 * HEAD and PUT paths all use it.
 */
package com.torlavex.festival.rest.abdera.composer.collections;

import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;
import com.torlavex.festival.rest.DOORSConstants;
import com.torlavex.festival.rest.RestService;
import com.torlavex.festival.rest.abdera.composer.exceptions.ExceptionResponseBuilder;
import com.torlavex.festival.rest.exceptions.MultiRestException;
import com.torlavex.festival.rest.exceptions.RestException;
import com.torlavex.festival.rmservices.vo.core.Node;
import com.torlavex.festival.rmservices.vo.core.TreeNode;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.MimeType;

import org.apache.abdera.factory.Factory;
import org.apache.abdera.i18n.iri.IRI;
import org.apache.abdera.i18n.text.UrlEncoding;
import org.apache.abdera.model.Content;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.abdera.model.Link;
import org.apache.abdera.model.Person;
import org.apache.abdera.protocol.server.ProviderHelper;
import org.apache.abdera.protocol.server.RequestContext;
import org.apache.abdera.protocol.server.ResponseContext;
import org.apache.abdera.protocol.server.context.BaseResponseContext;
import org.apache.abdera.protocol.server.context.EmptyResponseContext;
import org.apache.abdera.protocol.server.context.ResponseContextException;
import org.apache.abdera.protocol.server.impl.AbstractCollectionAdapter;
import org.apache.abdera.util.MimeTypeHelper;

/**
 * Collection Adapter for the repository hierarchy (repositories, folders and projects)
 */
public class HierarchyCollectionAdapter extends AbstractCollectionAdapter
{
	/**
	 * Sets the rest service used to access the repository
	 * @param rest_service
	 */
	public void setRestService(RestService rest_service) {
		this.restService = rest_service;
	}

	/**
	 * Shared by every request handler below; it stays null until setRestService is called.
	 */
	private RestService restService;

	/**
	 * Sent as the "collection" URL parameter in every link this adapter builds, so the links route
	 * back to this adapter.
	 */
	public final static String RESOURCE_URL = "hierarchy";

	private static final String TITLE = "Repository Root";
	private static final String CHILD_TITLE = "Children";
	private static final String SUMMARY = "Hierarchy Resource";

	/**
	 * Keeps a feed's id apart from the entry id of the same node: urn X gives the feed id
	 * "X-children", and the repository level gives "ROOT-children".
	 */
	private static final String CHILDREN_ID_SUFFIX = "-children";
	
	/**
	 * Returns the url of the root collection
	 */
	public String getHref(RequestContext request)
	{
		Map<String, Object> urlParams = new HashMap<String,Object> ();
		urlParams.put("collection", RESOURCE_URL);
		// Uses the "rootCollection" route, which takes no urn, so the href always points at the
		// repository level.
		return request.urlFor("rootCollection", urlParams);
	}

	/**
	 * Returns the licensed user name of the current session
	 */
	public String getAuthor(RequestContext request) throws ResponseContextException
	{
		// Used as the author of feeds; makeEntry reads the same value straight from the session
		// context.
		return UserSession.getUserSessionContext().getLicensedUsername();
	}

	/**
	 * Returns the urn given in the request's "urn" parameter
	 */
	public String getId(RequestContext request)
	{
		String urnEncodedString = request.getTarget().getParameter("urn");
		// The parameter arrives URL-encoded. Decoding it and parsing it as a TorlavexUrn returns
		// the urn in its canonical string form, not the raw request text.
		String urnString = UrlEncoding.decode(urnEncodedString);
		Urn urn = new TorlavexUrn(urnString);
		return urn.toUrnString();
	}
		
	/**
	 * Returns the collection title
	 */
	public String getTitle(RequestContext request)
	{
		return HierarchyCollectionAdapter.TITLE;
	}

	/**
	 * @see org.apache.abdera.protocol.server.CollectionAdapter#getFeed(org.apache.abdera.protocol.server.RequestContext)
	 */
	public ResponseContext getFeed(RequestContext request)
	{
		try
		{
			// A missing urn means the repository level. A given urn is turned into a guid so that
			// makeFeed can tell the two cases apart by a null check.
			Urn urn = DOORSConstants.getUrnFromParam(request);
			Guid rootGuid = null;
			if (null != urn) {
				rootGuid = this.restService.getGuid(urn);
			}
			Feed feed = this.makeFeed(request, rootGuid);
			return this.buildGetFeedResponse(feed);
	 	}
	 	catch (RestException re) {
			return ExceptionResponseBuilder.createRestFailureResponse(request, re);
		}
	 	catch (MultiRestException mre) {
			return ExceptionResponseBuilder.createMultiRestErrorResponse(request, mre);
		}
	 	catch (Throwable t) {
			return ExceptionResponseBuilder.createUnknownFailureResponse(request, t);
		}
	}

	/**
	 * Builds a feed
	 * @param request
	 * @param rootGuid
	 * @return
	 * @throws ResponseContextException
	 */
	protected Feed makeFeed(RequestContext request, Guid rootGuid) throws ResponseContextException
	{
		Factory factory = request.getAbdera().getFactory();
		Feed feed = factory.newFeed();
		Map<String,Object> urlParams = new HashMap<String,Object>();

		// Process children
		String urnString;
		// A null guid selects the repository level, which lists one root entry per visible
		// repository instead of the children of a node.
		if (null == rootGuid) {
			/*
			 * Root is the repositories level. Show them all
			 */
			urnString = "ROOT";
			// Only repositories that the configuration marks visible are considered; the session
			// check below narrows the list further.
			Configuration configuration = ConfigurationImpl.getInstance();
			List<Urn> visibleRepositoryUrns = configuration.visibleRepositoryUrns();
			for (Urn repositoryUrn : visibleRepositoryUrns) {
				// A login opens one repository: the others have no credentials in the session to be read with.
				if (null == UserSession.getUserNameForUrn(repositoryUrn)) {
					continue;
				}
				// The root guid is turned back into a urn because getBasicDetails takes a urn.
				Guid guid = this.restService.getRootGuid(repositoryUrn);
				Urn rootUrn = this.restService.getUrn(guid);
				TreeNode rootNode = this.restService.getBasicDetails(rootUrn);
				Entry entry = this.makeEntry(request, rootNode);
				feed.addEntry(entry);
			}
		}
		else {
			/*
			 * Show the children of this guy
			 */
			Urn rootUrn = this.restService.getUrn(rootGuid);
			// A null child list is allowed; processChildren then adds no entries and the feed
			// stays empty.
			List<TreeNode> childResults = this.restService.getChildrenBasicDetails(rootUrn);
			urnString = rootUrn.toUrnString();
			this.processChildren(request, feed, childResults);
		}

		// Now the feed properties
		feed.setId(urnString + CHILDREN_ID_SUFFIX);
		feed.setTitle(CHILD_TITLE);
		feed.setUpdated(new Date());
		feed.addAuthor(getAuthor(request));
		urlParams.put("collection", RESOURCE_URL);
		urlParams.put("urn", urnString);
		// The self link uses the "collection" route with the same urn string, so the
		// repository-level feed links to urn=ROOT.
		feed.addLink(request.urlFor("collection", urlParams), "self");
		return feed;
	}

	/**
	 * Process containers
	 * @param request
	 * @param feed
	 * @param childResults
	 * @throws ResponseContextException 
	 */
	private void processChildren(RequestContext request,
							     Feed feed,
								 List<TreeNode> childResults)
			throws ResponseContextException {

		if (childResults != null) {
			for (TreeNode child : childResults) {
				// Information objects and baseline entries are left out, so the feed shows only
				// container-like nodes such as folders, projects and documents.
				if ((child.getType() != Node.Type.INFORMATION_OBJECT) && (child.getType() != Node.Type.BASELINE_ENTRY)) {
					Entry entry = this.makeEntry(request, child);
					feed.addEntry(entry);
				}
			}
		}
	}

	/**
	 * Builds an entry for the feed from a node
	 * @param request
	 * @param treeNode 
	 * @return
	 * @throws ResponseContextException
	 */
	protected Entry makeEntry(RequestContext request, TreeNode treeNode) throws ResponseContextException
	{
		// The author set below comes from this session context, the same value that getAuthor
		// returns.
		UserSessionContext userSessionContext = UserSession.getUserSessionContext();
		Factory factory = request.getAbdera().getFactory();
		Entry entry = factory.newEntry();

		// Node representation (urn is the object id) 
		String urnString = this.restService.getUrn(treeNode.getGuid()).toUrnString();
		HashMap<String,Object> urlParams = new HashMap<String,Object>();
		urlParams.put("collection", RESOURCE_URL);
		urlParams.put("urn", urnString);
		// The entry id is the node's urn string, the same value that putEntry later compares with
		// the id in the request body.
		entry.setId(urnString);
		// Any node that is not a document gets out-of-line content pointing to its own children
		// feed, so a client can walk down the tree. A document gets only the plain text "Hierarchy
		// Resource" and no child link.
		if (treeNode.getType() != Node.Type.DOCUMENT) {			
			String linkIri = request.urlFor("collection", urlParams);
			entry.setContent(new IRI(linkIri), "application/atom+xml");
			entry.setSummary(SUMMARY);
		}
		else {
			entry.setContent(SUMMARY);
		}

		// Now the entry links (atom)
		String linkIri = request.urlFor("entry", urlParams);
		// The self link uses the "entry" route, while the content link above uses the "collection"
		// route with the same parameters.
		entry.addLink(linkIri, "self");

		entry.setTitle(treeNode.getPrimaryAttributeValue());
		// The updated time is the time of the request, not the node's own modification time, so
		// HEAD reports a new time on every call.
		entry.setUpdated(new Date());
		entry.addAuthor(userSessionContext.getLicensedUsername());
		// The node type name is exposed under this namespace; createNonMediaEntry reads the same
		// extension back to choose between a project and a folder.
		entry.addSimpleExtension ("http://www.torlavex.com/rdm/doors-syntax", "node-type", "doors", treeNode.getType().name());

		return entry;
	}

	/**
	 * @see org.apache.abdera.protocol.server.CollectionAdapter#deleteEntry(org.apache.abdera.protocol.server.RequestContext)
	 */
	public ResponseContext deleteEntry(RequestContext request)
	{
		Urn urn = DOORSConstants.getUrnFromParam(request);
		if (null == urn) {
			// Without a urn there is nothing to delete, so the request is answered with 400.
			return ProviderHelper.badrequest(request);
		}
		try {
			// Every exception from the removal, whatever its cause, is reported as 404; a success
			// returns 204 with no body.
			this.restService.removeContainer(urn);
			return new EmptyResponseContext(204);
		}
		catch (Exception e) {
			return new EmptyResponseContext(404);
		}
	}

	/**
	 * @see org.apache.abdera.protocol.server.CollectionAdapter#getEntry(org.apache.abdera.protocol.server.RequestContext)
	 */
	public ResponseContext getEntry(RequestContext request)
	{
		try
		{
			Urn urn = DOORSConstants.getUrnFromParam(request);
			if (null == urn) {
				return ProviderHelper.badrequest(request);
			}
			// An unknown urn surfaces as an exception from the service and is mapped by the catch
			// blocks below.
			TreeNode rootEntry = this.restService.getBasicDetails(urn);
			Entry entry = this.makeEntry(request, rootEntry);
			return this.buildGetEntryResponse(request, entry);
	 	}
	 	catch (RestException re) {
			return ExceptionResponseBuilder.createRestFailureResponse(request, re);
		}
	 	catch (MultiRestException mre) {
			return ExceptionResponseBuilder.createMultiRestErrorResponse(request, mre);
		}
	 	catch (Throwable t) {
			return ExceptionResponseBuilder.createUnknownFailureResponse(request, t);
		}
	}
	
	/**
	 * @see org.apache.abdera.protocol.server.CollectionAdapter#headEntry(org.apache.abdera.protocol.server.RequestContext)
	 */
	public ResponseContext headEntry(RequestContext request)
	{
		try
		{
			Urn urn = DOORSConstants.getUrnFromParam(request);
			if (null == urn) {
				return ProviderHelper.badrequest(request);
			}
			TreeNode rootEntry = this.restService.getBasicDetails(urn);
			Entry entry = this.makeEntry(request, rootEntry);
			if (entry != null) {
				// HEAD is built only from the title and the updated time, and the updated time is
				// the time of the request.
				return this.buildHeadEntryResponse(request, entry.getTitle(), entry.getUpdated());
			}
			else {
				return new EmptyResponseContext(404);
			}
	 	}
	 	catch (RestException re) {
			return ExceptionResponseBuilder.createRestFailureResponse(request, re);
		}
	 	catch (MultiRestException mre) {
			return ExceptionResponseBuilder.createMultiRestErrorResponse(request, mre);
		}
	 	catch (Throwable t) {
			return ExceptionResponseBuilder.createUnknownFailureResponse(request, t);
		}
	}

	/**
	 * @see org.apache.abdera.protocol.server.CollectionAdapter#postEntry(org.apache.abdera.protocol.server.RequestContext)
	 */
	public ResponseContext postEntry(RequestContext request) {
		// The urn parameter names the parent under which the new container is created.
		Urn urn = DOORSConstants.getUrnFromParam(request);
		if (null == urn) {
			return ProviderHelper.badrequest(request);
		}
		return this.createNonMediaEntry(request, urn);
	}

	/**
	 * Creates a project if the creation type is PROJECT, otherwise a folder, under the parent urn
	 */
	public Urn postEntry(String title,
		     String summary,
		     Date updated,
		     List<Person> authors,
		     Content content,
		     String creationType,
		     Urn parentUrn) throws ResponseContextException
	{
		// Only the exact string "PROJECT" creates a project. Any other value, including null when
		// the extension is missing, creates a folder. For example, "FOLDER" or "project" both give
		// a folder.
		return this.restService.createFolderOrProject(title, Node.Type.PROJECT.name().equals(creationType), parentUrn);
	}

	/**
	 * Creates a container from the posted entry under the given parent
	 * @param request
	 * @param parentUrn
	 * @return
	 */
	protected ResponseContext createNonMediaEntry(RequestContext request, Urn parentUrn) {
		try {
			// A missing body gives 400, and an entry that ProviderHelper rejects as invalid also
			// gives 400.
			Entry entry = this.getEntryFromRequest(request);
			if (entry != null) {

				if (!ProviderHelper.isValidEntry(entry))
					return new EmptyResponseContext(400);

				// Any updated time the client sent is replaced with the server time before the
				// create call.
				entry.setUpdated(new Date());

				Urn returnUrn = this.postEntry(
						entry.getTitle(),
						entry.getSummary(),
						entry.getUpdated(),
						entry.getAuthors(),
						entry.getContentElement(),
						entry.getSimpleExtension ("http://www.torlavex.com/rdm/doors-syntax", "node-type", "doors"),
						parentUrn);
					// The client's id is replaced with the urn the service assigned, so the entry
					// returned to the client carries the server's id.
					entry.getIdElement().setValue(returnUrn.toUrnString());
	
				// Set Edit link
				HashMap<String,Object> urlParams = new HashMap<String,Object>();
				urlParams.put("collection", RESOURCE_URL);
				urlParams.put("urn", returnUrn.toUrnString());
				String linkIri = request.urlFor("entry", urlParams);
				// The edit link is added and then read back so that its href, which may be
				// relative, can be resolved against the request URI into the absolute Location.
				entry.addLink(linkIri, "edit");					
				Link link = entry.getEditLink();
				IRI absolute = request.getResolvedUri().resolve(link.getHref());

				/*
				 * Build the response
				 */
				return buildCreateEntryResponse(absolute.toString(), entry);
			} 
			else {
				return new EmptyResponseContext(400);
			}
		} 
		catch (ResponseContextException resp) {
			// Only ResponseContextException becomes a response here; any other exception leaves
			// the method.
			return createErrorResponse(resp);
		}
	}

	/**
	 * Build an appropriate rest response for a "create-entry" call 
	 * @param link
	 * @param entry
	 * @return
	 */
    protected ResponseContext buildCreateEntryResponse(String link, Entry entry) {
        @SuppressWarnings("unchecked")
        BaseResponseContext<Entry> rc = new BaseResponseContext(entry);
        // Content-Location is set to the same URL as Location because the response body is the
        // created entry itself.
        rc.setLocation(link);
        rc.setContentLocation(rc.getLocation().toString());
        // The ETag is computed from the entry after its id and edit link were set, so it matches
        // what the client receives.
        rc.setEntityTag(ProviderHelper.calculateEntityTag(entry));
        rc.setStatus(201);
        return rc;
    }
	
	/**
	 * @see org.apache.abdera.protocol.server.CollectionAdapter#putEntry(org.apache.abdera.protocol.server.RequestContext)
	 */
	public ResponseContext putEntry(RequestContext request)
	{
		try
		{
			// Can't do w/o a urn
			Urn urn = DOORSConstants.getUrnFromParam(request);
			if (null == urn) {
				return ProviderHelper.badrequest(request);
			}

			// Validate urn
			TreeNode child = this.restService.getBasicDetails(urn);

			// Building the stored entry checks that the urn exists and provides the id that the
			// request body must match.
			Entry orig_entry = this.makeEntry(request,child);

			if (orig_entry != null) {

				// Check the mime type
				MimeType contentType = request.getContentType();
				// A request with no content type is accepted; any declared type other than Atom is
				// refused with 415.
				if (contentType != null && !MimeTypeHelper.isAtom(contentType.toString()))
					return new EmptyResponseContext(415);

				Entry entry = this.getEntryFromRequest(request);

				// The body's id must equal the stored urn, otherwise the answer is 409. For
				// example, a PUT to urn A whose body carries id B is refused.
				if (entry != null) {
					
					// Check validity
					if (!entry.getId().equals(orig_entry.getId()))
						return new EmptyResponseContext(409);

					if (!ProviderHelper.isValidEntry(entry))
						return new EmptyResponseContext(400);

					// Update
					this.restService.updateContainer(urn, entry.getTitle(), new Date());
					// Only the title reaches the service, together with the current time; the
					// summary, content and authors in the body are ignored, and the 200 response
					// has no body.
					return new EmptyResponseContext(200);
				}
				else
					return new EmptyResponseContext(400);
			}

			// Reached only when the stored entry could not be built.
			return new EmptyResponseContext(404);
	 	}
	 	catch (RestException re) {
			return ExceptionResponseBuilder.createRestFailureResponse(request, re);
		}
	 	catch (MultiRestException mre) {
			return ExceptionResponseBuilder.createMultiRestErrorResponse(request, mre);
		}
	 	catch (Throwable t) {
			return ExceptionResponseBuilder.createUnknownFailureResponse(request, t);
		}
	}
}
