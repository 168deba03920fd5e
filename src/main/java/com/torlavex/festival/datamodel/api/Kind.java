/*
 * Type definition for data objects. A kind owns a set of attribute definitions, some of them
 * fixed, plus a primary attribute, names, a description and per-role user permissions, and it
 * refers to a parent kind, a base kind and a global kind. The nested KindType enum names the base
 * categories and records for each one whether its objects may be moved.
 */
package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.datamodel.impl.typesystem.TypeObject;
import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.IdentifiableObjectSet;

import java.util.Collection;
import java.util.Map;

public interface Kind extends TypeObject
{
	//ATTRIBUTE DEFINITIONS
	public Collection<AttributeDefinition> getAttributeDefinitions();

	public void addAttributeDefinitions(Collection<AttributeDefinition> attributeDefinitions);

	public void addAttributeDefinition(AttributeDefinition attributeDefinition);

	public void removeAttributeDefinitions(Collection<AttributeDefinition> attributeDefinitions);

	public void removeAttributeDefinition(AttributeDefinition attributeDefinition);
	
	public String getDescription();
	public void changeDescription(String description);
	
	public String getDisplayName();
	public void changeDisplayName(String displayName);
	
	public boolean isPrivate();	
	
	public String getShortName();
	public void changeShortName(String shortName);
		
	public boolean isSystem();

	public boolean isGlobal();	
	
	/**
	 * getBaseType returns the enum category, while getBaseKind returns a Kind object.
	 */
	public KindType getBaseType();
	public Kind getBaseKind();	
	
	public Kind getParentKind();
	
	public AttributeDefinition getPrimaryAttribute();
	
	public Kind createChildKind();

	public void writeChanges();
		
	public void hardDelete();
	
	public boolean isA(Kind kind);
	
	public boolean isBase();
	public boolean isUnreadable();

	public Kind getGlobalKind();

	/**
	 * Declared on Kind as well as on KindType, where canMove is fixed for each constant.
	 */
	public boolean canMove();
	
	//==============================================
	public AttributeDefinition getAttributeDefinition(String attributeDefinitionName);
	public AttributeDefinition getAttributeDefinition(Guid attributeDefinitionGuid);
	
	public boolean hasAttributeDefinition( AttributeDefinition attDef );
	
	public void setParentKind(Kind parentKind);
	public void setBaseKind(Kind baseKind);
	
	public void setAttributeDefinitions(IdentifiableObjectSet<AttributeDefinition> attributeDefinitions);
	public void setFixedAttributeDefinitions(IdentifiableObjectSet<AttributeDefinition> attributeDefinitions);
	
	/**
	 * Takes a map from role guid to permissions, and getUserPermissions(Guid) looks up a single
	 * role by the same kind of key.
	 */
	public void addUserPermissions(Map<Guid,UserPermissions> roleToAttributeMap);
	
	public Map<Guid,UserPermissions> getUserPermissions();

	public UserPermissions getUserPermissions(Guid roleGuid);	
	
	public void setPrimaryAttribute(AttributeDefinition primaryAttribute);
	
	public Kind createSpecializedKind(Guid kindId);
		
	public void setUnreadable(boolean unreadable);	
	public void setSystem(boolean isSystem);
	public void setPrivate(boolean isPrivate);
	public void setShortName(String shortName);
	public void setBaseType( KindType baseType );
	
	public void setGlobalKind( Kind kind );
	
	public boolean isFixed( AttributeDefinition attDef );
	
	
	/**
	 * Nine constants are movable and DATABASE, LINK and UNKNOWN are not. For example,
	 * LINK.canMove() returns false while LINK_SET.canMove() returns true.
	 */
	public static enum KindType
	{
		BACKGROUND(true),		
		DATABASE(false),
		DOCUMENT(true),		
		FOLDER(true),		
		HEADING(true),		
		INFORMATION_OBJECT(true),	//REQUIREMENT, OBJECT		
		LINK(false),
		LINK_SET(true),
		PROJECT(true),
		REQUIREMENT(true),
		BASELINE(true),
		UNKNOWN(false)

		
		;
		
		
		/**
		 * Set once from each constant's constructor argument and never changed, since enum
		 * constants are shared singletons.
		 */
		private final boolean canMove;
		
		
		private KindType( final boolean canMove ) {
			this.canMove = canMove;
		}
		
		
		public boolean canMove() {
			return canMove;
		}

	}
}
