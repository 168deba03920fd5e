/*
 * Handles media uploads to the documents collection. POST and PUT media both stream the request
 * body to RestService.writeDocument and answer with an Atom entry for the stored document; every
 * other entry and feed operation returns a not-allowed response. Each upload gets a new random
 * integration id, which is stored in the session and also passed to the service. Whether the
 * answer is a create or an update depends only on whether a usable urn parameter is present.
 */
package com.torlavex.festival.rest.abdera.composer.collections;

import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;
import com.torlavex.festival.rest.DOORSConstants;
import com.torlavex.festival.rest.RESTConstants;
import com.torlavex.festival.rest.RestService;
import com.torlavex.festival.rest.abdera.RouteConstants;
import com.torlavex.festival.rest.abdera.composer.exceptions.ExceptionResponseBuilder;
import com.torlavex.festival.rest.abdera.composer.helpers.IRIHelper;
import com.torlavex.festival.rest.abdera.composer.model.DocumentConstants;
import com.torlavex.festival.rest.exceptions.MultiRestException;
import com.torlavex.festival.rest.exceptions.RestException;
import com.torlavex.festival.rest.result.DocumentResult;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.abdera.i18n.iri.IRI;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.abdera.protocol.server.ProviderHelper;
import org.apache.abdera.protocol.server.RequestContext;
import org.apache.abdera.protocol.server.ResponseContext;
import org.apache.abdera.protocol.server.context.BaseResponseContext;
import org.apache.abdera.protocol.server.context.ResponseContextException;
import org.apache.abdera.protocol.server.impl.AbstractCollectionAdapter;

public class DocumentCollectionAdapter extends AbstractCollectionAdapter {
	
	/**
	 * Set through the setter before any request; if it is null, writeDocument throws a
	 * NullPointerException, which the Throwable handler turns into an unknown-failure response.
	 */
	private RestService restService;
	// the href in the service (relative to the Context Path)
	public static final String RESOURCE_URL = "documents";
	private static final String TITLE = "Documents Root";

	public void setRestService(RestService restService) {
		this.restService = restService;
	}

	public ResponseContext postMedia(RequestContext request) {
		return buildDocument(request);
	}

	public ResponseContext putMedia(RequestContext request) {
		return buildDocument(request);
	}

	private ResponseContext buildDocument(RequestContext request) {
		try {
			// Null when the urn parameter is absent or equals ROOT; it is then passed to
			// writeDocument as a null parent and selects the create response below.
			Urn urnParam = DOORSConstants.getUrnFromParam(request);
			
			// The same id string goes into the session attribute and into the service call, so
			// both refer to this one upload.
			UUID sessionUUID = UUID.randomUUID();
			request.setAttribute(RequestContext.Scope.SESSION, "integrationId", sessionUUID.toString());

			DocumentResult result = restService.writeDocument(request.getInputStream(), urnParam, sessionUUID.toString());
			
			String urnString = result.getDocUrn().toUrnString();
			IRI feedUri = new IRI(IRIHelper.getFeedIRI(urnString, RESOURCE_URL, request, false));

			Entry entry = request.getAbdera().getFactory().newEntry();

			addEntryDetails(request, entry, feedUri, result);
			addMediaContent(feedUri, entry, result, request);

			// The edit and media links on the entry pass false as the last argument, but the
			// Location header passes true.
			String location = IRIHelper.getEntryIRI(urnString, RESOURCE_URL, request, true);
			// post
			if (null == urnParam) {
				// With no urn, the base class builds the post-media response for the new entry at
				// this location.
				return buildPostMediaEntryResponse(location, entry);
			}
			// put
			else {
				// With a urn, the same entry and location are returned with status 200 rather than
				// a created response.
				BaseResponseContext<Entry> rc = new BaseResponseContext<Entry>(entry);
				rc.setLocation(location);
				rc.setStatus(200);
				return rc;
			}
		} 
		catch (RestException re) {
			return ExceptionResponseBuilder.createRestFailureResponse(request, re);
		}
		catch (MultiRestException mre) {
			return ExceptionResponseBuilder.createMultiRestErrorResponse(request, mre);
		}
		catch (Throwable throwable) {
			return ExceptionResponseBuilder.createUnknownFailureResponse(request, throwable);
		}
	}

	/**
	 * The entry id is the document's urn string, and the updated time is the server's current
	 * time, not a time supplied by the service. Returns the edit link it added.
	 */
	protected String addEntryDetails(RequestContext request, Entry entry, IRI feedIri, DocumentResult docResult) throws ResponseContextException {
		String urnString = docResult.getDocUrn().toUrnString();
		String link = IRIHelper.getEntryIRI(urnString, RESOURCE_URL, request, false);
		entry.addLink(link, RESTConstants.EDIT_LINK_TYPE);
		entry.setId(docResult.getDocUrn().toUrnString());
		entry.setTitle(docResult.getTitle());
		entry.setUpdated(new Date());

		addExtensions(docResult, entry, request);

		return link;
	}

	/**
	 * The mapping href uses the media route with the mapping adapter's collection name, following
	 * "/rest/:collection/:urn.media". For urn "u" it resolves to that collection's "u.media" URL.
	 * The second extension carries the DOORS url exactly as the service returned it.
	 */
	private void addExtensions(DocumentResult docResult, Entry entry, RequestContext request) {
		Element mappingElement = entry.addExtension(DOORSConstants.DOORS_NS, DOORSConstants.DOC_MAPPING_URL, DOORSConstants.DOORS_PREFIX);
		HashMap<String, Object> urlParams = new HashMap<String, Object>();
		urlParams.put(RouteConstants.ROUTE_PARAM_COLLECTION, DocumentMappingCollectionAdapter.RESOURCE_URL);
		urlParams.put(RouteConstants.ROUTE_PARAM_URN, docResult.getDocUrn().toUrnString());
		String mappingIri = request.urlFor(RouteConstants.MEDIA_ROUTE_NAME, urlParams);
		mappingElement.setAttributeValue(DocumentConstants.DocumentAttribute.HREF.getXmlTag(), mappingIri);

		Element doorsUrlElement = entry.addExtension(DOORSConstants.DOORS_NS, DOORSConstants.DOC_URL, DOORSConstants.DOORS_PREFIX);
		doorsUrlElement.setAttributeValue(DocumentConstants.DocumentAttribute.HREF.getXmlTag(), docResult.getDocUrl());
	}

	/**
	 * The entry content src and the edit-media link point at the same media IRI, with content type
	 * text/xml. Returns that link.
	 */
	protected String addMediaContent(IRI feedIri, Entry entry, DocumentResult docResult, RequestContext request) throws ResponseContextException {
		String urnString = docResult.getDocUrn().toUrnString();
		IRI mediaIri = new IRI(IRIHelper.getMediaIRI(urnString, RESOURCE_URL, request, false));
		String mediaLink = mediaIri.toString();
		entry.setContent(mediaIri, RESTConstants.MIME_XML_TYPE);
		entry.addLink(mediaLink, RESTConstants.EDIT_MEDIA_LINK_TYPE);

		return mediaLink;
	}

	@Override
	public String getTitle(RequestContext request) {
		return TITLE;
	}

	/**
	 * Built from the rootCollection route, so with RESOURCE_URL it follows "/rest/documents".
	 */
	@Override
	public String getHref(RequestContext request) {
		Map<String, Object> urlParams = new HashMap<String, Object>();
		urlParams.put(RouteConstants.ROUTE_PARAM_COLLECTION, RESOURCE_URL);
		return request.urlFor(RouteConstants.ROOT_COLLECTION_ROUTE_NAME, urlParams);
	}

	@Override
	public String getAuthor(RequestContext request) throws ResponseContextException {
		UserSessionContext session = UserSession.getUserSessionContext();
		return session.getLicensedUsername();
	}

	@Override
	public String getId(RequestContext request) {
		//a unique uri that will identify the collection - this should be autogenerated or be persisted in a config'
		return null;
	}

	@Override
	public ResponseContext deleteEntry(RequestContext request) {
		return ProviderHelper.notallowed(request);
	}

	@Override
	public ResponseContext getEntry(RequestContext request) {
		return ProviderHelper.notallowed(request);
	}

	@Override
	public ResponseContext getFeed(RequestContext request) {
		return ProviderHelper.notallowed(request);
	}

	@Override
	public ResponseContext postEntry(RequestContext request) {
		return ProviderHelper.notallowed(request);
	}

	@Override
	public ResponseContext putEntry(RequestContext request) {
		return ProviderHelper.notallowed(request);
	}

}
