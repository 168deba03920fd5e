package com.torlavex.dwa.web.mvc.controller.editors;

import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.widget.WebConstants;

import java.util.SortedMap;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Spring controller for single-value enumeration attributes. It maps the selected label to its
 * integer key and writes that key.
 */
@Immutable
@ThreadSafe
@Controller
public class SingleValueEnumEditController extends BaseEditController implements EditController<String> {

	public SingleValueEnumEditController(MessageSource messageSource,
			RmCore rmCore, RmView rmView, RmSession rmSession) {
		super(messageSource, rmCore, rmView, rmSession);
	}

	@RequestMapping(method = RequestMethod.POST)
	public ModelAndView lockForEdit(Guid objectGuid, Guid attrDefGuid) {
		
		return super.lockForEdit(objectGuid, attrDefGuid, WebConstants.SingleValueEnumEditEditableValueViewDefinition.VIEW_NAME);

	}

	@Override
	@RequestMapping(method = RequestMethod.POST)
	public ModelAndView releaseLock(Guid objectGuid) {
		
		return super.releaseLock(objectGuid);

	}

	@RequestMapping(method = RequestMethod.POST)
	public ModelAndView writeValueAndReleaseLock(Guid objectGuid, Guid attrDefGuid, String value, boolean valueBlank) {
		
		// Handle blank scenario
		if (valueBlank) {
			
			return super.writeBlankValueAndReleaseLock(objectGuid, attrDefGuid);
			
		}

		try {

			// Obtain the RmCore implementation
			RmCore rmCore = this.getRmCore();

			// The form always sends through the String E_n value selected on the form by the user.
			// We need the integer that rmServices uses to record the values.
			// We need to read the enumeration attribute value types in order to get the
			// integer value from the string E_n. We also need the attribute to set the value in.
			AttributeValue attributeValue = rmCore.getAttributeValue(objectGuid, attrDefGuid);

			// Map to hold E_n values.
			SortedMap<Integer,String> enumValues = null;
			
			// Get the value type details, so we can translate the E_n to the integer that rmservices needs for the single-value drml.
			ValueTypeImpl.Constraint<?>[] constraints = attributeValue.getType().getConstraints();
			
			// The constraint list normally contains only one attribute element.
			for (ValueTypeImpl.Constraint<?> constraint : constraints) {
				
				// Only single-value enumeration constraints are used. If several match, the last
				// one wins.
				if (constraint instanceof ValueTypeImpl.EnumerationConstraint && !((ValueTypeImpl.EnumerationConstraint) constraint).isMultiValue()) {
					
					enumValues = ((ValueTypeImpl.EnumerationConstraint) constraint).getEnumerationValues();

				}

			}
			
			// With no matching constraint or no matching label, nothing is written and the method
			// still releases the lock and returns normally.
			if (null != enumValues) {
								
				// User form gives us the String representation of the E_n, but rmServices needs
				// the integer numeric reference, which is the key in the enumeration map.
				for (Integer intValue : enumValues.keySet()) {

					// Every key whose trimmed label matches is written. If labels repeat,
					// writeValueAndUnlock is called more than once and the highest key is written
					// last. A null value throws here, but only when the map is non-empty.
					if (enumValues.get(intValue).trim().equals(value.trim())) {
						
						// Create the DRML value for the matching integer reference and write it.
						DrmlValue newValueDrml = new DrmlValueImpl(Integer.toString(intValue));
						
						rmCore.writeValueAndUnlock(newValueDrml, objectGuid, attrDefGuid);

					}

				}
				
			}

		} catch (Exception e) {
			
			// Any exception returns an error response without calling releaseLock.
			LogSystem.error( SingleValueEnumEditController.class, "Failed to update object <{0}>, attrDef <{1}>  ", new Object[] {objectGuid, attrDefGuid});
			return this.errorResponse(objectGuid, e); 
			
		}
		
		return super.releaseLock(objectGuid);

	}

}
