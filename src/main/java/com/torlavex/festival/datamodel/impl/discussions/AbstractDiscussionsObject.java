/*
 * Base for discussion data objects: it keeps an identifier and an access object fixed at
 * construction, and answers its audit and module-version queries by delegating to a cacheable
 * object that subclasses supply.
 */
package com.torlavex.festival.datamodel.impl.discussions;

import com.torlavex.festival.dataaccess.DiscussionsAccessObject;
import com.torlavex.festival.dataaccess.manager.cacheobjects.AbstractCacheableObject;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Date;

public abstract class AbstractDiscussionsObject {
    private final Guid guid;

    protected final DiscussionsAccessObject discussionsAccessObject;

    /**
     * The constructor leaves this null, so a subclass must assign it before any of the audit
     * getters below run, or they throw NullPointerException.
     */
    protected AbstractCacheableObject abstractCacheableObject;

    protected AbstractDiscussionsObject(Guid guid, DiscussionsAccessObject discussionsAccessObject) {
        this.guid = guid;
        this.discussionsAccessObject = discussionsAccessObject;
    }

    public Guid getGuid() {
        return guid;
    }

    public String getLastModifiedBy() {
        return abstractCacheableObject.getLastModifiedBy();
    }

    public Date getLastModifiedOn() {
        return abstractCacheableObject.getLastModifiedOn();
    }

    public String getCreatedBy() {
        return abstractCacheableObject.getCreatedBy();
    }

    public Date getCreatedOn() {
        return abstractCacheableObject.getCreatedOn();
    }

    public BaselineIndexType getContainingModuleVersion() {
        return abstractCacheableObject.getContainingModuleVersion();
    }

    /**
     * Returns the flag recorded when the object was created, not whether the containing module
     * version is current now.
     */
    public boolean wasContainingModuleVersionCurrentAtCreation() {
        return abstractCacheableObject.isContainingModuleVersionCurrentAtCreation();
    }
}
