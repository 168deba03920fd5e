/*
 * Serves POST requests that lock a username attribute of an object for editing, release that lock,
 * or write a new value and unlock. Locking, releasing and error responses go through inherited
 * helpers, while the write goes straight to RmCore. When the server rejects a written value as
 * illegal, the edit-failed view is returned with the current lock status so the user can correct
 * the value.
 */
package com.torlavex.dwa.web.mvc.controller.editors;

import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.vo.core.LockStatus;
import com.torlavex.festival.widget.WebConstants;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Handlers for Username Editing Requests
 */
@Immutable
@ThreadSafe
@Controller
public class UsernameEditController extends BaseEditController implements EditController<String> {

	public UsernameEditController(MessageSource messageSource, RmCore rmCore, RmView rmView, RmSession rmSession) {
		super(messageSource, rmCore, rmView, rmSession);
	}

	@RequestMapping(method = RequestMethod.POST)
	public ModelAndView lockForEdit(Guid objectGuid, Guid attrDefGuid) {
		// Only supplies the username editable-value view name; the inherited three-argument
		// lockForEdit does the locking.
		return lockForEdit(objectGuid, attrDefGuid,
				WebConstants.UsernameEditEditableValueViewDefinition.VIEW_NAME);
	}

	@Override
	@RequestMapping(method = RequestMethod.POST)
	public ModelAndView releaseLock(Guid objectGuid) {
		return super.releaseLock(objectGuid);
	}

	@RequestMapping(method = RequestMethod.POST)
	public ModelAndView writeValueAndReleaseLock(Guid objectGuid, Guid attrDefGuid, String value, boolean valueBlank) {
		// The valueBlank flag takes precedence over value, so any text sent with it is ignored.
		if (valueBlank) {
			return writeBlankValueAndReleaseLock(objectGuid, attrDefGuid);
		}

		try {
			RmCore rmCore = getRmCore();
			DrmlValue newValueDrml = new DrmlValueImpl(value);

			rmCore.writeValueAndUnlock(newValueDrml, objectGuid, attrDefGuid);

		} catch (TransactionSystemException tse) {

			// The server's reason arrives as the cause of the transaction exception; only an
			// ILLEGAL_VALUE ServerException is treated as a value the user can fix.
			Throwable cause = tse.getCause();
			// Check if it is illegalvalue exception
			if (cause instanceof ServerException
					&& ((ServerException) cause).getReason() == ServerException.Reason.ILLEGAL_VALUE) {
				LogSystem.debug(this.getClass(), "Illegal Value when updating object <{0}>, attrDef <{1}>  ", new Object[] {
						objectGuid, attrDefGuid });

				ModelAndView modelAndView = new ModelAndView(WebConstants.EditOperationFailedViewDefinition.VIEW_NAME);
				RmCore rmCore = getRmCore();
				// The lock is not released on this path, so the current status is read and passed
				// to the view to keep the edit session open.
				LockStatus lockStatus = rmCore.getLockStatus(objectGuid);
				modelAndView.addObject("ERROR_MESSAGE",
						WebConstants.DwaErrorMessage.EDIT_DATA_ERROR);
				// Retain the lock status so that view can continue editing
				modelAndView.addObject("LOCK_STATUS", lockStatus);
				return modelAndView;
			} else {
				LogSystem.error(this.getClass(), "Failed to update object <{0}>, attrDef <{1}>  ", new Object[] { objectGuid,
						attrDefGuid });
				return errorResponse(objectGuid, tse);
			}

		} catch (Exception e) {
			LogSystem.error(this.getClass(), "Failed to update object <{0}>, attrDef <{1}>  ", new Object[] { objectGuid,
					attrDefGuid });
			// Any other failure, including one raised while building the DRML value, ends in the
			// inherited error response.
			return errorResponse(objectGuid, e);
		}

		// Reached only after a successful write; the response is built the same way as for the
		// releaseLock handler.
		return super.releaseLock(objectGuid);
	}

}
