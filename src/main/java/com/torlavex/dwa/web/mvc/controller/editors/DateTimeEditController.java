/*
 * Edits a date-time attribute value. The POST write handler builds one UTC Date from separate
 * year-to-second fields and passes it to the untyped overload. That overload formats the Date as a
 * zone-less ISO-style string, writes it through RmCore and returns the releaseLock response. A
 * blank request goes to writeBlankValueAndReleaseLock instead. A failure while formatting or
 * writing is logged and answered with errorResponse.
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
 * The class keeps no per-request fields, so one instance can serve concurrent requests; the jcip
 * annotations only document this and do not enforce it.
 */
@Immutable
@ThreadSafe
@Controller
public class DateTimeEditController extends BaseEditController implements EditController<Date> {

	public DateTimeEditController(MessageSource messageSource, RmCore rmCore,
			RmView rmView, RmSession rmSession) {
		super(messageSource, rmCore, rmView, rmSession);
	}

	@RequestMapping(method = RequestMethod.POST)
	public ModelAndView lockForEdit(Guid objectGuid, Guid attrDefGuid) {
		
		// The view-name constant is the only editor-specific argument; the locking itself is
		// inherited from BaseEditController.
		return super.lockForEdit(objectGuid, attrDefGuid, WebConstants.DateTimeEditEditableValueViewDefinition.VIEW_NAME);

	}

	@Override
	@RequestMapping(method = RequestMethod.POST)
	public ModelAndView releaseLock(Guid objectGuid) {
		
		return super.releaseLock(objectGuid);

	}

	/**
	 * The date arrives as six separate int parts; when valueBlank is true, none of them is read.
	 */
	@RequestMapping(method = RequestMethod.POST)
	public ModelAndView writeValueAndReleaseLock(Guid objectGuid, Guid attrDefGuid, 
			                                     int year, int month, int day, int hours, int minutes, int seconds, boolean valueBlank) {
		
		// Handle blank scenario
		if (valueBlank) {
			
			return super.writeBlankValueAndReleaseLock(objectGuid, attrDefGuid);
			
		}
		
		// The parts and the session user's locale are combined into one instant, which the UTC
		// formatter below writes unchanged.
		Date utcDate = DWAUtils.getUTCDate(year, month, day, hours, minutes, seconds, UserSession.getUserSessionContext().getLocale());
		
		// valueBlank is passed as false because the blank case has already returned above.
		return writeValueAndReleaseLock(objectGuid, attrDefGuid, utcDate, false);

	}

	/**
	 * This overload has no request mapping, so it is reached only by the call above; on success it
	 * returns whatever releaseLock gives after the write.
	 */
	public ModelAndView writeValueAndReleaseLock(Guid objectGuid, Guid attrDefGuid, Date value, boolean valueBlank) {
		
		try {
		
			// Obtain the RmCore implementation
			RmCore rmCore = this.getRmCore();
			
			// Seconds are the finest unit written, so any milliseconds in the Date are dropped.
			String dateFormatTmpl = "yyyy-MM-dd'T'HH:mm:ss";
			
			// A new formatter is made on each call because SimpleDateFormat is not thread-safe and
			// this controller is marked thread-safe. Its time zone is set to UTC, so the UTC
			// instant is written as is. For example, 2024-03-05 14:07:09 becomes "2024-03-05T14:07:09".
			DateFormat serverDateFormat = new SimpleDateFormat (dateFormatTmpl) ;
			serverDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

			// Create the DRML value object
			DrmlValue newValueDrml = new DrmlValueImpl(serverDateFormat.format(value));
			
			// Write - NB. This will unlock the value.
			rmCore.writeValueAndUnlock(newValueDrml, objectGuid, attrDefGuid);
			
		} catch (Exception e) {
			
			// Only the two guids are logged; the exception goes only to errorResponse, and
			// releaseLock is not called on this path.
			LogSystem.error( DateTimeEditController.class, "Failed to update object <{0}>, attrDef <{1}>  ", new Object[] {objectGuid, attrDefGuid});
			return this.errorResponse(objectGuid, e); 
			
		}
		
		return super.releaseLock(objectGuid);

	}


}
