/*
 * Edits a whole-number attribute value. lockForEdit locks the value and passes the integer
 * editor's view name. writeValueAndReleaseLock stores the Long as its decimal string through
 * RmCore and then returns the releaseLock response. A blank request goes to
 * writeBlankValueAndReleaseLock instead, and a failed write is logged and answered with
 * errorResponse.
 */
package com.torlavex.dwa.web.mvc.controller.editors;

import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.widget.WebConstants;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Immutable
@ThreadSafe
@Controller
public class IntegerEditController extends BaseEditController implements EditController<Long> {

	public IntegerEditController(MessageSource messageSource, RmCore rmCore,
			RmView rmView, RmSession rmSession) {
		super(messageSource, rmCore, rmView, rmSession);
	}

	@RequestMapping(method = RequestMethod.POST)
	public ModelAndView lockForEdit(Guid objectGuid, Guid attrDefGuid) {
		
		// Among the editors shown, only the view-name constant passed here changes; the lock
		// handling comes from BaseEditController.
		return super.lockForEdit(objectGuid, attrDefGuid, WebConstants.IntegerEditEditableValueViewDefinition.VIEW_NAME);

	}

	@Override
	@RequestMapping(method = RequestMethod.POST)
	public ModelAndView releaseLock(Guid objectGuid) {
		
		return super.releaseLock(objectGuid);

	}

	/**
	 * A null value with valueBlank false fails when Long.toString unboxes it, and the catch below
	 * turns that into errorResponse.
	 */
	@RequestMapping(method = RequestMethod.POST)
	public ModelAndView writeValueAndReleaseLock(Guid objectGuid, Guid attrDefGuid, Long value, boolean valueBlank) {
		
		// Handle blank scenario
		if (valueBlank) {
			
			return super.writeBlankValueAndReleaseLock(objectGuid, attrDefGuid);
			
		}
		
		// The value 42 is written as "42" and -7 as "-7"; after a successful write, releaseLock is
		// still called and its result is returned.
		try {
		
			// Obtain the RmCore implementation
			RmCore rmCore = this.getRmCore();

			// Create the DRML value object
			DrmlValue newValueDrml = new DrmlValueImpl(Long.toString(value));
			
			// Write - NB. This will unlock the value.
			rmCore.writeValueAndUnlock(newValueDrml, objectGuid, attrDefGuid);
			
		} catch (Exception e) {

			// This editor logs failures at warn level, where the others use error; the exception
			// itself is passed only to errorResponse.
			LogSystem.warn( IntegerEditController.class, "Failed to update object <{0}>, attrDef <{1}>  ", new Object[] {objectGuid, attrDefGuid});
			return this.errorResponse(objectGuid, e);

		}
		
		return super.releaseLock(objectGuid);

	}

}
