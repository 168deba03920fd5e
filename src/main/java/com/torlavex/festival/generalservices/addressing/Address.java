/*
 * Lets an address report which kind of destination it targets: module, object or container.
 */
package com.torlavex.festival.generalservices.addressing;

public interface Address
{
	public enum DestinationType
	{
		MODULE,
		OBJECT,
		CONTAINER;
	}
	
	DestinationType getDestinationType();
}
