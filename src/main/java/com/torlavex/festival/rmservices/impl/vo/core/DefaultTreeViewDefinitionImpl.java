package com.torlavex.festival.rmservices.impl.vo.core;

import com.torlavex.festival.rmservices.vo.core.TreeViewDefinition;

/**
 * The tree as it is: every child, in the repository's order.
 */
public class DefaultTreeViewDefinitionImpl implements TreeViewDefinition {
}
