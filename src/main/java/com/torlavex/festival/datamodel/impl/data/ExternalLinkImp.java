/*
 * An immutable value: the constructor stores all five fields unchecked and the getters only return
 * them, so any of name, description, path or direction may be null.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.ExternalLink;

/**
 * An external link as a server reports it.
 */
public class ExternalLinkImp implements ExternalLink
{
	private final String name;
	private final String description;
	private final String path;
	private final boolean url;
	private final Direction direction;

	public ExternalLinkImp(String name, String description, String path, boolean url, Direction direction)
	{
		this.name = name;
		this.description = description;
		this.path = path;
		this.url = url;
		this.direction = direction;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public String getPath()
	{
		return path;
	}

	public boolean isURL()
	{
		return url;
	}

	public Direction getDirection()
	{
		return direction;
	}
}
