package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * A compound command: a CommandSequence of sub-commands, each a Command element with its transaction's name, an id
 * that its result carries back and the client reference of the object it makes.
 */
public class ErsCompoundCommandStream extends ErsStream {

	/**
	 * Correlation ids start at 0 and rise by one per sub-command within this stream.
	 */
	private int correlationIdCount = 0;

	public ErsCompoundCommandStream() {
		super(ErsConstants.Element.COMMAND_SEQUENCE);
	}

	/**
	 * Each open must be paired with closeSubCommand.
	 *
	 * @return the id that the sub-command's result carries
	 */
	public int openSubCommand(ErsConstants.Transaction tx, Guid clientReference) {
		// Post-increment, so the first sub-command gets 0 and the next 1. Ids are unique only
		// within this stream, so results must be matched against the stream that issued them.
		int thisCorrelationId = correlationIdCount++;
		openElement(ErsConstants.Element.COMMAND);
		writeAttribute(ErsConstants.Attribute.NAME, tx.getXmlTag());
		writeAttribute(ErsConstants.Attribute.ID, thisCorrelationId);
		writeAttribute(ErsConstants.Attribute.CLIENT_REFERENCE, clientReference);
		return thisCorrelationId;
	}

	public void closeSubCommand() {
		closeElement();
	}
}
