package com.torlavex.festival.generic;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.rest.ActionCommand;
import com.torlavex.festival.rest.RestCommandFactory;
import com.torlavex.festival.rest.command.context.CommandContext;
import com.torlavex.festival.rest.command.context.CommandContextMap;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The server's api required by a client.
 * 
 */
public interface ServerGenericOperations {

	/**
	 * Returns the Urn of the new container; isProject picks between creating a project and a
	 * folder under parent.
	 */
	Urn createFolderOrProject(String name, boolean isProject, Guid parent);

	void removeContainer(Guid id);

	void updateContainerName(Guid id, String newName, Date lastModified);

	List<ScriptTreeNode> getChildrenBasicDetails(Guid id);

	ScriptTreeNode getBasicDetails(Guid id);

	/**
	 * The text of the link most recently made by the document commands.
	 */
	String getRecentLinkText();

	/**
	 * The factory of the commands executeCommands runs.
	 */
	RestCommandFactory getCommandFactory();

	/**
	 * Runs the commands on the server, in order and together, reading their input from the context and writing
	 * their results into it.
	 */
	void executeCommands(CommandContextMap<CommandContextMap.CommandKey, CommandContext> context,
			Iterator<ActionCommand> commands);

	/**
	 * Ends the session with the server; other operations on this instance should not be called
	 * after close.
	 */
	void close();

}
