/*
 * Holds the result of a lock request: whether the lock was held, and for a refused lock the
 * holder, the time and the scope, plus a list of inheritor guids.
 */
package com.torlavex.festival.rmservices.impl.vo.core;

import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.rmservices.vo.core.LockStatus;

import net.jcip.annotations.Immutable;

/**
 * A lock status; a refused lock carries its holder, its time and its scope.
 */
@Immutable
public class LockStatusImpl implements LockStatus {

    private final boolean lockHeld;
    private final String user;
    private final String lockedAt;
    private final Scope scope;
    private final GuidList inheritors;

    public LockStatusImpl(boolean lockHeld) {
        // No inheritors: the empty list.
        this(lockHeld, GuidList.EMPTY_LIST);
    }

    public LockStatusImpl(boolean lockHeld, GuidList inheritors) {
        // The shorter constructors leave the holder, the time and the scope null.
        this(lockHeld, null, null, null, inheritors);
    }

    public LockStatusImpl(boolean lockHeld, String user, String lockedAt, Scope scope, GuidList inheritors) {
        this.lockHeld = lockHeld;
        this.user = user;
        this.lockedAt = lockedAt;
        this.scope = scope;
        // A null list becomes the empty list, so getInheritors never returns null.
        this.inheritors = inheritors == null ? GuidList.EMPTY_LIST : inheritors;
    }

    public boolean isLockHeld() {
        return lockHeld;
    }

    public String getUser() {
        return user;
    }

    public String getLockedAt() {
        return lockedAt;
    }

    public Scope getScope() {
        return scope;
    }

    public GuidList getInheritors() {
        return inheritors;
    }
}
