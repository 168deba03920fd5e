/*
 * Link content whose TYPE is EXTERNAL, carrying a name, description, path and URL flag.
 */
package com.torlavex.festival.rmservices.vo.core;

public interface ExternalLinkContent extends LinkContent {

    Type TYPE = Type.EXTERNAL;

    String getName();

    String getDescription();

    String getPath();

    boolean isURL();

}
