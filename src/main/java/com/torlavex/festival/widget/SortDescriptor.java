package com.torlavex.festival.widget;

/**
 * Where AttributeSorter places a system-defined attribute in its group, and how it treats it: as private, as
 * private when the object is deleted, or as not system maintained.
 */
class SortDescriptor
{
    final int orderIndex;
    final boolean treatAsPrivate;
    final boolean privateIfDeleted;
    final boolean setNotSystemMaintainedIfSystemDefined;

    /**
     * Shorthand for an attribute that is only positioned in its group. All three treatment flags
     * are false.
     */
    SortDescriptor(int orderIndex)
    {
        this(orderIndex, false, false, false);
    }

    SortDescriptor(int orderIndex, boolean treatAsPrivate, boolean privateIfDeleted,
                   boolean setNotSystemMaintainedIfSystemDefined)
    {
        this.orderIndex = orderIndex;
        this.treatAsPrivate = treatAsPrivate;
        this.privateIfDeleted = privateIfDeleted;
        this.setNotSystemMaintainedIfSystemDefined = setNotSystemMaintainedIfSystemDefined;
    }
}
