package com.torlavex.festival.generalservices.dc;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * \addtogroup GeneralServices
 *
 * <h1>BaseDataChange</h1>
 * A change reported by a repository server to an item that may be cached, with the server's sequence number of
 * the change. Each change is handled by the cache its getCacheHandler() names.
 */
public abstract class BaseDataChange {

    public enum CacheHandlerEnum {
        HIERARCHY_OBJECT_CACHE, STATE_COMPONENT_CACHE
    }

    /**
     * The part of an item a change is to: the item itself (an invalidation with no name), its discussions, a
     * discussion's comments or a discussion's state.
     */
    public enum StateComponent {
        /**
         * UNNAMED matches a null, empty or blank name.
         */
        UNNAMED(""), DISCUSSIONS("discussions"), COMMENTS("comments"), STATE("state");

        private final String componentName;

        private StateComponent(String componentName) {
            this.componentName = componentName;
        }

        /**
         * @param name the name an invalidation gives, or null for none
         */
        public boolean is(String name) {
            // The name is trimmed and compared ignoring case, so " Comments " matches COMMENTS.
            return componentName.equalsIgnoreCase(name == null ? "" : name.trim());
        }
    }

    protected Guid dcGuid;

    /**
     * Long.MIN_VALUE when the server gave no sequence, so such a change orders before every
     * numbered one.
     */
    protected long ersSequence;

    /**
     * @return the sequence number, or Long.MIN_VALUE (before every change) if the change gave none
     */
    protected static long convertSequence(String ersSequence) {
        if (ersSequence == null || ersSequence.trim().length() == 0) {
            return Long.MIN_VALUE;
        }
        // Text that is not a whole number, such as "12a", throws NumberFormatException.
        return Long.parseLong(ersSequence.trim());
    }

    /**
     * @return the guid of the changed item
     */
    public Guid getGuid() {
        return dcGuid;
    }

    public abstract CacheHandlerEnum getCacheHandler();
}
