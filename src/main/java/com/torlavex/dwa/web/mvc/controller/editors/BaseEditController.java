/*
 * Supplies shared in-place editing steps for attribute editor controllers. lockForEdit checks the
 * user's package, checks that the object exists and that neither it nor its document is
 * soft-deleted, then locks the attribute. Only when the lock is held does it load the current
 * value into the editor view. Subclasses then end the edit through releaseLock, errorResponse or
 * writeBlankValueAndReleaseLock. Each of these releases the object's lock and reports the
 * resulting LockStatus.
 */
package com.torlavex.dwa.web.mvc.controller.editors;

import com.torlavex.dwa.web.mvc.controller.BaseController;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.exception.InvalidMethodException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.licensing.PackageManager;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.LockStatus;
import com.torlavex.festival.widget.WebConstants;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.servlet.ModelAndView;

/**
 * Provides common edit functionality.
 *
 */
@Immutable
@ThreadSafe
@Controller
public abstract class BaseEditController extends BaseController {

	public BaseEditController(MessageSource messageSource, RmCore rmCore, RmView rmView, RmSession rmSession) {
		super(messageSource, rmCore, rmView, rmSession);
	}
	
    protected ModelAndView lockForEdit(Guid objectGuid, Guid attrDefGuid, String viewName) {
        LogSystem.debug(this.getClass(),
                        "Locking for text edit: object, attrDef: {0}, {1}",
                        new Object[] { objectGuid, attrDefGuid });
 
        RmSession rmSession = getRmSession();
        PackageManager.UserPackage currentUserPackage =  rmSession.getUserPackage();
        // Users whose package does not allow editor operations are refused before any repository
        // access or locking takes place.
        if (! currentUserPackage.allowsOperationsFor(PackageManager.UserPackage.EDITOR) ) {
        	throw new InvalidMethodException(InvalidMethodException.Reason.OPERATION_NOT_PERMITTED_IN_PACKAGE, 
        			                         new Object[]{currentUserPackage.toString()});
        }
        
        RmCore rmCore = getRmCore();

        boolean objectSoftDeleted = false;
		try {
			// Only this first lookup maps OBJECT_NOT_FOUND to an error view; other
			// DataModelException reasons are rethrown.
			objectSoftDeleted = getRmCore().isSoftDeleted(objectGuid);
		} catch (DataModelException dme) {
			if (dme.getReason() == DataModelException.Reason.OBJECT_NOT_FOUND) {
    			ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
    			modelAndView.addObject("REASON", WebConstants.DwaErrorMessage.OBJECT_NOT_FOUND);
				return modelAndView;
			} else {
				throw dme;
			}
		}
        // Looks up the containing document of an object already known to exist. Its soft-delete
        // state is checked before the object's own, so a deleted document wins.
        boolean documentSoftDeleted = getRmCore().isSoftDeleted(rmCore.getContainingDocument(objectGuid));

		if (documentSoftDeleted) {
			ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
			modelAndView.addObject("REASON", WebConstants.DwaErrorMessage.DOCUMENT_SOFT_DELETED);
			return modelAndView;
		} else if (objectSoftDeleted) {
			ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
			modelAndView.addObject("REASON", WebConstants.DwaErrorMessage.OBJECT_SOFT_DELETED);
			return modelAndView;
		}
        
        LockStatus lockStatus = rmCore.lockObject(objectGuid, attrDefGuid);

        // If another user holds the lock, the failure view carries the LockStatus, and the value
        // is not read.
        if (!lockStatus.isLockHeld()) {
            ModelAndView modelAndView = new ModelAndView(WebConstants.EditLockFailedViewDefinition.VIEW_NAME);
            modelAndView.addObject( "LOCK_STATUS", lockStatus );
            return modelAndView;
        }

        ModelAndView modelAndView = new ModelAndView(viewName);
        modelAndView.addObject("LOCK_STATUS", lockStatus);

        // The value is read after the lock is obtained, so the editor starts from the value as it
        // stood once the lock was held.
        AttributeValue value = getRmCore().getAttributeValue(objectGuid, attrDefGuid);
        modelAndView.addObject("EDITABLE_VALUE", value);

        return modelAndView;
    }

    protected ModelAndView releaseLock(Guid objectGuid) {

    	return doReleaseLock(objectGuid, WebConstants.EditLockStatusViewDefinition.VIEW_NAME);
    }

    /**
     * Releases the lock and renders the returned LockStatus in the given view. The normal release
     * path and the error path share this so both report lock state.
     */
    private ModelAndView doReleaseLock(Guid objectGuid, String viewName) {

        RmCore rmCore = getRmCore();
        LockStatus lockStatus = rmCore.releaseLock(objectGuid);

        ModelAndView modelAndView = new ModelAndView(viewName);
        modelAndView.addObject("LOCK_STATUS", lockStatus);
        return modelAndView;
    }

    protected ModelAndView errorResponse(Guid objectGuid,
    										   Exception exception) {

    	// Releases the lock before reporting the failure, so a failed write does not leave the
    	// object locked. The view shows a fixed EDIT_DATA_ERROR message plus the exception text as
    	// LOG_MESSAGE.
    	ModelAndView modelAndView = doReleaseLock(objectGuid, WebConstants.EditOperationFailedViewDefinition.VIEW_NAME);
        modelAndView.addObject("ERROR_MESSAGE",
                               WebConstants.DwaErrorMessage.EDIT_DATA_ERROR);
        // XXX - Revisit: add common code to construct appropriate text message
        //       from any failures eg either RmException or an internal DWA exception
        modelAndView.addObject("LOG_MESSAGE",
                               exception.getMessage());

		return modelAndView;
    }   
  
    protected ModelAndView writeBlankValueAndReleaseLock(Guid objectGuid, Guid attrDefGuid) {

        RmCore rmCore = getRmCore();

        try {
            // A blank value is written as DRML built from the empty string. A failure in the write
            // goes to errorResponse, which also releases the lock.
            DrmlValue newValueDrml = new DrmlValueImpl("");
            rmCore.writeValueAndUnlock(newValueDrml, objectGuid, attrDefGuid);
        }
        catch (Exception e) {
    		return errorResponse(objectGuid, e);
        }

        // After a successful write, releaseLock is still called to produce the lock status view.
        return releaseLock(objectGuid);
    }
    
}
