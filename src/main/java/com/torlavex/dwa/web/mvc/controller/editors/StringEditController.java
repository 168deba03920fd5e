/*
 * Edits a string attribute value. The submitted text goes through EditedHtmlToDrmlConverter, and
 * the resulting DrmlValue is written through RmCore; releaseLock then supplies the response. Apart
 * from the view name passed by lockForEdit, this controller matches the text editor. A blank
 * request bypasses the converter via writeBlankValueAndReleaseLock, and exceptions are logged and
 * answered with errorResponse.
 */
package com.torlavex.dwa.web.mvc.controller.editors;

import com.torlavex.dwa.web.mvc.util.EditedHtmlToDrmlConverter;
import com.torlavex.festival.generalservices.drml.DrmlValue;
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
public class StringEditController extends BaseEditController implements EditController<String> {

	public StringEditController(MessageSource messageSource, RmCore rmCore,
			RmView rmView, RmSession rmSession) {
		super(messageSource, rmCore, rmView, rmSession);
	}

	@RequestMapping(method = RequestMethod.POST)
	public ModelAndView lockForEdit(Guid objectGuid, Guid attrDefGuid) {
		
		// The string editor's view name is the only argument added to the inherited lock call.
		return super.lockForEdit(objectGuid, attrDefGuid, WebConstants.StringEditEditableValueViewDefinition.VIEW_NAME);

	}

	@Override
	@RequestMapping(method = RequestMethod.POST)
	public ModelAndView releaseLock(Guid objectGuid) {
		
		return super.releaseLock(objectGuid);

	}

	/**
	 * valueBlank is checked before value is used, so a blank request needs no usable string.
	 */
	@RequestMapping(method = RequestMethod.POST)
	public ModelAndView writeValueAndReleaseLock(Guid objectGuid, Guid attrDefGuid, String value, boolean valueBlank) {
		
		// Handle blank scenario
		if (valueBlank) {
			
			return super.writeBlankValueAndReleaseLock(objectGuid, attrDefGuid);
			
		}

		// A new converter is built for every request, so no converter state is shared between
		// concurrent calls on this controller.
		try {
			
			// Obtain the RmCore implementation
			RmCore rmCore = this.getRmCore();
	
			// Process through the simple DRML transformer
			EditedHtmlToDrmlConverter converter = new EditedHtmlToDrmlConverter();
			
			DrmlValue newValueDrml = converter.transform(value);
			
			// Write - NB. This will unlock the value.
			rmCore.writeValueAndUnlock(newValueDrml, objectGuid, attrDefGuid);
			
		} catch (Exception e) {
			
			// Any exception from transform or from the write ends here; errorResponse builds the
			// reply and releaseLock is not reached.
			LogSystem.error( StringEditController.class, "Failed to update object <{0}>, attrDef <{1}>  ", new Object[] {objectGuid, attrDefGuid});
			return this.errorResponse(objectGuid, e); 
			
		}
		
		return super.releaseLock(objectGuid);

	}

}
