/*
 * Resolves repository locations for the web client and returns Spring views: the session's
 * database root tree, project lists, conversions between URNs and GUIDs, and addresses parsed from
 * URLs, URNs or absolute numbers. Each handler asks RmCore or RmAddressing for data and wraps the
 * result in a ModelAndView. The URL, URN and absolute-number handlers all pass their resolved
 * Address to interpretURI. interpretURI checks soft-deletion and picks an object, document, error
 * or empty view. In those three handlers, every exception, including the one interpretURI throws
 * for containers, is caught and returned as an error view with the exception as REASON.
 */
package com.torlavex.dwa.web.mvc.controller;

import com.torlavex.dwa.web.mvc.framework.WebArgumentHandler;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.addressing.ContainerAddress;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.addressing.ObjectAddress;
import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.exception.AddressingException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;
import com.torlavex.festival.rmservices.RmAddressing;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.impl.vo.core.DefaultTreeViewDefinitionImpl;
import com.torlavex.festival.rmservices.impl.vo.core.TreeNodeComparator;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.core.NodeResults;
import com.torlavex.festival.rmservices.vo.core.TreeNode;
import com.torlavex.festival.widget.WebConstants;

import java.net.URI;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Core repository operations (root, filter on projects, etc).
 */
@Immutable
@ThreadSafe
@Controller
public class RepositoryController extends BaseController {
	
	/**
	 * Used only for URN, URI and absolute-number lookups; tree and attribute queries go through
	 * the inherited RmCore.
	 */
	private final RmAddressing rmAddressing;
    
	public RepositoryController(MessageSource messageSource, RmCore rmCore, 
			                     RmView rmView, RmSession rmSession, RmAddressing rmAddressing) {
		super(messageSource, rmCore, rmView, rmSession);
		this.rmAddressing = rmAddressing;
	}

    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView getDatabaseRoot() {	
	
    	// The user session context supplies both the credentials that identify the repository and
    	// the locale used for sorting.
    	UserSessionContext userSessionContext = UserSession.getUserSessionContext();

        // Stays null when the session holds no credentials. The assertions only run when
        // assertions are enabled, so otherwise a null URN is passed to getRootGuid.
        Urn repositoryUrn = null;
        assert userSessionContext.getCredentials().size() == 1 ;
        // Only the first credential is used
        Iterator iterator = userSessionContext.getCredentials().iterator();
        if (iterator.hasNext()) {
        	Credentials userCreds = (Credentials)iterator.next();
            repositoryUrn = userCreds.getRepositoryUrn();
        }
        assert null != repositoryUrn;

        // The root GUID is looked up per request from the repository URN, then expanded with the
        // default tree view definition to get the top-level nodes.
        Guid databaseRoot = getRmCore().getRootGuid(repositoryUrn);
        NodeResults<TreeNode> docTree = getRmCore().getTreeRoot(new DefaultTreeViewDefinitionImpl(), databaseRoot); 

        List<TreeNode> treeNodes = docTree.getNodes();
        TreeNodeComparator treeNodeComp = new TreeNodeComparator(userSessionContext.getLocale());
        // Sorting happens in place on the list returned by the node results, using a comparator
        // built for the user's locale.
        Collections.sort(treeNodes, treeNodeComp);

        ModelAndView modelAndView = new ModelAndView(WebConstants.NodesTreeViewDefinition.VIEW_NAME);
        modelAndView.addObject("TREE_NODES", treeNodes);

        return modelAndView;
    }
    
    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView getProjects(Guid rootGuid) {

    	try {
			// Sorted the same way as the database root so both views list nodes in locale order.
			List<TreeNode> treeNodes = getRmCore().getProjects(rootGuid);
			TreeNodeComparator treeNodeComp = new TreeNodeComparator(UserSession.getUserSessionContext().getLocale());
	        Collections.sort(treeNodes, treeNodeComp);

			ModelAndView modelAndView = new ModelAndView(WebConstants.NodesTreeViewDefinition.VIEW_NAME);
			modelAndView.addObject("TREE_NODES", treeNodes);
		
			return modelAndView;
		} catch (UncheckedException ue) {
			// Only exceptions whose globalisation key name is OBJECT_NOT_FOUND are handled here;
			// every other unchecked exception is rethrown unchanged.
			if (ue.getGlobalisationKey().name().equals("OBJECT_NOT_FOUND")) {
				// A missing container is reported as an error. A null root GUID, or a missing GUID
				// that is not a container, yields an empty view instead.
				if (rootGuid != null) {
					GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(rootGuid);
					if (guidHelper.isGuidAContainer(rootGuid)) {
						ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
						modelAndView.addObject("REASON", WebConstants.DwaErrorMessage.CONTAINER_NOT_FOUND);
						return modelAndView;
					}
				}
				return new ModelAndView(WebConstants.EmptyViewDefinition.VIEW_NAME);
			} else {
				// Not object not found
				throw ue;
			}
		}
   }
    
    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView getUrnFromGuid(WebArgumentHandler.UndecoratedGuid guid) {

		// The undecorated wrapper exposes the bare GUID, which is converted to its URN and
		// returned as URN in the address view.
		Urn urn = getRmCore().getUrn(guid.guid);
		
		ModelAndView modelAndView = new ModelAndView(WebConstants.AddressViewDefinition.VIEW_NAME);
		modelAndView.addObject("URN", urn);
		return modelAndView;
    }
    
    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView getGuidFromUrn(TorlavexUrn urn) {

    	// An OBJECT address puts its object GUID in the model, a MODULE address its document GUID,
    	// and a CONTAINER address its container GUID. Any other destination type throws an
    	// InternalException naming the URN.
    	Address address = rmAddressing.getAddress(urn);
    	
		ModelAndView modelAndView = new ModelAndView(WebConstants.AddressViewDefinition.VIEW_NAME);
		// Make a guess at what it represents
		if (address.getDestinationType().equals(Address.DestinationType.OBJECT)) {
			modelAndView.addObject("GUID", ((ObjectAddress)address).getObjectGuid());
		} else if (address.getDestinationType().equals(Address.DestinationType.MODULE)) {
			modelAndView.addObject("GUID", ((ObjectAddress)address).getDocumentGuid());
		} else if (address.getDestinationType().equals(Address.DestinationType.CONTAINER)) {
			modelAndView.addObject("GUID", ((ContainerAddress)address).getContainerGuid());
		}
        else 
        {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"URN Cannot be understood: " + urn});
        }
		return modelAndView;
    }    

    
    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView openDocFromUrn(TorlavexUrn urn) {
    	
    	Address address = rmAddressing.getAddress(urn);
        // Only object or document addresses are returned, and the whole Address goes into the
        // model rather than a single GUID. Anything else throws an InternalException.
        if(address instanceof ObjectAddress || address instanceof DocumentAddress) {
		    ModelAndView modelAndView = new ModelAndView(WebConstants.AddressViewDefinition.VIEW_NAME);
            modelAndView.addObject("ADDRESS", address);
		    return modelAndView;
		} else {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"URN Cannot be understood: " + urn});
		}
		
    }

    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView interpretURL(String url) {
   
    	Address result;
    	try {
			// A malformed string makes the URI constructor throw URISyntaxException. Like any
			// other failure here, it is turned into the error view below.
			URI doorsURI = new URI(url);
	    	result = rmAddressing.getAddress(doorsURI);
			return interpretURI(result);
		} catch (Exception e) {
			ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
			modelAndView.addObject("REASON", e);
			return modelAndView;
		}
    }
    
    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView interpretURN(TorlavexUrn urn, String view) {

    	Address result;
    	try {
    		// We cannot allow an empty string as the view
        	result = "".equals(view) ? rmAddressing.getAddress(urn, null) : rmAddressing.getAddress(urn, view);
			return interpretURI(result);
		} catch (Exception e) {
			ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
			modelAndView.addObject("REASON", e);
			return modelAndView;
		}
    }

    /*
     * Strips off any prefix before passing on to the address code to produce an address or an error object 
     *  
     */
    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView interpretAbsoluteNumber(String absNo, WebArgumentHandler.UndecoratedGuid documentGuid) {

    	try {
    		// All attributes of the document are read just to find its Prefix. A document without
    		// one leaves absNo as given.
    		AttributeValueList avl = getRmCore().getAllAttributeValues(documentGuid.guid);
    		AttributeValue prefix = avl.getAttributeValue("Prefix");
    		if (null != prefix) {
				DrmlValue drmlValue = prefix.getValue();
				// The prefix is stored as a DRML value, so it is converted to plain text before
				// comparison. For example, with prefix "REQ-" the input "REQ-42" becomes "42",
				// which is then resolved within the document.
				String decoded = DrmlTransformations.transformValueToPlainTextString(drmlValue);
				absNo = removePrefix(absNo, decoded);
    		}
        	Address result = rmAddressing.getAddress(documentGuid.guid, absNo);
			return interpretURI(result);
		} catch (Exception e) {
			ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
			modelAndView.addObject("REASON", e);
			return modelAndView;
		}
    }
    
    /**
     * Removes the prefix once, and only from the start of the value. "REQ-42" with prefix "REQ-"
     * gives "42", while "42" or "X-REQ-42" are returned unchanged. A null value or prefix throws
     * NullPointerException.
     */
    protected String removePrefix(String value, String prefix) {
		if (value.startsWith(prefix)) {
			value = value.substring(prefix.length());
		}
    	return value;
    }
    
    /*
     * Maps a resolved address to its view; soft-deleted targets produce an error object 
     *  
     */
    protected ModelAndView interpretURI(Address result) {
    	if (null != result) {
        	if (result.getDestinationType() == Address.DestinationType.OBJECT) {
    			ModelAndView modelAndView;
        		ObjectAddress objAddress = (ObjectAddress)result;
        		// Both soft-delete flags are read before any decision is made, so the object and
        		// its document must both still exist for this check to succeed.
        		boolean objectSoftDeleted = getRmCore().isSoftDeleted(objAddress.getObjectGuid());
        		boolean documentSoftDeleted = getRmCore().isSoftDeleted(objAddress.getDocumentGuid());
        		// The document is checked first. If both the document and the object are
        		// soft-deleted, the reason reported is DOCUMENT_SOFT_DELETED.
        		if (documentSoftDeleted) {
        			modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
        			modelAndView.addObject("REASON", WebConstants.DwaErrorMessage.DOCUMENT_SOFT_DELETED);
    				return modelAndView;
        		} else if (objectSoftDeleted) {
        			modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
        			modelAndView.addObject("REASON", WebConstants.DwaErrorMessage.OBJECT_SOFT_DELETED);
    				return modelAndView;
        		}
        		modelAndView = new ModelAndView(WebConstants.ObjectAddressViewDefinition.VIEW_NAME);
    			modelAndView.addObject("OBJECT_ADDRESS", objAddress);
    			return modelAndView;
        	} else if (result.getDestinationType() == Address.DestinationType.MODULE) {
        		DocumentAddress docAddress = (DocumentAddress)result;
        		boolean documentSoftDeleted = getRmCore().isSoftDeleted(docAddress.getDocumentGuid());
        		if (documentSoftDeleted) {
        			ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
        			modelAndView.addObject("REASON", WebConstants.DwaErrorMessage.DOCUMENT_SOFT_DELETED);
    				return modelAndView;
        		}
    			ModelAndView modelAndView = new ModelAndView(WebConstants.DocumentAddressViewDefinition.VIEW_NAME);
    			modelAndView.addObject("DOCUMENT_ADDRESS", docAddress);
    			return modelAndView;
        	} else if (result.getDestinationType() == Address.DestinationType.CONTAINER) {
           		// Container addresses cannot be shown. The thrown AddressingException reaches the
           		// callers' catch blocks and becomes an error view.
           		throw new AddressingException(AddressingException.Reason.FOLDER_URL_NOT_SUPPORTED, new Object[]{""});
        	}
        }
    	// No object returned
		return new ModelAndView(WebConstants.EmptyViewDefinition.VIEW_NAME);

    }

}
