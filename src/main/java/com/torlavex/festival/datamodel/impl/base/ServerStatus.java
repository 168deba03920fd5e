package com.torlavex.festival.datamodel.impl.base;

import java.io.Serializable;

/**
 * The status a server returns with a reply: its status, id and message, the name of the exception it raised, and
 * context values.
 */
public interface ServerStatus extends Serializable
{
	public String getStatus();

	public String getStatId();

	public String getStatMsg();

	public String getExceptionName();

	/**
	 * Values are looked up by name; which names exist depends on the server's reply.
	 */
	public Object getContextValue(String name);
}
