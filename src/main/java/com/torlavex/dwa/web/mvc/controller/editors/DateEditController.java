/*
 * Handles in-place editing of date-only attribute values. Locking is refused here; callers are
 * pointed to the date-time editor. The request-mapped write takes year, month and day fields,
 * turns them into a UTC midnight Date, and passes it to the Date overload. That overload
 * serialises the date as yyyy-MM-dd and writes it with unlock. Release, blank writes and error
 * responses all go through BaseEditController.
 */
package com.torlavex.dwa.web.mvc.controller.editors;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;
import com.torlavex.dwa.web.mvc.util.DWAUtils;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.widget.WebConstants;

import java.util.Date;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * MVC controller aspect for managing in-place editing of Date ('date') attribute values
 *
 */
@Immutable
@ThreadSafe
@Controller
public class DateEditController extends BaseEditController implements EditController<Date> {

	public DateEditController(MessageSource messageSource, RmCore rmCore, RmView rmView, RmSession rmSession) {
		super(messageSource, rmCore, rmView, rmSession);
	}
	
	/**
	 * Not supported here; always answers with an error view pointing to
	 * {@link DateTimeEditController DateTimeEditController.lockForEdit()}.
	 */
	@RequestMapping(method=RequestMethod.POST)
    public ModelAndView lockForEdit(Guid objectGuid, Guid attrDefGuid) {
		// No lock is taken; the request always gets the edit-failed view, with LOG_MESSAGE naming
		// the date-time editor's lockForEdit.
		ModelAndView modelAndView = new ModelAndView(WebConstants.EditOperationFailedViewDefinition.VIEW_NAME);
        modelAndView.addObject("ERROR_MESSAGE",
                               WebConstants.DwaErrorMessage.EDIT_DATA_ERROR);
        modelAndView.addObject("LOG_MESSAGE",
                               "Not supported - use /datetimedit/lockForEdit() instead.");

		return modelAndView;
    }

	@Override
	@RequestMapping(method=RequestMethod.POST)
    public ModelAndView releaseLock(Guid objectGuid) {
    	// Overridden only to expose the inherited release as a POST handler.
    	return super.releaseLock(objectGuid);
    }

	@RequestMapping(method=RequestMethod.POST)
	public ModelAndView writeValueAndReleaseLock(Guid objectGuid, Guid attrDefGuid,
			int year, int month, int day,
			boolean valueBlank) {
		// A blank value skips date building entirely and writes an empty DRML value instead.
		if (valueBlank) {
			return writeBlankValueAndReleaseLock(objectGuid, attrDefGuid);
		}

		// The fields are combined with a zero time of day using the session locale, giving a UTC
		// Date that is then formatted below.
		Date utcDate = DWAUtils.getUTCDate(year, month, day, 0, 0, 0,
				UserSession.getUserSessionContext().getLocale());

		return writeValueAndReleaseLock(objectGuid, attrDefGuid, utcDate, false);
	}

	public ModelAndView writeValueAndReleaseLock(Guid objectGuid, Guid attrDefGuid,
												Date value,
												boolean valueBlank) {
		
        try {
        	RmCore rmCore = getRmCore();
		    String dateFormatTmpl = "yyyy-MM-dd";
		    // A new formatter is created per call, and it is formatted in UTC. A Date built as UTC
		    // midnight therefore keeps the same calendar day whatever the server's default time
		    // zone.
		    DateFormat serverDateFormat = new SimpleDateFormat(dateFormatTmpl);
		    serverDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		    // The stored text is a four-digit year, two-digit month and two-digit day joined by
		    // hyphens.
		    DrmlValue newValueDrml = new DrmlValueImpl(serverDateFormat.format(value));
            rmCore.writeValueAndUnlock(newValueDrml, objectGuid, attrDefGuid);
        }
        catch (Exception e) {
        	LogSystem.error(DateTimeEditController.class, "Failed to update object <{0}>, attrDef <{1}>  ", new Object[]{objectGuid, attrDefGuid});
    		// Any failure in formatting or writing releases the lock and returns the edit-failed
    		// view with the exception message.
    		return errorResponse(objectGuid, e);
        }

        // After a successful write, the lock is released through the base class to produce the
        // lock status view.
        return super.releaseLock(objectGuid);
	}
}
