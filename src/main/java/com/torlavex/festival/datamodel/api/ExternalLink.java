package com.torlavex.festival.datamodel.api;

/**
 * A link from or to an object outside the repository, such as a URL.
 */
public interface ExternalLink
{
	public String getName();

	public String getDescription();

	public String getPath();

	public boolean isURL();

	/**
	 * IN means the link comes from the outside object; OUT means it goes to it.
	 */
	public Direction getDirection();

	public static enum Direction
	{
		IN,
		OUT
	}
}
