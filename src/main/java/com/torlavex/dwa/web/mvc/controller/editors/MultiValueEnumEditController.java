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
 * Spring controller for multi-value enumeration attributes. It maps the selected labels to their
 * integer keys and writes them as a comma-separated DRML value.
 */
@Immutable
@ThreadSafe
@Controller
public class MultiValueEnumEditController extends BaseEditController implements EditController<String[]> {

	public MultiValueEnumEditController(MessageSource messageSource,
			RmCore rmCore, RmView rmView, RmSession rmSession) {
		super(messageSource, rmCore, rmView, rmSession);
	}

	@RequestMapping(method = RequestMethod.POST)
	public ModelAndView lockForEdit(Guid objectGuid, Guid attrDefGuid) {
		
		return super.lockForEdit(objectGuid, attrDefGuid, WebConstants.MultiValueEnumEditEditableValueViewDefinition.VIEW_NAME);

	}

	@Override
	@RequestMapping(method = RequestMethod.POST)
	public ModelAndView releaseLock(Guid objectGuid) {
		
		return super.releaseLock(objectGuid);

	}

	@RequestMapping(method = RequestMethod.POST)
	public ModelAndView writeValueAndReleaseLock(Guid objectGuid, Guid attrDefGuid, String[] value, boolean valueBlank) {
		
		// Handle blank scenario
		if (valueBlank) {
			
			return super.writeBlankValueAndReleaseLock(objectGuid, attrDefGuid);
			
		}

		try {
			
			// Obtain the RmCore implementation
			RmCore rmCore = this.getRmCore();
			
			// The form always sends through a list of the String E_n 
			// values selected on the form by the user.
			AttributeValue attributeValue = rmCore.getAttributeValue(objectGuid, attrDefGuid);

			// Map to hold E_n values.
			SortedMap<Integer,String> enumValues = null;
			
			// Get the value type details, so we can translate the E_n to the integer that rmservices needs for the multi-value drml.
			ValueTypeImpl.Constraint<?>[] constraints = attributeValue.getType().getConstraints();
			
			// The constraint list normally contains only one attribute element.
			for (ValueTypeImpl.Constraint<?> constraint : constraints) {
				
				// Only multi-value enumeration constraints are used. If several match, the last
				// one wins.
				if (constraint instanceof ValueTypeImpl.EnumerationConstraint && ((ValueTypeImpl.EnumerationConstraint) constraint).isMultiValue()) {
					
					enumValues = ((ValueTypeImpl.EnumerationConstraint) constraint).getEnumerationValues();

				}

			}
			
			
			// With no multi-value enumeration constraint, nothing is written and execution falls
			// through to releaseLock as if the write had succeeded.
			if (null != enumValues) {
								
				StringBuffer valueBuffer = new StringBuffer();
				
				// Counts the keys appended so far, so a separator goes only between keys.
				int counter = 0;

				// User form gives us the String representation of the E_n, but rmServices needs the integer numeric reference,
				// which is the key in the enumeration map.
				for (String singleValue : value) {

					// Every key whose trimmed label equals the trimmed selection is appended.
					// Duplicate labels therefore add several keys, and unknown selections add
					// none. Keys follow the selection order, then ascending key order.
					for (Integer intValue : enumValues.keySet()) {
						
						if (enumValues.get(intValue).trim().equals(singleValue.trim())) {
							
							if (counter > 0) {
								
								valueBuffer.append(",");
								// The separator is a comma and a space. For example, labels
								// matching keys 2 and 5 give "2, 5".
								valueBuffer.append(" ");

							}
							
							valueBuffer.append(Integer.toString(intValue));
							
							counter++;

						}

					}
					
				}
				
				// Appropriate DRML string is now created, so let go with normal save logic
				DrmlValue newValueDrml = new DrmlValueImpl(valueBuffer.toString());
				
				// If nothing matched, an empty string is written. A null value array throws in the
				// loop above and leads to the error response.
				rmCore.writeValueAndUnlock(newValueDrml, objectGuid, attrDefGuid);
				
			}

		} catch (Exception e) {
			
			// Any exception, including a null value, returns an error response without calling
			// releaseLock.
			LogSystem.error( MultiValueEnumEditController.class, "Failed to update object <{0}>, attrDef <{1}>  ", new Object[] {objectGuid, attrDefGuid});
			return this.errorResponse(objectGuid, e); 
			
		}
		
		return super.releaseLock(objectGuid);

	}


}
