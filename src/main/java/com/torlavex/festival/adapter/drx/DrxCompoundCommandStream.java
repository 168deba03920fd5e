/*
 * Builds the body of a compound command as a COMMAND_SEQUENCE of COMMAND elements. Each COMMAND is
 * named by its transaction's tag and numbered from a counter kept by the stream. Callers pair each
 * openSubCommand with closeSubCommand.
 */
package com.torlavex.festival.adapter.drx;

import com.torlavex.festival.generalservices.identity.Guid;

public class DrxCompoundCommandStream extends DrxStream {

	/**
	 * The ids follow call order, 0, 1, 2 and so on, and are returned to the caller to match each
	 * command with its reply.
	 */
	private int correlationIdCount = 0;

	public DrxCompoundCommandStream() {
		openElement(DrxConstants.Element.COMMAND_SEQUENCE);
	}

	public int openSubCommand(DrxConstants.Transaction tx) {
		int thisCorrelationId = correlationIdCount++;
		openElement(DrxConstants.Element.COMMAND);
		writeAttribute(DrxConstants.Attribute.NAME, tx.getXmlTag());
		writeAttribute(DrxConstants.Attribute.ID, thisCorrelationId);
		return thisCorrelationId;
	}

	public int openSubCommand(DrxConstants.Transaction tx, Guid clientReference) {
		int thisCorrelationId = correlationIdCount++;
		openElement(DrxConstants.Element.COMMAND);
		writeAttribute(DrxConstants.Attribute.NAME, tx.getXmlTag());
		writeAttribute(DrxConstants.Attribute.ID, thisCorrelationId);
		writeAttribute(DrxConstants.Attribute.CLIENT_REFERENCE, clientReference);
		return thisCorrelationId;
	}

	public void closeSubCommand() {
		closeElement();
	}

	/**
	 * Unlike the no-argument constructor, this one opens no COMMAND_SEQUENCE element.
	 */
	public DrxCompoundCommandStream(DrxConstants.Element root) {
		super(root);
	}

}
