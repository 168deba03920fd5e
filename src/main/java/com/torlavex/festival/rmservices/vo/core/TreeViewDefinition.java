package com.torlavex.festival.rmservices.vo.core;

/**
 * How the tree is shown.
 */
public interface TreeViewDefinition {
}
