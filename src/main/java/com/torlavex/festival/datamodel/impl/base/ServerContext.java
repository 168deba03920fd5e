package com.torlavex.festival.datamodel.impl.base;

import java.io.Serializable;

/**
 * What a suspended server connection keeps, so that it can be resumed.
 */
public interface ServerContext extends Serializable
{
	/**
	 * Whatever else an implementation keeps must be serializable, since the context is.
	 */
	public String getUrl();
}
