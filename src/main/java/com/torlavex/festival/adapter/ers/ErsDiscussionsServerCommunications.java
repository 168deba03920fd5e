package com.torlavex.festival.adapter.ers;

/**
 * The discussions' exchanges with the ER Server of a repository.
 */
public interface ErsDiscussionsServerCommunications {

	/**
	 * Sends "tx:data".
	 *
	 * @return the reply, which is not a failure
	 */
	ErsServerResult send(String tx, String data, String repositoryId);

	/**
	 * Sends one discussions command.
	 *
	 * @return the raw reply
	 */
	String executeDiscussionsCommand(String commandPayload, String repositoryId);
}
