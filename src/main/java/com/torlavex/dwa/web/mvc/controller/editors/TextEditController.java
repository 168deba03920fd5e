/*
 * Edits a text attribute value. It follows the same lock, convert, write and release sequence as
 * the string editor, and differs only in the view name that lockForEdit passes. The submitted
 * value goes through EditedHtmlToDrmlConverter, the DrmlValue is written through RmCore, and the
 * releaseLock result is returned. Blank requests use writeBlankValueAndReleaseLock, and failures
 * are logged and answered with errorResponse.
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
public class TextEditController extends BaseEditController implements EditController<String> {

	public TextEditController(MessageSource messageSource, RmCore rmCore,
			RmView rmView, RmSession rmSession) {
		super(messageSource, rmCore, rmView, rmSession);
	}

	@RequestMapping(method = RequestMethod.POST)
	public ModelAndView lockForEdit(Guid objectGuid, Guid attrDefGuid) {
		
		// This view-name constant is the only thing that separates this lock request from the
		// string editor's.
		return super.lockForEdit(objectGuid, attrDefGuid, WebConstants.TextEditEditableValueViewDefinition.VIEW_NAME);

	}

	@Override
	@RequestMapping(method = RequestMethod.POST)
	public ModelAndView releaseLock(Guid objectGuid) {
		
		return super.releaseLock(objectGuid);

	}

	/**
	 * When valueBlank is true, the value is ignored entirely and nothing is converted.
	 */
	@RequestMapping(method = RequestMethod.POST)
	public ModelAndView writeValueAndReleaseLock(Guid objectGuid, Guid attrDefGuid, String value, boolean valueBlank) {
		
		// Handle blank scenario
		if (valueBlank) {
			
			return super.writeBlankValueAndReleaseLock(objectGuid, attrDefGuid);
			
		}
		
		// Each call gets its own converter instance, so concurrent requests on this one controller
		// do not share converter state.
		try {
		
			// Obtain the RmCore implementation
			RmCore rmCore = this.getRmCore();
	
			// Process through the DRML transformer
			EditedHtmlToDrmlConverter converter = new EditedHtmlToDrmlConverter();
			
			DrmlValue newValueDrml = converter.transform(value);
			
			// Write - NB. This will unlock the value.
			rmCore.writeValueAndUnlock(newValueDrml, objectGuid, attrDefGuid);
			
		} catch (Exception e) {
			
			// Conversion and write failures both arrive here; the reply comes from errorResponse
			// instead of releaseLock.
			LogSystem.error( TextEditController.class, "Failed to update object <{0}>, attrDef <{1}>  ", new Object[] {objectGuid, attrDefGuid});
			return this.errorResponse(objectGuid, e); 
			
		}
		
		return super.releaseLock(objectGuid);

	}

}
