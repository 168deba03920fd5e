/*
 * Read-only view of a baseline's metadata: its index, name, description, creator, creation and
 * deletion details, and Guid. The string constants are labels for the name, description and
 * creator fields. Dates are exposed as strings rather than parsed date types.
 */
package com.torlavex.festival.generalservices.baseline;

import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;

public interface BaselineMetadata
{

public static final String BASLEINE_NAME = "Name";
public static final String BASLEINE_DESCRIPTION = "Description";
public static final String CREATED_BY = "Created By";
public static final String CREATED_ON = "Created On";

public BaselineIndexType getIndex();

public String getName();

public DrmlValue getDescription();

public String getCreatedBy();

public String getCreatedOn();

public boolean isDeleted();

public Guid getGuid();

public String getDeletedBy();

public String getDeletedOn();

}
