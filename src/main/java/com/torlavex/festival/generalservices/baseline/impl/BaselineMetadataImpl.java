/*
 * Holds baseline metadata as final fields: the constructor stores its nine arguments as given, and
 * each getter returns one of them unchanged.
 */
package com.torlavex.festival.generalservices.baseline.impl;

import com.torlavex.festival.generalservices.baseline.BaselineMetadata;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;

import net.jcip.annotations.Immutable;

@Immutable
public class BaselineMetadataImpl implements BaselineMetadata
{

private final BaselineIndexType index;
private final DrmlValue description;
private final String name;
private final String createdBy;
private final String createdOn;
private final boolean deleted;
private final String deletedBy;
private final String deletedOn;
private final Guid guid;

/**
 * Parameter order (guid, index, description, name, then creator and deletion details) differs from
 * the field order, so check positions when calling. Nothing is validated, so null values pass
 * through. The deleted flag is not tied to deletedBy or deletedOn: false may come with deletion
 * values, and true may come without them.
 */
public BaselineMetadataImpl(Guid guid, BaselineIndexType index, DrmlValue description, String name, String createdBy, String createdOn, boolean deleted, String deletedBy, String deletedOn)
{
	this.index = index;
	this.description = description;
	this.name = name;
	this.createdBy = createdBy;
	this.createdOn = createdOn;
	this.deleted = deleted;
	this.guid = guid;
	this.deletedBy = deletedBy;
	this.deletedOn = deletedOn;
}

public DrmlValue getDescription()
{
	return description;
}

public BaselineIndexType getIndex()
{
	return index;
}

public String getName()
{
	return name;
}

public String getCreatedBy()
{
	return createdBy;
}

public String getCreatedOn()
{
	return createdOn;
}

public boolean isDeleted()
{
	return deleted;
}

public Guid getGuid()
{
	return guid;
}

public String getDeletedOn()
{
	return deletedOn;
}

public String getDeletedBy()
{
	return deletedBy;
}

}
