/*
 * Wraps each call to the repository server in one request/reply exchange over an ErsConnection.
 * Each public operation builds an XML body with ErsStream and usually prefixes security
 * information keyed by the repository id taken from the server URL. It then hands the body to
 * send(), which writes "transaction:body", passes the target module's data identifier and a weight
 * estimate, and wraps the reply in an ErsServerResult. A failed reply is closed and turned into a
 * ServerException. Methods that read the result themselves close it; methods that return it leave
 * closing to the caller. All requests share the connection, URL, credentials and instance
 * identifier that init sets up, so a constructor must run init before any request.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.baseadapter.exception.AdapterException;
import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.datamodel.api.LockInfo;
import com.torlavex.festival.datamodel.api.exception.ObjectLockFailedException;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.datamodel.impl.base.ServerContext;
import com.torlavex.festival.datamodel.impl.base.ServerStatus;
import com.torlavex.festival.datamodel.impl.data.LockId;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.drml.AttachmentVariant;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.InvalidMethodException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.generalservices.identity.InstanceIdentifier;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.util.UrnUtils;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.Collection;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;

/**
 * Nothing in the class synchronizes, and init rewrites every field, so one instance must not be
 * used by several threads at once.
 */
@NotThreadSafe
class ErsComms implements ErsConstants {

    /**
     * Read by getUrlString before almost every request to derive the repository id for the
     * security header, and copied into the context that suspend builds.
     */
    private URI server_uri;
    /**
     * Kept only so suspend can hand the credentials on; the connection receives its own copy in
     * init.
     */
    private String user;
    private String password;
    
    /**
     * Created by each constructor just before init. close sets it to null, after which any request
     * that reaches sendAndReceive throws NullPointerException.
     */
    public ErsConnection connection;

	/**
	 * Taken from the global configuration in init and used only by requestLock;
	 * registerActiveSessions uses its own parameter of the same name instead.
	 */
	private InstanceIdentifier instanceIdentifier; 

    /**
     * The URL is parsed with the escaped flag false, so it is taken as unescaped text. A malformed
     * URL becomes an AdapterException with reason INVALID_URL that carries the URL. A failure to
     * open the connection does not surface here, because init logs it and returns.
     */
    ErsComms (String url, String user, String password) {

        try {
            connection = new ErsConnection();
            init(new URI(url, false), user, password);
        } catch (URIException ue) {
            throw new AdapterException(AdapterException.Reason.INVALID_URL,
                    new Object[] { url });
        }    
    }

    /**
     * Builds exactly the same state as the three-argument constructor from url, user and password.
     */
    ErsComms (String url, String user, String password, String connectionName) {

        try {
            connection = new ErsConnection();
            init(new URI(url, false), user, password);
        } catch (URIException ue) {
            throw new AdapterException(AdapterException.Reason.INVALID_URL,
                    new Object[] { url });
        }    
    }
    
	/**
	 * A URIException is rethrown as an unchecked InternalException, so the many request builders
	 * that call this need no checked-exception handling.
	 */
	String getUrlString() {
		try {
			return server_uri.getURI();
		} catch (URIException e) {
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, e);
		}
	}
	
    /**
     * This is the counterpart of suspend: it rebuilds a working instance from the URI and
     * credentials held in an ErsServerContext. Any other context type fails the cast and is
     * reported as InvalidMethodException with reason INVALID_CONTEXT.
     */
    ErsComms (ServerContext context) {
        try {
            ErsServerContext ersContext = (ErsServerContext)context;            
            connection = new ErsConnection();
            init(ersContext.getUri(), ersContext.getUser(), ersContext.getPassword());
        } catch (ClassCastException cce) {
            throw new InvalidMethodException(
                    InvalidMethodException.Reason.INVALID_CONTEXT);
        }
    }
    
		    
    /**
     * Any exception from connection.init is logged with the URI and swallowed. The fields are
     * still set, so a bad connection only shows up when the first request is sent.
     */
    public void init(URI uri, String user, String password) {
    	// This runs before the try block, so the instance identifier is set even if opening the
    	// connection fails.
    	instanceIdentifier = ConfigurationImpl.getInstance().getInstanceIdentifier();
        try {
            server_uri = uri;            
            this.user = user;
            this.password = password;
            connection.init(uri.getURI(), user, password);
        } catch (Exception e) {
            LogSystem.error(
                    ErsComms.class, "Failed to open connection to {0}", new Object[]{uri});          
        }        
    }

    /**
     * Only drops the reference; later requests on this instance fail once they reach the
     * connection.
     */
    public void close() {
        // Check for null
        if (null != connection) {
            connection = null;
        }
    }

    /**
     * Returns an ErsServerContext holding this instance's URI and credentials, from which the
     * context constructor opens the connection again.
     */
    public ServerContext suspend() {
        return new ErsServerContext(server_uri, user, password);
    }
    
    /**
     * Sends a PING carrying the test string and closes the reply at once. A failed reply reaches
     * the caller as the ServerException thrown by send.
     */
    public void keepAlive(String testString) { 
    	ErsServerResult sr = send(Transaction.PING, testString, null);
    	sr.close();
    }
    /**
     * Sends PING with an empty payload, so the request is just the transaction name followed by a
     * colon.
     */
    public void keepAlive() { 
    	ErsServerResult sr = send(Transaction.PING, "", null);    	
    	sr.close();
    }

    /**
     * This overload applies the default LIGHT_WEIGHT estimate; it is used by callers that do not
     * name a weight.
     */
    private ErsServerResult send(Transaction tx, String data, String docDataIdentifier) {
    	return send(tx, data, docDataIdentifier, ComputationalWeightEstimate.LIGHT_WEIGHT);
    }
    
    /**
     * This is the single funnel for the normal transactions. For a transaction whose toString is
     * "X", data "<DRX/>" becomes "X:<DRX/>", and null data becomes "X:". The reply is logged in
     * full at debug level before it is parsed. A result is only returned when it is not a failure,
     * so callers never see a failed ErsServerResult.
     */
    private ErsServerResult send(Transaction tx, String data, String docDataIdentifier, ComputationalWeightEstimate weight) {
        String request;
        String response = "";
        ErsServerResult result = null;
        if (null == data) {
            request = tx.toString() + ":";
        } else {
            request = tx.toString() + ":" + data;
        }
        // The module data identifier and weight go to the connection unchanged; null means the
        // request is not tied to one module.
        response = connection.sendAndReceive(request, docDataIdentifier, weight);
        
        LogSystem.debug(this.getClass(), "Server response: {0}", new Object[] {response});
        result = new ErsServerResult(response);
        
        if (result.isFailure()) {
        	// The status is captured before close so the exception can carry it after the result
        	// is released.
        	ServerStatus serverStatus = result.getServerStatus();
        	result.close();
            throw new ServerException(serverStatus);
        }
        
        return result;
    }
    
    /**
     * The guid list is written to a separate COMMAND_XML document and embedded as the VALUE text
     * of an ATTACHMENT element, instead of as child elements of the DRX body. The request is not
     * routed to a module, so the identifier is null.
     */
    public ErsServerResult getAttributeDefinitions(Collection<Guid> guids) {
        ErsStream attachment = new ErsStream(Element.COMMAND_XML);   
        attachment.writeGuidList(Element.ATTRIBUTE_DEFINITION_SET, Element.ATTRIBUTE_DEFINITION_ID, guids);
        ErsStream writer = new ErsStream(Element.DRX);
		
		 // The repository id is recomputed from the server URL on every call, and the security
		 // block is written before any parameters, the same order every builder below follows.
		 String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);       
        
        writer.openElement(Element.ATTACHMENT); 
        writer.writeAttribute(Attribute.VALUE, attachment.toString());

        return send(Transaction.GET_ATTRIBUTE_DEFINITIONS, writer.toString(), null);
    }

    /**
     * Unlike attribute definitions, the type ids go inline under DATA_SET in the DRX body rather
     * than in an attachment.
     */
    public ErsServerResult getAttributeTypes(Collection<Guid> guids) {
        ErsStream writer = new ErsStream(Element.DRX);
		String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);       
        
        writer.openElement(Element.DATA_SET);
        writer.writeGuidList(Element.ATTRIBUTE_TYPE_SET, Element.ATTRIBUTE_TYPE_ID, guids);
        
        return send(Transaction.GET_ATTRIBUTE_TYPES, writer.toString(), null);
    }
    
    /**
     * The HOME attribute of the reply is read as a mandatory guid, and the result is closed only
     * after that guid has been extracted.
     */
    public Guid getDatabaseRootNodes() {
        ErsStream writer = new ErsStream(Element.COMMAND);
        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);
        ErsServerResult sr = send(Transaction.GET_DATABASE_ROOT_NODES, writer.toString(), null);
        XmlResultIterator ri = sr.getIterator();
        Guid rootGuid = ErsXmlUtils.getMandatoryAttributeGuid(ri, Attribute.HOME);
        sr.close();
        return rootGuid; 
    }
    
    /**
     * The depth is written as a decimal string, so level 2 is sent as "2". The request is routed
     * by the root's module data identifier.
     */
    public ErsServerResult getDepthLimitedTree(Guid root, int level) {
        ErsStream writer = new ErsStream(Element.DRX);
        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);       
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.ROOT, root);
        writer.writeAttribute(Attribute.LEVEL, level + "");
        
        // This check runs only with assertions enabled. Without them, a root that is not an
        // ErsGuid fails with ClassCastException at the cast below; the same pattern guards every
        // cast in this class that has an assert.
        assert (root instanceof ErsGuid): "Guid in ErsAdapter is not an ErsGuid " + root;
        
        ErsServerResult result = send(Transaction.GET_DEPTH_LIMITED_TREE, writer.toString(), 
        		((ErsGuid)root).getModuleDataIdentifier());
        return result;
    }

    
    /**
     * Same layout as getAttributeTypes, with KIND_SET and KIND_ID elements in place of the
     * attribute-type elements.
     */
    public ErsServerResult getKinds(Collection<Guid> guids) {
        ErsStream writer = new ErsStream(Element.DRX);
        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);       
        
        writer.openElement(Element.DATA_SET);
        writer.writeGuidList(Element.KIND_SET, Element.KIND_ID, guids);
        
        return send(Transaction.GET_KINDS, writer.toString(), null);
    }

    /**
     * Guids are sent in an attachment, and the request is routed by the module identifier of the
     * first guid in iteration order. For example, guids from modules A and B in that order are all
     * sent to A's module. It uses the heavy weight estimate.
     */
    public ErsServerResult getNodes(Collection<Guid> guids) {
        ErsStream attachment = new ErsStream(Element.COMMAND_XML);   
        attachment.writeGuidList(Element.OBJECT, guids);
        ErsStream writer = new ErsStream(Element.COMMAND);

        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);            
        writer.openElement(Element.ATTACHMENT); 
        writer.writeAttribute(Attribute.VALUE, attachment.toString());
        String docDataIndex = null;
        // An empty collection leaves the identifier null, so the request is sent unrouted with an
        // empty OBJECT list.
        if (guids.size() > 0) {
	        assert (allErsGuids(guids)) : "Guid in ErsAdapter is not an ErsGuid " + guids; 
	        Guid aGuid = guids.iterator().next();
	        assert (aGuid instanceof ErsGuid) : "Guid in ErsAdapter is not an ErsGuid " + aGuid;
	        docDataIndex = ((ErsGuid) aGuid).getModuleDataIdentifier();
	    }

	    ErsServerResult result = send(Transaction.GET_NODES, writer.toString(), docDataIndex, 
	    			ComputationalWeightEstimate.HEAVY_WEIGHT);
        return result;
    }

    /**
     * The explicit LIGHT_WEIGHT matches what the three-argument send would use.
     */
    public ErsServerResult getProjects() {
        ErsStream writer = new ErsStream(Element.COMMAND);
        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId); 
        ErsServerResult result = send(Transaction.GET_PROJECTS, writer.toString(), null, 
    			ComputationalWeightEstimate.LIGHT_WEIGHT);
        return result;
    }

    /**
     * Returns true for an empty collection. It is called only inside assert statements, so it
     * costs nothing when assertions are off.
     */
    private boolean allErsGuids(Collection<Guid> guids) {
    	for (Guid g: guids) {
    		if (!(g instanceof ErsGuid)) return false;
    	}
    	return true;
    }
    
    /**
     * Sends the GET_DOCUMENT transaction with the guid as a string parameter named "guid", routed
     * by that guid's own module identifier.
     */
    public ErsServerResult loadModule(Guid guid) {
        ErsStream writer = new ErsStream(Element.COMMAND);
        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);       
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "guid");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, guid);
        
        assert (guid instanceof ErsGuid) : "Guid in ErsAdapter is not an ErsGuid " + guid;
        
        ErsServerResult result = send(Transaction.GET_DOCUMENT, writer.toString(), 
        		((ErsGuid)guid).getModuleDataIdentifier());
        return result;
    }

    /**
     * The document and view guids go as string parameters named "guid" and "viewID". Routing uses
     * only the document's module identifier, with the default light weight.
     */
    public ErsServerResult getView(Guid document, Guid view) {
        ErsStream writer = new ErsStream(Element.COMMAND);
        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);            
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "guid");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, document);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "viewID");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, view);
        
        assert (document instanceof ErsGuid) : "Guid in ErsAdapter is not an ErsGuid " + document;
        
        ErsServerResult result = send(Transaction.GET_VIEW, writer.toString(), 
        		((ErsGuid)document).getModuleDataIdentifier());
        return result;
    }    

    /**
     * A null view is sent as an empty viewID string. The startIndex and pageSize parameters are
     * always 0 and -1 whatever the caller wants, and the request is heavy and routed by the
     * document's module.
     */
    public ErsServerResult getViewContent(Guid document, Guid view) {
        ErsStream writer = new ErsStream(Element.COMMAND);
        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);            
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "guid");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, document);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "viewID");
        writer.writeAttribute(Attribute.TYPE, "string");
        if (null != view) {
            writer.writeAttribute(Attribute.VALUE, view);
        } else {
            writer.writeAttribute(Attribute.VALUE, "");
        }
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "startIndex");
        writer.writeAttribute(Attribute.TYPE, "integer");
        writer.writeAttribute(Attribute.VALUE, 0);
        writer.closeElement();

        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "pageSize");
        writer.writeAttribute(Attribute.TYPE, "integer");
        writer.writeAttribute(Attribute.VALUE, -1);
        writer.closeElement();

        assert (document instanceof ErsGuid): "Guid in ErsAdapter is not an ErsGuid " + document;
        
        ErsServerResult result = send(Transaction.GET_VIEW_CONTENT, writer.toString(), 
        		((ErsGuid)document).getModuleDataIdentifier(), ComputationalWeightEstimate.HEAVY_WEIGHT);
        return result;
	}
    

    /**
     * The guid list is parsed from the reply iterator before the result is closed, and the request
     * is not routed to a module.
     */
    public GuidList getServerAttributeDefinitionSet(Guid root) {
        ErsStream writer = new ErsStream(Element.DRX);
        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);       
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.ROOT, root);

		ErsServerResult sr = send(Transaction.GET_SERVER_ATTRIBUTE_DEFINITION_SET, writer.toString(), null);
        XmlResultIterator ri = sr.getIterator();
        GuidList retList = ErsXmlUtils.getGuidList(ri);
        sr.close();
        return retList;
    }
    
    /**
     * The reply is parsed into a GuidList and closed before returning; send has already rejected a
     * failed reply.
     */
    public GuidList getServerAttributeTypeSet(Guid root) {
        ErsStream writer = new ErsStream(Element.DRX);
        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);       
        writer.openElement(Element.PARAM);
		writer.writeAttribute(Attribute.ROOT, root);

        ErsServerResult sr = send(Transaction.GET_SERVER_ATTRIBUTE_TYPE_SET, 
        									writer.toString(), null);
		if (sr.isFailure()) {
			throw new ServerException(sr.getServerStatus());
		}
        
        XmlResultIterator ri = sr.getIterator();
        GuidList retList = ErsXmlUtils.getGuidList(ri);
        sr.close();
        return retList;
	}
    
    /**
     * Same request shape as the set queries, but the result is returned open for the caller to
     * read and close.
     */
    public ErsServerResult getServerBaseInformation(Guid root) {
        ErsStream writer = new ErsStream(Element.DRX);
        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);       
        writer.openElement(Element.PARAM);
		writer.writeAttribute(Attribute.ROOT, root);

        ErsServerResult sr = send(Transaction.GET_SERVER_BASE_INFORMATION, 
        									writer.toString(), null);
		return sr;
	}
    
    /**
     * Carries only the security block, with no parameters, under a COMMAND root.
     */
    public ErsServerResult getHomeDatabaseBaseInformation() {
        ErsStream writer = new ErsStream(Element.COMMAND);
        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);       

        ErsServerResult sr = send(Transaction.GET_HOME_DATABASE_BASE_INFORMATION, 
        									writer.toString(), null);
		return sr;
	}
  
	/**
	 * The reply is parsed into a GuidList and the result is closed before returning.
	 */
	public GuidList getServerKindSet(Guid root) {
        ErsStream writer = new ErsStream(Element.DRX);
        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);       
        writer.openElement(Element.PARAM);
		writer.writeAttribute(Attribute.ROOT, root);

        ErsServerResult sr = send(Transaction.GET_SERVER_KIND_SET, writer.toString(), null);
		if (sr.isFailure()) {
			throw new ServerException(sr.getServerStatus());
		}
        
        XmlResultIterator ri = sr.getIterator();
        GuidList retList = ErsXmlUtils.getGuidList(ri);
        sr.close();
        return retList;
	}
    
    /**
     * The request body is built first, but only LockType.NODE gets past the check below. Any other
     * type throws InternalException CODE_INVARIANT_VIOLATION before anything is sent.
     */
    public ErsServerResult lockNodes(Guid guid, LockInfo.LockType lockType) 
    			throws ObjectLockFailedException {
        ErsStream writer = new ErsStream(Element.DRX);
        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "guid");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, guid);
        writer.closeElement();
        writer.closeElement();
        
        if (LockInfo.LockType.NODE != lockType) {     	
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "LockType NONE requested");
        }
            
        // After the check above, this switch maps NODE to LOCK_NODES, the only mapping it has.
        Transaction tx = null;
        switch (lockType) {	
            case NODE:
                tx = Transaction.LOCK_NODES;
                break;
            default:
            	break;
        }
          
        assert (guid instanceof ErsGuid) : "Guid in ErsAdapter is not an ErsGuid " + guid;
        
        return send(tx, writer.toString(), ((ErsGuid) guid).getModuleDataIdentifier());
	}
    
    /**
     * Wraps the caller's stream in DRX/DATA_SET without a security block, logs a warning on every
     * call, and sends it unrouted.
     */
    public ErsServerResult sendRequest(ErsConstants.Transaction tx, ErsStream req) {
        ErsStream writer = new ErsStream(Element.DRX);
        writer.openElement(Element.DATA_SET);
        writer.addStream(req);
        LogSystem.warn(ErsComms.class, "ErsComms.sendRequest is assuming a docindex of NULL");
        return send(tx, writer.toString(), null);
    }

    /**
     * The caller's compound stream is added directly under DRX, with no DATA_SET wrapper and no
     * security block. A warning is logged each time before the unrouted send.
     */
    public ErsServerResult compoundCommand(ErsCompoundCommandStream req) {
        ErsStream writer = new ErsStream(Element.DRX);
        writer.addStream(req);
        LogSystem.warn(ErsComms.class, "CompoundCommand is assuming a docindex of NULL");
        return send(Transaction.COMPOUND_COMMAND, writer.toString(), null);
    }
    
    /**
     * The guid goes in a NODE attribute of a PARAM element, and the routed result is closed
     * immediately.
     */
    public void releaseLocks(Guid guid) {
        ErsStream writer = new ErsStream(Element.DRX);
        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);       
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NODE, guid);
        
        assert (guid instanceof ErsGuid) : "Guid in ErsAdapter is not an ErsGuid " + guid;
        
        ErsServerResult sr = send(Transaction.RELEASE_LOCKS, writer.toString(), ((ErsGuid)guid).getModuleDataIdentifier());
        sr.close();
	}
    
    /**
     * Same single "guid" string parameter as loadModule, under the GET_TYPED_GUID transaction; the
     * result is returned open.
     */
    public ErsServerResult getTypedGuid(Guid guid) {
        ErsStream writer = new ErsStream(Element.COMMAND);
        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "guid");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, guid);
        
        assert (guid instanceof ErsGuid) : "Guid in ErsAdapter is not an ErsGuid " + guid;
        
        return send(Transaction.GET_TYPED_GUID, writer.toString(), ((ErsGuid)guid).getModuleDataIdentifier());
	}
    
    /**
     * The guid is written with the one-argument writeAttribute inside
     * DATA_SET/ATTRIBUTE_DEFINITION_SET/ATTRIBUTE_DEFINITION_ID. The request is routed by the
     * guid's module, and the result is closed at once.
     */
    public void hardDeleteAttributeDefinitions(Guid guid) {
	    ErsStream writer = new ErsStream(Element.DRX);
	    String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);       
	    writer.openElement(Element.DATA_SET);
	    writer.openElement(Element.ATTRIBUTE_DEFINITION_SET);
	    writer.openElement(Element.ATTRIBUTE_DEFINITION_ID);
	    writer.writeAttribute(guid);
	    
	    assert (guid instanceof ErsGuid) : "Guid in ErsAdapter is not an ErsGuid " + guid;
	    
        ErsServerResult sr = send(Transaction.HARD_DELETE_ATTRIBUTE_DEFINITIONS, writer.toString(), 
        							((ErsGuid)guid).getModuleDataIdentifier());
	    sr.close();
	}
	
    /**
     * Sends HARD_DELETE_ATTRIBUTE_TYPES with the guid nested in
     * DATA_SET/ATTRIBUTE_TYPE_SET/ATTRIBUTE_TYPE_ID, routed by its module, and closes the result.
     */
    public void hardAttributeTypes(Guid guid) {
        ErsStream writer = new ErsStream(Element.DRX);
	    String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);       
        writer.openElement(Element.DATA_SET);
        writer.openElement(Element.ATTRIBUTE_TYPE_SET);
        writer.openElement(Element.ATTRIBUTE_TYPE_ID);
        writer.writeAttribute(guid);
        
        assert (guid instanceof ErsGuid) : "Guid in ErsAdapter is not an ErsGuid " + guid;
        
        ErsServerResult sr = send(Transaction.HARD_DELETE_ATTRIBUTE_TYPES, writer.toString(), 
        							((ErsGuid)guid).getModuleDataIdentifier());
        sr.close();
	}

    /**
     * Sends HARD_DELETE_KINDS with the guid nested in DATA_SET/KIND_SET/KIND_ID, routed by its
     * module, and closes the result.
     */
    public void hardDeleteKinds(Guid guid) {
        ErsStream writer = new ErsStream(Element.DRX);
        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);       
        writer.openElement(Element.DATA_SET);
        writer.openElement(Element.KIND_SET);
        writer.openElement(Element.KIND_ID);
        writer.writeAttribute(guid);
        
        assert (guid instanceof ErsGuid) : "Guid in ErsAdapter is not an ErsGuid " + guid;
        
        ErsServerResult sr = send(Transaction.HARD_DELETE_KINDS, writer.toString(), 
        							((ErsGuid)guid).getModuleDataIdentifier());
        sr.close();
	}
    
    /**
     * Each guid becomes its own OBJECT element in iteration order; an empty collection sends an
     * empty DATA_SET. The request is not routed, and a warning is logged on every call.
     */
    public ErsServerResult softDelete(Collection<Guid> guids) {
        ErsStream writer = new ErsStream(Element.DRX);
        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);       

        writer.openElement(Element.DATA_SET);

        // loop through all the guids and add them
        // to the SoftDelete command.
        for (Guid guid : guids) {
            writer.openElement(Element.OBJECT);
            writer.writeAttribute(guid);
            writer.closeElement();
        }
        
        LogSystem.warn(ErsComms.class, "SoftDelete is assuming a docIndex of NULL.  This probably isn't right");
        return send(Transaction.SOFT_DELETE, writer.toString(), null);
    }

    /**
     * Each search argument is sent as a typed named parameter. A null viewId or endObject becomes
     * an empty string, while startObject is written as given. The search is heavy and routed by
     * the document's module.
     */
    public ErsServerResult find(Guid documentId, Guid viewId, String searchTerm, Guid startObject, Guid endObject,
                                boolean isRegExp, boolean matchCase, boolean backwards) {        
        ErsStream writer = new ErsStream(Element.COMMAND);
        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);            
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "guid");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, documentId);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "viewID");
        writer.writeAttribute(Attribute.TYPE, "string");
        if (null != viewId) {
            writer.writeAttribute(Attribute.VALUE, viewId);
        } else {
            writer.writeAttribute(Attribute.VALUE, "");
        }

        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "searchTerm");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, searchTerm);
        writer.closeElement();

        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "startObject");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, startObject);
        writer.closeElement();

        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "endObject");
        writer.writeAttribute(Attribute.TYPE, "string");
        if (null != endObject) {
            writer.writeAttribute(Attribute.VALUE, endObject);
        } else {
            writer.writeAttribute(Attribute.VALUE, "");
        }
        writer.closeElement();

        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "isRegExp");
        writer.writeAttribute(Attribute.TYPE, "boolean");
        writer.writeAttribute(Attribute.VALUE, isRegExp);
        writer.closeElement();

        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "matchCase");
        writer.writeAttribute(Attribute.TYPE, "boolean");
        writer.writeAttribute(Attribute.VALUE, matchCase);
        writer.closeElement();

        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "backwards");
        writer.writeAttribute(Attribute.TYPE, "boolean");
        writer.writeAttribute(Attribute.VALUE, backwards);
        writer.closeElement();
        
        // With assertions enabled, all four guid arguments must be non-null ErsGuids, because
        // instanceof is false for null.
        assert (documentId instanceof ErsGuid) : "documentId Guid in ErsAdapter is not an ErsGuid " + documentId;
        assert (viewId instanceof ErsGuid) : "viewId Guid in ErsAdapter is not an ErsGuid " + documentId;
        assert (startObject instanceof ErsGuid) : "startObject Guid in ErsAdapter is not an ErsGuid " + documentId;
        assert (endObject instanceof ErsGuid) : "endObject Guid in ErsAdapter is not an ErsGuid " + documentId;
        
        ErsServerResult result = send(Transaction.FIND, writer.toString(), 
        				((ErsGuid)documentId).getModuleDataIdentifier(), ComputationalWeightEstimate.HEAVY_WEIGHT);
        return result;
    }

    /**
     * The role guid goes in a ROLE attribute. The request is sent unrouted with a logged warning,
     * and the result is closed at once.
     */
    public void setTargetRole(Guid role) {
        ErsStream writer = new ErsStream(Element.DRX);
        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);       
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.ROLE, role);
        LogSystem.warn(ErsComms.class, "SetTargetRole is assuming a docIndex of NULL.  This probably isn't right");
        ErsServerResult result = send(Transaction.SET_TARGET_ROLE, writer.toString(), null);
        result.close();
    }
    
    /**
     * This bypasses send(): the caller gets the raw response text, the script's bare result; a
     * failure reply is turned into a ServerException with the server's status.
     */
    public String runDXL(DxlCommand command) {
        // The command text is embedded as the VALUE of a string parameter named "dxlfragment".
        String dxlFragment = command.getCommand();
        ErsStream writer = new ErsStream(Element.COMMAND);
        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);            
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "dxlfragment");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, dxlFragment);
        
        String response = "";
        String data = writer.toString();
        // The literal "RunDXL:" prefix plays the role that send gives to the transaction name. The
        // request is never routed and is always heavy.
        if (null == data) {
            response = connection.sendAndReceive("RunDXL:", (String)null, ComputationalWeightEstimate.HEAVY_WEIGHT);
        } else {
            response = connection.sendAndReceive("RunDXL:" + data, (String)null, ComputationalWeightEstimate.HEAVY_WEIGHT);
        }
        // Only a reply that starts with "<DRX" is parsed and checked for failure; any other reply
        // is returned as plain text without being examined.
        if (response.startsWith("<DRX")) {
            ErsServerResult result = new ErsServerResult(response);
            if (result.isFailure()) {
                throw new ServerException(result.getServerStatus());
            }
        }
        return response;
    }

    /**
     * Five typed parameters are written in a fixed order. Because lockId.toString() is called
     * directly, a null lockId throws NullPointerException before anything is sent. The edit is
     * heavy and routed by the object's module.
     */
    public ErsServerResult editObject(String val, Guid objectGuid, Guid attrDefGuid, LockId lockId, boolean releaseLock) {
        ErsStream writer = new ErsStream(Element.COMMAND);
        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);       
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "newVal");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, val);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "objectGuid");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, objectGuid);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "attrdefGuid");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, attrDefGuid);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "lockId");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, lockId.toString());
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "releaseLock");
        writer.writeAttribute(Attribute.TYPE, "boolean");
        writer.writeAttribute(Attribute.VALUE, releaseLock);
        writer.closeElement();

        assert (objectGuid instanceof ErsGuid) : "Guid in ErsAdapter is not an ErsGuid " + objectGuid;
        
        String docDataIndex = ((ErsGuid)objectGuid).getModuleDataIdentifier();
        ErsServerResult result = send(Transaction.EDIT_OBJECT_ATTRIBUTE, writer.toString(), 
        		docDataIndex, ComputationalWeightEstimate.HEAVY_WEIGHT);
        return result;
    }
    
    /**
     * The lock request carries the current user session's universal identifier and this instance's
     * identifier from init, so the server can tie the lock to both. A null attribute definition is
     * sent as an empty string.
     */
    public ErsServerResult requestLock(Guid objectGuid, Guid attrDefGuid) {
        ErsStream writer = new ErsStream(Element.COMMAND);
        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);       
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "objectGuid");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, objectGuid);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "sessionId");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, UserSession.getUserSessionContext().getUniversalSessionIdentifier());
        writer.closeElement();    

        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "instanceId");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, instanceIdentifier.getInstanceId());
        writer.closeElement();    
   
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "attrdefGuid");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, (attrDefGuid == null) ? "" : attrDefGuid.toString());
        writer.closeElement();
        
        assert (objectGuid instanceof ErsGuid) : "Guid in ErsAdapter is not an ErsGuid " + objectGuid;
        
        String docDataIndex = ((ErsGuid)objectGuid).getModuleDataIdentifier();
        ErsServerResult result = send(Transaction.REQUEST_LOCK, writer.toString(),
        															docDataIndex, ComputationalWeightEstimate.HEAVY_WEIGHT);
        return result;
    }

    /**
     * Both preconditions are asserted before any work. A null attribute definition is sent as an
     * empty string, and the release is heavy and routed by the object's module.
     */
    public ErsServerResult releaseLock(Guid objectGuid, Guid attrDefGuid, String lockId) {
	     assert (objectGuid instanceof ErsGuid) : "Guid in ErsAdapter is not an ErsGuid " + objectGuid;
	     assert (lockId != null) : "null lockId in ErsAdapter";
	     
        ErsStream writer = new ErsStream(Element.COMMAND);
        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);       
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "objectGuid");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, objectGuid);
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "attrdefGuid");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, (attrDefGuid == null) ? "" : attrDefGuid.toString());
        writer.closeElement();
        
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "lockId");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, lockId);
        writer.closeElement();
        
        assert (objectGuid instanceof ErsGuid) : "Guid in ErsAdapter is not an ErsGuid " + objectGuid;
        
        String docDataIndex = ((ErsGuid)objectGuid).getModuleDataIdentifier();
        ErsServerResult result = send(Transaction.RELEASE_LOCK, writer.toString(), 
        		docDataIndex, ComputationalWeightEstimate.HEAVY_WEIGHT);
        return result;
    }

	/**
	 * Each session id becomes a SESSION element in an attachment, so an empty list sends an empty
	 * attachment. The instance id comes from the parameter, not the field, and its parameter name
	 * is Attribute.INSTANCE_ID's string form.
	 */
	public void registerActiveSessions(InstanceIdentifier instanceIdentifier, List<String> activeSessions) {
		ErsStream attachment = new ErsStream(Element.COMMAND_XML);   

		for (String activeSession: activeSessions) {
			attachment.openElement(Element.SESSION);
			attachment.writeAttribute(Attribute.ID, activeSession);
			attachment.closeElement();
		}
		
        ErsStream writer = new ErsStream(Element.COMMAND);
        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);       
        
        writer.openElement(Element.ATTACHMENT); 
        writer.writeAttribute(Attribute.VALUE, attachment.toString());
        writer.closeElement();

        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, Attribute.INSTANCE_ID.toString());
        writer.writeAttribute(Attribute.TYPE, "String");
        writer.writeAttribute(Attribute.VALUE, instanceIdentifier.getInstanceId());
        writer.closeElement();
        
        writer.closeElement();

        ErsServerResult result = send(Transaction.REGISTER_ACTIVE_SESSIONS, writer.toString(), null,
        								ComputationalWeightEstimate.LIGHT_WEIGHT);
        result.close();		
	}
	
	/**
	 * Sends PING_EXCEPTION with an empty payload and closes the reply; any failure status comes
	 * back as the ServerException thrown by send.
	 */
	public void pingException() {
    	ErsServerResult sr = send(Transaction.PING_EXCEPTION, "", null, ComputationalWeightEstimate.LIGHT_WEIGHT);
    	sr.close();		
	}
	
    /**
     * Guids travel in an attachment, and routing follows getNodes, using the first guid's module
     * or null when the list is empty. The view is sent under a parameter named "guid", with a null
     * view written as an empty string.
     */
    public ErsServerResult getDeferredData(List<Guid> guids, Guid view) {
        ErsStream attachment = new ErsStream(Element.COMMAND_XML);   
        attachment.writeGuidList(Element.OBJECT, guids);
        ErsStream writer = new ErsStream(Element.COMMAND);

        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);            
        writer.openElement(Element.ATTACHMENT); 
        writer.writeAttribute(Attribute.VALUE, attachment.toString());
        writer.closeElement();
        
        String docDataIndex = null;
        if (guids.size() > 0) {
	        assert (allErsGuids(guids)) : "Guid in ErsAdapter is not an ErsGuid " + guids; 
	        Guid aGuid = guids.iterator().next();
	        assert (aGuid instanceof ErsGuid) : "Guid in ErsAdapter is not an ErsGuid " + aGuid;
	        docDataIndex = ((ErsGuid) aGuid).getModuleDataIdentifier();
	    }
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "guid");
        writer.writeAttribute(Attribute.TYPE, "string");
        if (null != view) {
            writer.writeAttribute(Attribute.VALUE, view);
        } else {
            writer.writeAttribute(Attribute.VALUE, "");
        }
        writer.closeElement();

	    ErsServerResult result = send(Transaction.GET_LAYOUT_DXL, writer.toString(), 
					docDataIndex, ComputationalWeightEstimate.HEAVY_WEIGHT);
        return result;
    }

    /**
     * Reads an object's attachment, named by its reference and state verifier.
     */
    public ErsServerResult getAttachment(Guid objectGuid, String reference, String stateVerifier, AttachmentVariant variant) {
        ErsStream writer = new ErsStream(Element.COMMAND);
        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);
        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "objectGuid");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, objectGuid);
        writer.closeElement();

        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "reference");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, reference);
        writer.closeElement();

        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "stateVerifier");
        writer.writeAttribute(Attribute.TYPE, "string");
        writer.writeAttribute(Attribute.VALUE, stateVerifier);
        writer.closeElement();

        writer.openElement(Element.PARAM);
        writer.writeAttribute(Attribute.NAME, "variant");
        writer.writeAttribute(Attribute.TYPE, "string");
        // variant.toString() is called directly, so a null variant throws NullPointerException
        // before anything is sent.
        writer.writeAttribute(Attribute.VALUE, variant.toString());
        writer.closeElement();

        // No assertion precedes this cast, so a guid that is not an ErsGuid fails here with
        // ClassCastException.
        return send(Transaction.GET_ATTACHMENT, writer.toString(), ((ErsGuid) objectGuid).getModuleDataIdentifier(),
        		ComputationalWeightEstimate.HEAVY_WEIGHT);
    }

    /**
     * Only ServerException is swallowed, and send has already closed a failed result before
     * throwing it. Any other runtime exception, such as one from a null connection, still
     * propagates.
     */
    public void clearCache() {
        ErsStream writer = new ErsStream(Element.COMMAND);
        String initialisationRepositoryId = UrnUtils.getRepositoryFromUrl(getUrlString());
        ErsCommsUtils.addSecurityInformation(writer, initialisationRepositoryId);       

        try {
        	ErsServerResult sr = send(Transaction.CLEAR_CACHE, writer.toString(), null, ComputationalWeightEstimate.HEAVY_WEIGHT);
        	sr.close();
        } catch (ServerException e) {
        	// Server failures on clearing the cache are ignored.
        }
	}

}
