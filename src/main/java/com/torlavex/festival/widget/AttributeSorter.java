/*
 * Sorts attribute values for display into an ordered system group and an ordered user group, and
 * hides private ones. The add method classifies each value by its type flags and display name.
 * System-maintained values are placed by their index in the fixed system order table.
 * System-defined values found in the user order table take that table's index. Every other value
 * is ordered by a locale collation key of its name. An instance built for a deleted object starts
 * with a synthetic "Deleted" value and drops descriptors marked for hiding on deleted objects.
 */
package com.torlavex.festival.widget;

import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;
import com.torlavex.festival.generalservices.accesscontrol.UserPermissionsImpl;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.ValueType;

import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class AttributeSorter
{
    /**
     * Fixed display order of the system group. Indices follow declaration order, so "Absolute
     * Number" gets 0 and "Created Thru" gets 7. The HashMap's own iteration order does not matter,
     * because add stores values in a TreeMap keyed by these indices.
     */
    private static final Map<String, SortDescriptor> systemGroupOrderMap = new HashMap<>();
    /**
     * Fixed order for system-defined values shown among the user attributes, from index 0 ("Object
     * Heading") to 5 ("Prefix"). Before the system branch, add also checks a system-maintained
     * name against this table to decide whether to move it out of the system group.
     */
    private static final Map<String, SortDescriptor> userGroupOrderMap;

    private static final String ATTR_NAME_DELETED = "Deleted";
    private static final String ATTR_VALUE_DELETED = "Yes";
    static {
        int orderIndex = 0;
        systemGroupOrderMap.put("Absolute Number"     , new SortDescriptor(orderIndex++));
        systemGroupOrderMap.put("Object Number"       , new SortDescriptor(orderIndex++, false, true, false));
        systemGroupOrderMap.put("Last Modified By"    , new SortDescriptor(orderIndex++));
        systemGroupOrderMap.put("Last Modified On"    , new SortDescriptor(orderIndex++));
        systemGroupOrderMap.put("Created By"          , new SortDescriptor(orderIndex++));
        systemGroupOrderMap.put("Created On"          , new SortDescriptor(orderIndex++));
        systemGroupOrderMap.put(ATTR_NAME_DELETED     , new SortDescriptor(orderIndex++));
        systemGroupOrderMap.put("Created Thru"        , new SortDescriptor(orderIndex++, true, false, false));
    }

    static
    {
        userGroupOrderMap = new HashMap<>();

        int userIndex = 0;

        userGroupOrderMap.put("Object Heading"        , new SortDescriptor(userIndex++));
        userGroupOrderMap.put("Object Text"           , new SortDescriptor(userIndex++));
        userGroupOrderMap.put("Object Short Text"     , new SortDescriptor(userIndex++));
        userGroupOrderMap.put("Name"                  , new SortDescriptor(userIndex++, false, false, true));
        userGroupOrderMap.put("Description"           , new SortDescriptor(userIndex++));
        userGroupOrderMap.put("Prefix"                , new SortDescriptor(userIndex++));
    }

    /**
     * Keyed by orderIndex, so a second value with the same display name replaces the first.
     */
    private final SortedMap<Integer, AttributeValue>        systemDefinedSystemAttributes;
    private final SortedMap<Integer, AttributeValue>        systemDefinedUserAttributes;
    /**
     * Keyed by collation keys at primary strength. Names that differ only in case or accents
     * therefore compare equal, and a later value replaces the earlier one.
     */
    private final SortedMap<CollationKey, AttributeValue>   userDefinedAttributes;
    private final Collator                                  nameCollator;
    private final boolean                                   deleted;

    public AttributeSorter(Locale locale, boolean deleted)
    {
        assert (locale != null) : "locale must be provided";

        systemDefinedSystemAttributes = new TreeMap<>();
        systemDefinedUserAttributes   = new TreeMap<>();
        nameCollator                  = Collator.getInstance(locale);
        this.deleted                  = deleted;

        // TODO find out the correct strength value
        nameCollator.setStrength(Collator.PRIMARY);

        userDefinedAttributes         = new TreeMap<>();

        if (deleted)
        {
            // Must stay after every map and the deleted flag are assigned, because add reads
            // deleted and writes into the maps.
            addDeletedAttribute();
        }
    }

    public void addAll(List<AttributeValue> values)
    {
        assert (values != null) : "collection of values must be provided";
        for (AttributeValue value : values)
        {
            add(value);
        }
    }

    /**
     * Builds a read-only value named "Deleted" with value "Yes", a null attribute definition and
     * null constraints. Its type is system defined, system maintained and not private. That sends
     * it through add to the "Deleted" entry, index 6, of the system order table.
     */
    private void addDeletedAttribute()
    {
        AttributeValue deletedAttribute = new AttributeValue()
        {
            @Override
            public Guid getAttributeDefinition()
            {
                return null;
            }

            @Override
            public String getDisplayName()
            {
                return ATTR_NAME_DELETED;
            }

            @Override
            public UserPermissions getUserPermissions()
            {
                return UserPermissionsImpl.readOnlyPermissions;
            }

            @Override
            public ValueType getType()
            {
                return new ValueType()
                {
                    @Override
                    public FundamentalType getFundamentalType()
                    {
                        return FundamentalType.OTHER;
                    }

                    @Override
                    public boolean isPrivate()
                    {
                        return false;
                    }

                    @Override
                    public boolean isSystemDefined()
                    {
                        return true;
                    }

                    @Override
                    public boolean isSystemMaintained()
                    {
                        return true;
                    }

                    @Override
                    public ValueTypeImpl.Constraint<?>[] getConstraints()
                    {
                        return null;
                    }
                };
            }

            @Override
            public DrmlValue getValue()
            {
                return new DrmlValueImpl(ATTR_VALUE_DELETED);
            }
        };

        add(deletedAttribute);
    }

    /**
     * Classifies one value into at most one of the three maps, or drops it. With assertions
     * enabled, a name missing from the expected order table throws an AssertionError. With
     * assertions disabled, such a system-group name is only logged and dropped, while a name
     * missing from the user table falls through to collation sorting.
     */
    public void add(AttributeValue value)
    {
        assert (value != null) : "value must be provided";

        ValueType type = value.getType();
        String attrDefName = value.getDisplayName();

        boolean isPrivate = type.isPrivate();
        boolean isSystemMaintained = type.isSystemMaintained();
        boolean isSystemDefined = type.isSystemDefined();

        // Some system defined and system maintained attributes (e.g. "Name") are listed with the user attributes.
        if (isSystemDefined && isSystemMaintained)
        {
            // If the descriptor's flag is set, the value skips the system branch below and is
            // placed by its index in the user order table instead.
            SortDescriptor sortDescriptor = userGroupOrderMap.get(attrDefName);
            if (sortDescriptor != null && sortDescriptor.setNotSystemMaintainedIfSystemDefined)
            {
                isSystemMaintained = false;
            }
        }

        // Private values are checked first, so they are dropped no matter which table lists them.
        if (isPrivate)
        {
            LogSystem.debug(getClass(), "Suppressing display of private attribute value {0}", new Object[]{attrDefName});
        }
        else if (isSystemMaintained)
        {
            assert (isSystemDefined) : "Attribute is system maintained but not system defined: " + attrDefName;

            SortDescriptor sortDescriptor = systemGroupOrderMap.get(attrDefName);
            assert (sortDescriptor != null) : "Attribute missing from systemGroupOrderMap ? : " + attrDefName;
            // Reached only when assertions are disabled; the value is then logged and not stored.
            if (sortDescriptor == null)
            {
                LogSystem.debug(getClass(), "Attribute missing from systemGroupOrderMap: {0}", new Object[]{attrDefName});
            }
            else if (sortDescriptor.treatAsPrivate)
            {
                // Don't show
            }
            else if (sortDescriptor.privateIfDeleted && deleted)
            {
                // Don't show
            }
            else
            {
                systemDefinedSystemAttributes.put(sortDescriptor.orderIndex, value);
            }
        }
        else
        {
            if (isSystemDefined)
            {
                SortDescriptor sortDescriptor = userGroupOrderMap.get(attrDefName);
                if (sortDescriptor != null)
                {
                    // A listed name that is hidden here is still consumed by the return below
                    // rather than sorted by collation.
                    if (sortDescriptor.privateIfDeleted && deleted)
                    {
                        // Don't show
                    }
                    else
                    {
                        systemDefinedUserAttributes.put(sortDescriptor.orderIndex, value);
                    }
                    // Without this return, every listed name would also be added to
                    // userDefinedAttributes.
                    return;
                }
                // With assertions disabled, an unlisted system-defined name continues to the
                // collated user group.
                assert false : "Attribute missing from userGroupOrderMap ? : " + attrDefName;
            }

            // Unknown system defined attributes are sorted with the user defined ones
            CollationKey key = nameCollator.getCollationKey(attrDefName);
            userDefinedAttributes.put(key, value);
        }
    }

    /**
     * Returns a new list holding the fixed-order user values by index, followed by the rest in
     * collation order of their names. Changing the list does not affect the sorter.
     */
    public Collection<AttributeValue> getUserAttributeValues()
    {
        List<AttributeValue> allValues = new ArrayList<>(
                systemDefinedUserAttributes.size() + userDefinedAttributes.size());

        allValues.addAll(systemDefinedUserAttributes.values());

        allValues.addAll(userDefinedAttributes.values());

        return allValues;
    }

    public Collection<AttributeValue> getSystemAttributeValues()
    {
        // Returns the TreeMap's live values view in index order, so values added later also appear
        // through it.
        return systemDefinedSystemAttributes.values();
    }
}
