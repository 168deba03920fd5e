/*
 * Serves a tree of nodes from RmRest as an Atom collection: feeds list a node's children, entries
 * describe single nodes, and POST, PUT and DELETE create, retitle and remove containers. The urn
 * path parameter is URL-decoded into a TorlavexUrn, with the literal ROOT mapped to null. The feed
 * treats null as the list of visible repository roots, and the entry methods answer it with 400.
 * Every link is built with request.urlFor from the resource type and urn, so the provider's
 * templates decide the URL shape. The rmRest field and the resource type must be set before
 * requests arrive.
 */
package com.torlavex.festival.rest;

import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;
import com.torlavex.festival.rmservices.RmRest;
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
import org.apache.abdera.protocol.server.TargetType;
import org.apache.abdera.protocol.server.context.BaseResponseContext;
import org.apache.abdera.protocol.server.context.EmptyResponseContext;
import org.apache.abdera.protocol.server.context.ResponseContextException;
import org.apache.abdera.protocol.server.impl.AbstractCollectionAdapter;
import org.apache.abdera.util.MimeTypeHelper;

public class HierarchyCollectionAdapter extends AbstractCollectionAdapter
      implements ExtendedCollectionInfo {
   
   /**
    * Namespace, prefix and element of the extension that carries a node's type name; makeEntry
    * writes it and createNonMediaEntry reads it to choose project or folder.
    */
   public static final String DOORS_NS = "http://www.torlavex.com/rdm/doors-syntax";
   public static final String DOORS_PREFIX = "doors";
   public static final String DOORS_NODE_TYPE = "node-type";

   /**
    * Urn segment for the top level; buildUrnFromString turns it into null instead of parsing it.
    */
   public static final String ROOT = "ROOT";

   private RmRest rmRest; 

   /**
    * Matched by the workspace manager against the path's resource segment and put into every URL
    * this adapter builds.
    */
   private String resourceType;
   
   public void setRmRest(RmRest rmRest) {
     this.rmRest = rmRest;

   }
   
   // ExtendedCollectionInfo
   
   public String getHref(RequestContext request) {
     // The href always targets ROOT: with resource type x, the collection template gives
     // {target_base}/x/ROOT.
     Map<String, Object> urlParams = new HashMap<String, Object>();
     urlParams.put(DWAProvider.RESOURCE_PARAM, getResourceType());
     urlParams.put(DWAProvider.URN_PARAM, ROOT);
     return request.urlFor(TargetType.TYPE_COLLECTION, urlParams);
   }

   public String getAuthor(RequestContext request) 
                                  throws ResponseContextException {    
     // Uses the licensed username of the current user session, so a session must be bound to the
     // calling thread.
     return UserSession.getUserSessionContext().getLicensedUsername();
   }
    
  /**
   * Unlike buildUrnFromString, ROOT is not special-cased here and is passed straight to
   * TorlavexUrn.
   */
  public String getId(RequestContext request) {
    
    String urnEncodedString = request.getTarget().getParameter(DWAProvider.URN_PARAM);
    // The urn arrives percent-encoded inside a path segment, so it is decoded before parsing.
    String urnString = UrlEncoding.decode(urnEncodedString);
    Urn urn = new TorlavexUrn(urnString);
    return urn.toUrnString();
  }

  public String getTitle(RequestContext request) {
    return "Repository Root";
  }

  //CollectionAdapter
  
  
  public ResponseContext getFeed(RequestContext request) {
    try {
	  // A null urn means ROOT; rootGuid then stays null, and makeFeed lists repository roots
	  // instead of children.
	  Urn urn = getUrnFromParam(request); 
      Guid rootGuid = null;
	  if(null != urn) { 
        rootGuid = rmRest.getGuid(urn);
      }
      Feed feed = makeFeed(request, rootGuid);  
      return buildGetFeedResponse(feed);    
    } catch (ResponseContextException e) {
      return createErrorResponse(e);
    }
  }
  
  private Urn buildUrnFromString(String urnEncodedString) {
	    
	    // Decoding happens before the ROOT check, so an encoded ROOT is also taken as the top
	    // level.
	    String urnString = UrlEncoding.decode(urnEncodedString);
	    if(null != urnString && !urnString.equals(ROOT)) {
	      return new TorlavexUrn(urnString);
	    } else {
	      return null;
	    }
  }

  private Urn getUrnFromParam(RequestContext context) {
    String urnEncodedString = context.getTarget().getParameter(DWAProvider.URN_PARAM);
	return buildUrnFromString(urnEncodedString);    
  }

  /**
   * Both branches set urnString, which then drives the feed id and the self link.
   */
  protected Feed makeFeed(RequestContext request, Guid rootGuid) throws ResponseContextException {
    
    Factory factory = request.getAbdera().getFactory();
    Feed feed = factory.newFeed();
    Map<String, Object> urlParams = new HashMap<String, Object>();
 
    List<TreeNode> childResults;
    String urnString;
    
    // For each configured visible repository, its root guid is resolved back to a urn and then to
    // basic details, giving one entry per repository.
    if(null == rootGuid) {
      urnString =  ROOT;
      Configuration configuration = ConfigurationImpl.getInstance();
      List<Urn> visibleRepositoryUrns = configuration.visibleRepositoryUrns();
      for(Urn repositoryUrn : visibleRepositoryUrns) {
        Guid guid = rmRest.getRootGuid(repositoryUrn);
        Urn rootUrn = rmRest.getUrn(guid);
        TreeNode rootNode = rmRest.getBasicDetails(rootUrn);
        Entry entry = makeEntry(request, rootNode);
        feed.addEntry(entry);
      }
    } else {
      // Below the top level, the node's children become entries, and the node's own urn names the
      // feed.
      Urn rootUrn = rmRest.getUrn(rootGuid);
      childResults = rmRest.getChildrenBasicDetails(rootUrn);
      urnString  = rootUrn.toUrnString();  
      processChildren(request, feed, childResults);
    }

    // The id is the urn plus -children, for example ROOT-children at the top level; the self link
    // points back at this same collection.
    feed.setId(urnString+"-children");
    feed.setTitle("Children");
    feed.setUpdated(new Date());
    feed.addAuthor(getAuthor(request));
    urlParams.put(DWAProvider.RESOURCE_PARAM, getResourceType());
    urlParams.put(DWAProvider.URN_PARAM, urnString);
    feed.addLink(request.urlFor(TargetType.TYPE_COLLECTION, urlParams), "self");

    return feed;
  }
 
  private void processChildren(RequestContext request, Feed feed, List<TreeNode> childResults) throws ResponseContextException {
   
    // A null child list gives an empty feed; information objects and baseline entries are skipped,
    // so only other node types are listed.
    if(childResults != null) {
      for(TreeNode child: childResults) {
        if(!(child.getType() == Node.Type.INFORMATION_OBJECT ||
           child.getType() == Node.Type.BASELINE_ENTRY)) {
          Entry entry = makeEntry(request, child);
          feed.addEntry(entry);
	    }
      }
    }
  }
  
  protected Entry makeEntry(RequestContext request, TreeNode treeNode) throws ResponseContextException {
   
    UserSessionContext userSessionContext = UserSession.getUserSessionContext();
    Factory factory = request.getAbdera().getFactory();
    Entry entry = factory.newEntry();
    
    // The urn comes from the node's guid, not from the request text, so ids and links use the form
    // RmRest returns.
    String urnString = rmRest.getUrn(treeNode.getGuid()).toUrnString();
    Map<String, Object> urlParams = new HashMap<String, Object>();
    urlParams.put(DWAProvider.RESOURCE_PARAM, getResourceType());
    urlParams.put(DWAProvider.URN_PARAM, urnString);
    
    entry.setId(urnString);
    
    // Non-document nodes point their content at their own child collection so a client can descend
    // the tree; documents get fixed text instead.
    if(treeNode.getType() != Node.Type.DOCUMENT) {
      String linkIri = request.urlFor(TargetType.TYPE_COLLECTION, urlParams);
      entry.setContent(new IRI(linkIri), "application/atom+xml");
      entry.setSummary("Hierarchy Resource");
    } else {
      entry.setContent("Document Content will go here");
    }
    
    String linkIri = request.urlFor(TargetType.TYPE_ENTRY, urlParams);
	entry.addLink(linkIri, "self");
    entry.setTitle(treeNode.getPrimaryAttributeValue());
    entry.setUpdated(new Date());
    entry.addAuthor(userSessionContext.getLicensedUsername());
     
    // The type name is sent so clients can tell node kinds apart and send it back when they
    // create.
    entry.addSimpleExtension(DOORS_NS, DOORS_NODE_TYPE, DOORS_PREFIX, treeNode.getType().name());
    
    return entry;  
  }
  
  public String getResourceType() {
	    return resourceType;
  }

  public void setResourceType(String resourceType) {
    this.resourceType = resourceType;
  }
  
  /**
   * ROOT cannot be deleted and gets 400; any failure from removeContainer is answered with an
   * empty 404.
   */
  public ResponseContext deleteEntry(RequestContext request) {
   
    Urn urn = getUrnFromParam(request); 
    if(null == urn) {
       return ProviderHelper.badrequest(request);
    }
    
    try {
      rmRest.removeContainer(urn);
      return new EmptyResponseContext(204);
    } catch(Exception e) {
      return new EmptyResponseContext(404);
    }
  }
  
  public ResponseContext getEntry(RequestContext request) {
    
    try {
      
      Urn urn = getUrnFromParam(request);
      if(null == urn) {
          return ProviderHelper.badrequest(request);
      } 
      
      // The entry is rebuilt from current node details, so it shows the state in RmRest at request
      // time.
      TreeNode rootEntry = rmRest.getBasicDetails(urn);
      Entry entry = makeEntry(request, rootEntry);      
      return buildGetEntryResponse(request, entry);
      
    } catch (ResponseContextException e) {
      return createErrorResponse(e);
    }
  }

  public ResponseContext headEntry(RequestContext request) {
   
    try {
      
      Urn urn = getUrnFromParam(request);
      if(null == urn) {
         return ProviderHelper.badrequest(request);
      } 
       
      TreeNode rootEntry = rmRest.getBasicDetails(urn);
      Entry entry = makeEntry(request, rootEntry);
      
      if (entry != null) { 
        // Updated is the current time, because makeEntry sets it on every build.
        return buildHeadEntryResponse(request, entry.getTitle(), entry.getUpdated());
      }
      return new EmptyResponseContext(404);
    } catch (ResponseContextException e) {
    	return createErrorResponse(e); }
  }
   
   /**
    * POST targets the parent's urn; posting to ROOT is refused with 400.
    */
   public ResponseContext postEntry(RequestContext request) {
     
     Urn urn = getUrnFromParam(request); 
     if(null == urn) {
       return ProviderHelper.badrequest(request);
     }
     return createNonMediaEntry(request, urn);
   }
   
   /**
    * Only the title, creation type and parent reach RmRest; the PROJECT type name creates a
    * project, any other value creates a folder.
    */
   public Urn postEntry(String title, String summary, Date updated, List<Person> authors,
                        Content content, String creationType, Urn parentUrn) 
                                                 throws ResponseContextException {
     // a missing node type creates a folder
     return rmRest.createFolderOrProject(title, (Node.Type.PROJECT.name().equals(creationType)), parentUrn);
   }
   
   protected ResponseContext createNonMediaEntry(RequestContext request, Urn parentUrn) {
     
     try {
       // A missing body or an invalid entry gets 400; updated is reset to now before the create.
       Entry entry = getEntryFromRequest(request);
       if (entry != null) {  
         if ( !ProviderHelper.isValidEntry(entry)) {
           return new EmptyResponseContext(400); 
         } 
         entry.setUpdated(new Date());
         Urn returnUrn = postEntry(
                 entry.getTitle(),
                 entry.getSummary(),
                 entry.getUpdated(),
                 entry.getAuthors(),
                 entry.getContentElement(),
                 entry.getSimpleExtension(DOORS_NS, DOORS_NODE_TYPE, DOORS_PREFIX),
                 parentUrn);
         
         // The returned urn replaces the client's id; an edit link built from it is resolved
         // against the request URI to form the absolute Location.
         entry.getIdElement().setValue(returnUrn.toUrnString());
         Map<String, Object> urlParams = new HashMap<String, Object>();
         urlParams.put(DWAProvider.RESOURCE_PARAM, getResourceType());
         urlParams.put(DWAProvider.URN_PARAM, returnUrn.toUrnString());
         String linkIri = request.urlFor(TargetType.TYPE_ENTRY, urlParams);
         entry.addLink(linkIri, "edit");
         Link link = entry.getEditLink();
         IRI absolute = request.getResolvedUri().resolve(link.getHref());
         return buildCreateEntryResponse(absolute.toString(), entry);
       } else { 
         return new EmptyResponseContext(400);
       }
     } catch (ResponseContextException e) {
       return createErrorResponse(e);
     }
   }
   
   protected ResponseContext buildCreateEntryResponse(String link, Entry entry) {
     // Sends 201 with Location and Content-Location both set to the new entry's absolute URL, plus
     // an entity tag computed from the entry.
     BaseResponseContext<Entry> rc = new BaseResponseContext<Entry>(entry);
     rc.setLocation(link);
     rc.setContentLocation(rc.getLocation().toString());
     rc.setEntityTag(ProviderHelper.calculateEntityTag(entry));
     rc.setStatus(201);
     return rc;
   }
   
   /**
    * Checks run in order: 400 for ROOT, 415 for a non-Atom content type (a missing type passes),
    * 400 for no body, 409 when the body's id differs from the node's urn, and 400 for an invalid
    * entry; after that only the title is written.
    */
   public ResponseContext putEntry(RequestContext request) {
     
    try {
      
      Urn urn = getUrnFromParam(request); 
      if(null == urn) {
         return ProviderHelper.badrequest(request);
      }
      
     TreeNode child = rmRest.getBasicDetails(urn);
     
      Entry orig_entry = makeEntry(request, child);
      if (orig_entry != null) {
        MimeType contentType = request.getContentType();
        if (contentType != null && 
          !MimeTypeHelper.isAtom(contentType.toString())) {
          return new EmptyResponseContext(415);
        }
        Entry entry = getEntryFromRequest(request);
        if (entry != null) {
          if (!entry.getId().equals(orig_entry.getId())) {
            return new EmptyResponseContext(409); 
          } 
          if (!ProviderHelper.isValidEntry(entry)) {
            return new EmptyResponseContext(400); 
          } 
          rmRest.updateContainer(urn, entry.getTitle(), new Date());
          return new EmptyResponseContext(200);
        } else { 
          return new EmptyResponseContext(400);
        }
      } else {
        return new EmptyResponseContext(404);
      }
    } catch (ResponseContextException e) {
      return createErrorResponse(e);
    } catch (Exception e) {
      // Any other failure, such as one thrown by RmRest, becomes 500 here, whereas deleteEntry
      // maps failures to 404.
      return new EmptyResponseContext(500);
    }
   }
}
