/*
 * Shared metadata for discussion items, which the nested enum sorts into COMMENT or DISCUSSION. It
 * records who created and last modified an item and when, the baseline index it was created at,
 * and whether that version was current at creation.
 */
package com.torlavex.festival.rmservices.vo.discussions;

import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.identity.Identifiable;

import java.util.Date;

public interface DiscussionsObject extends Identifiable {

    String getCreatedByUserName();

    Date getCreatedOn();

    String getLastModifiedByUserName();

    Date getLastModifiedOn();

    BaselineIndexType getCreatedAtVersion();

    boolean wasVersionCurrentAtCreation();

     enum DiscussionsObjectType {

        COMMENT,
        DISCUSSION
    }
}
