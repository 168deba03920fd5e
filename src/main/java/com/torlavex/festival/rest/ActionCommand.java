package com.torlavex.festival.rest;

/**
 * A unit of work on a repository, built by a RestCommandFactory and run by the server's generic operations
 * (ServerGenericOperations.executeCommands), which translate each command into the server's own terms.
 */
public interface ActionCommand {
}
