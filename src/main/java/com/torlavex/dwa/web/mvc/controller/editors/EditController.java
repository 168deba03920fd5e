package com.torlavex.dwa.web.mvc.controller.editors;

import com.torlavex.festival.generalservices.identity.Guid;

import org.springframework.web.servlet.ModelAndView;

/**
 * Common contract for typed attribute editors. Each one locks a value, writes a value of type T or
 * a blank, and releases the lock. The write, writeValueAndReleaseLock(Guid objectGuid, Guid attrDefGuid,
 * T value, boolean valueBlank), is each editor's own: declared here, it would make compilers from
 * Java 8 on give each editor a bridge method carrying its request mapping, and Spring 2.5 would
 * find two handlers for the one path.
 */
public interface EditController<T> {

	public ModelAndView lockForEdit(Guid objectGuid, Guid attrDefGuid);
	
	public ModelAndView releaseLock(Guid objectGuid);
	
}
