package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.rmservices.impl.ViewIdRestorer;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;

/**
 * The tree as applied from a root. Its state is the root's guid.
 */
public class TreeAppliedViewIdImpl implements AppliedViewId, ViewIdRestorer {

    /**
     * Stays null after the no-argument constructor until setState is called.
     */
    private Guid root;

    /**
     * For restoring from a state.
     */
    public TreeAppliedViewIdImpl() {
    }

    public TreeAppliedViewIdImpl(Guid root) {
        this.root = root;
    }

    public Guid getRoot() {
        return root;
    }

    /**
     * The whole state text is parsed as the root guid, which is the state part of the
     * "className@state" form.
     */
    public void setState(String state) {
        this.root = GuidFactory.makeGuid(state);
    }
}
