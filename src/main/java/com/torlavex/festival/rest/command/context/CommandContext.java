package com.torlavex.festival.rest.command.context;

/**
 * What commands run together share: their input, and the results the server's operations give back.
 */
public interface CommandContext {
}
