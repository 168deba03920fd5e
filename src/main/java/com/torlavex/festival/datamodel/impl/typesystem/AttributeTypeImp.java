/*
 * Holds an attribute type's data: its fundamental type, its almType string, a multi-value flag, a
 * base type, named extra information, and enumeration values with a sort list. The type system
 * manager makes it by guid, and populateFrom copies another instance's data into it.
 * resetLocalData empties it again. Enumeration values are addressed by their position in the
 * values list.
 */
package com.torlavex.festival.datamodel.impl.typesystem;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeType;
import com.torlavex.festival.datamodel.api.Enumeration;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An attribute type. Any type may turn out to be an enumeration when the server's data arrives, so each one can
 * hold enumeration values.
 */
public class AttributeTypeImp extends TypeObjectImp implements Enumeration
{
	private static final long serialVersionUID = 1L;

	private AttributeDefinition.Type fundamentalType;
	private String almType;
	private boolean multiValue;
	private String baseType;
	private Map<String, Object> additionalInformation = new HashMap<String, Object>();
	private List<String> values = new ArrayList<String>();
	private List<Integer> sortList = new ArrayList<Integer>();

	public AttributeTypeImp(Guid guid, TypeSystemManager typeSystemManager)
	{
		super(guid, typeSystemManager);
	}

	@Override
	public void resetLocalData()
	{
		super.resetLocalData();
		fundamentalType = null;
		almType = null;
		multiValue = false;
		baseType = null;
		additionalInformation.clear();
		// The lists are replaced rather than cleared, so a list handed out earlier by getSortList
		// keeps its contents.
		values = new ArrayList<String>();
		sortList = new ArrayList<Integer>();
	}

	public AttributeDefinition.Type getFundamentalType()
	{
		return fundamentalType;
	}

	public void setFundamentalType(AttributeDefinition.Type fundamentalType)
	{
		this.fundamentalType = fundamentalType;
	}

	public void setAlmType(String almType)
	{
		this.almType = almType;
	}

	public String getAlmType()
	{
		return almType;
	}

	public boolean isMultiValue()
	{
		return multiValue;
	}

	public void setMultiValue(boolean multiValue)
	{
		this.multiValue = multiValue;
	}

	public void addAdditionalInformation(String name, String value)
	{
		additionalInformation.put(name, value);
	}

	public Object getAdditionalInformation(String name)
	{
		return additionalInformation.get(name);
	}

	public void populateFrom(AttributeType attributeType)
	{
		// The cast means the argument must be an AttributeTypeImp; any other AttributeType
		// implementation throws ClassCastException.
		AttributeTypeImp other = (AttributeTypeImp)attributeType;
		setDisplayName(other.getDisplayName());
		setDescription(other.getDescription());
		setContainerGuid(other.getContainerGuid());
		fundamentalType = other.fundamentalType;
		almType = other.almType;
		multiValue = other.multiValue;
		baseType = other.baseType;
		// The map and lists are copied, so later changes to the collections of either object do
		// not reach the other.
		additionalInformation = new HashMap<String, Object>(other.additionalInformation);
		values = new ArrayList<String>(other.values);
		sortList = new ArrayList<Integer>(other.sortList);
	}

	public void setBaseType(String baseType)
	{
		this.baseType = baseType;
	}

	public void setEnumerationValues(List<String> values, List<Integer> sortList)
	{
		// Both lists are copied from the caller's. Their lengths are not compared.
		this.values = new ArrayList<String>(values);
		this.sortList = new ArrayList<Integer>(sortList);
	}

	public String getValue(Integer index)
	{
		// An index at or past the end gives null: with three values, index 3 gives null. A null
		// index throws NullPointerException on unboxing, and a negative one throws
		// IndexOutOfBoundsException.
		return index < values.size() ? values.get(index) : null;
	}

	public List<Integer> getSortList()
	{
		// Returns the live list, so a caller's changes alter this type's sort list until the next
		// reset or populateFrom.
		return sortList;
	}

	public int getNextIndex()
	{
		// The count of values, which is the position the next appended value would take: with
		// values a, b, c this is 3.
		return values.size();
	}

	/**
	 * @return the index of a value of the enumeration, or -1
	 */
	int indexOf(String value)
	{
		return values.indexOf(value);
	}
}
