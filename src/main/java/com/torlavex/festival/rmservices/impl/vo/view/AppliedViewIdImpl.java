/*
 * Identifies a view applied to a document by a pair of guids, given either to the two-argument
 * constructor or parsed by setState after the no-argument one; until setState runs on such an
 * instance, both getters return null.
 */
package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.rmservices.impl.ViewIdRestorer;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;

/**
 * A view applied to a document. Its state is "viewGuid documentGuid".
 */
public class AppliedViewIdImpl implements AppliedViewId, ViewIdRestorer {

    private Guid view;
    private Guid document;

    /**
     * For restoring from a state.
     */
    public AppliedViewIdImpl() {
    }

    public AppliedViewIdImpl(Guid view, Guid document) {
        this.view = view;
        this.document = document;
    }

    public Guid getView() {
        return view;
    }

    public Guid getDocument() {
        return document;
    }

    /**
     * Splits on single spaces and uses the first two parts, so any further parts are ignored, and
     * a state with no space throws ArrayIndexOutOfBoundsException.
     */
    public void setState(String state) {
        String[] guids = state.split(" ");
        this.view = GuidFactory.makeGuid(guids[0]);
        this.document = GuidFactory.makeGuid(guids[1]);
    }
}
