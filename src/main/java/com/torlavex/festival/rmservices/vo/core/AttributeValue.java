/*
 * Read-only view of one attribute value: its DrmlValue and display name, the Guid of its defining
 * attribute, its value type and its attached UserPermissions.
 */
package com.torlavex.festival.rmservices.vo.core;

import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;

public interface AttributeValue {

    DrmlValue getValue();

    String getDisplayName();

    Guid getAttributeDefinition();

    ValueType getType();

    UserPermissions getUserPermissions();

}
