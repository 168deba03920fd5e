package com.torlavex.dwa.web.mvc.controller.editors;

import com.torlavex.festival.generalservices.identity.Guid;

import org.springframework.web.servlet.ModelAndView;

/**
 * Common contract for typed attribute editors. Each one locks a value, writes a value of type T or
 * a blank, and releases the lock.
 */
public interface EditController<T> {

	public ModelAndView lockForEdit(Guid objectGuid, Guid attrDefGuid);
	
	public ModelAndView releaseLock(Guid objectGuid);
	
	/**
	 * When valueBlank is true, implementations write a blank instead of value, so value may then
	 * be ignored.
	 */
	public ModelAndView writeValueAndReleaseLock(Guid objectGuid, Guid attrDefGuid, T value, boolean valueBlank);
	
}
