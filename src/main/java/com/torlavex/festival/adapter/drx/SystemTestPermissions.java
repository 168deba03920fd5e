/*
 * Permission object that always reports readable and modifiable, shared through a single static
 * instance. Combining it with other permissions is not supported and always throws
 * NOT_IMPLEMENTED.
 */
package com.torlavex.festival.adapter.drx;

import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;
import com.torlavex.festival.generalservices.exception.InternalException;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * UserPermissions implementation granting full permissions.
 */
@Immutable
@ThreadSafe
public final class SystemTestPermissions implements UserPermissions {

    public final static SystemTestPermissions instance = new SystemTestPermissions();

    /* (non-Javadoc)
     * @see com.torlavex.festival.generalservices.accesscontrol.UserPermissions#isModifiable()
     */
    public boolean isModifiable() {
        return true;
    }

    /* (non-Javadoc)
     * @see com.torlavex.festival.generalservices.accesscontrol.UserPermissions#isReadable()
     */
    public boolean isReadable() {
        return true;
    }

    public UserPermissions combineToLessPermissivePermissions(UserPermissions userPermissions) {
        throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED, "combineToLessPermissivePermissions(UserPermissions userPermissions)");
    }

}
