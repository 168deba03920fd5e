/*
 * Packs the outcome of one find into an immutable value: whether it matched, whether it wrapped,
 * and the guid found, each returned exactly as the constructor received it.
 */
package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.view.FindResult;

import net.jcip.annotations.Immutable;

/**
 * The outcome of a find.
 */
@Immutable
public class FindResultImpl implements FindResult {

    private final boolean matched;
    private final boolean wrapped;
    /**
     * Stored as given; nothing here ties it to matched, so a null guid is accepted whatever the
     * flags say.
     */
    private final Guid guid;

    public FindResultImpl(boolean matched, boolean wrapped, Guid guid) {
        this.matched = matched;
        this.wrapped = wrapped;
        this.guid = guid;
    }

    public boolean getMatched() {
        return matched;
    }

    public boolean getWrapped() {
        return wrapped;
    }

    public Guid getGuid() {
        return guid;
    }
}
