package com.torlavex.festival.datamodel.impl.typesystem;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeType;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Map;

/**
 * What the adapters fill a session's type system through. The aquire methods return the one instance the session
 * holds for a guid, making an unresolved one that the server's data fills later if there is none.
 */
public interface TypeSystemAccesser
{
	/**
	 * Keyed by the guid's object id, so guids with equal object ids give the same instance.
	 */
	public Kind aquireKind(Guid guid);

	/**
	 * Kinds, definitions and types are held apart, so one object id can name one of each.
	 */
	public AttributeDefinition aquireAttributeDefinition(Guid guid);

	public AttributeType aquireAttributeType(Guid guid);

	/**
	 * Registers a type object the server has just created, under the guid it gave it.
	 */
	public void addKind(Kind kind);

	/**
	 * As for addKind: the object is filed under its new guid and no longer under the old one.
	 */
	public void addAttributeDefinition(AttributeDefinition attributeDefinition);

	public void addAttributeType(AttributeType attributeType);

	public void setLastModifiedOnAttributeDefinitionGuid(Guid guid);

	public void setLastModifiedTimeAttributeDefinitionGuid(Guid guid);

	public void setLastModifiedByAttributeDefinitionGuid(Guid guid);

	/**
	 * The current user's permissions on the attribute definitions of the database, by definition guid.
	 */
	public void setDatabaseAttrDefUserPermissions(Map<Guid, UserPermissions> userPermissions);
}
