package com.torlavex.festival.rest.command;

import com.torlavex.festival.rest.ActionCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * Commands run together, in the order they were added.
 */
public class GroupEdit implements ActionCommand {

	private final List<ActionCommand> commands = new ArrayList<ActionCommand>();

	public void addCommand(ActionCommand command) {
		commands.add(command);
	}

	/**
	 * Returns the live list, so commands added later still show up in it.
	 */
	public List<ActionCommand> getCommands() {
		return commands;
	}
}
