package com.torlavex.festival.rest.command;

import com.torlavex.festival.rest.ActionCommand;

/**
 * Reads which attachment of the document (context ATTACH_MAPPING) each picture id of its import awaits.
 */
public class AttachmentMapping implements ActionCommand {
}
