package com.torlavex.festival.rmservices.vo.core;

import com.torlavex.festival.generalservices.accesscontrol.UserPermissions;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * A node of the repository's tree as the explorer shows it.
 */
public interface TreeNode extends Node {

    /**
     * May be null. The tree listing then leaves the parent key out.
     */
    Guid getParent();

    String getPrimaryAttributeValue();

    boolean isDeleted();

    Boolean isContainer();

    Boolean isModule();

    UserPermissions getComputedPermissions();
}
