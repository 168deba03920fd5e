package com.torlavex.festival.generalservices.addressing;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * The address of a folder or project.
 */
public interface ContainerAddress extends Address {

    /**
     * Identifies the folder or project, whichever is addressed.
     */
    Guid getContainerGuid();
}
