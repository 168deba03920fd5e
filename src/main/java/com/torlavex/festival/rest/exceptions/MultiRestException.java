/*
 * Bundles several RestExceptions of one request into one unchecked exception with no message or
 * cause of its own.
 */
package com.torlavex.festival.rest.exceptions;

import java.util.Collection;

/**
 * Several failures of one REST request, answered together.
 */
public class MultiRestException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Collection<RestException> enclosedExceptions;

	public MultiRestException(Collection<RestException> enclosedExceptions) {
		this.enclosedExceptions = enclosedExceptions;
	}

	/**
	 * Returns the very collection the constructor received, so changes to it by either side show
	 * through.
	 */
	public Collection<RestException> getEnclosedExceptions() {
		return enclosedExceptions;
	}
}
