/*
 * Holds three independent yes/no answers about an object's discussions, fixed by the constructor
 * and read back through the getters; nothing here checks or combines them.
 */
package com.torlavex.festival.rmservices.impl.vo.discussions;

import net.jcip.annotations.Immutable;

/**
 * What the user may do with the discussions of an object.
 */
@Immutable
public class DiscussionPermissions {

    /**
     * All three flags are final, so an instance never changes once built.
     */
    private final boolean readable;
    private final boolean creatable;
    private final boolean removable;

    public DiscussionPermissions(boolean readable, boolean creatable, boolean removable) {
        this.readable = readable;
        this.creatable = creatable;
        this.removable = removable;
    }

    public boolean isReadable() {
        return readable;
    }

    public boolean isCreatable() {
        return creatable;
    }

    public boolean isRemovable() {
        return removable;
    }
}
