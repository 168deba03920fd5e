/*
 * Sends text commands to a repository's server over JMS messaging and returns the replies. send
 * builds the request "tx:data". executeDiscussionsCommand builds "ExecuteCommand:" followed by a
 * COMMAND XML document that wraps the payload with security information. Both pass the request and
 * the trimmed repository id to getResponse, which writes the request as UTF-8 bytes into a
 * light-weight BytesMessage, waits on the reply future and converts a bytes reply back into a
 * string. send also wraps the reply in an ErsServerResult and turns a failure status into a
 * ServerException.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.datamodel.discussions.DiscussionsException;
import com.torlavex.festival.datamodel.impl.base.ServerStatus;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.messaging.ManagedMessageSend;
import com.torlavex.festival.generalservices.messaging.ManagedMessagingImpl;
import com.torlavex.festival.generalservices.messaging.MessagingException;
import com.torlavex.festival.generalservices.messaging.MessagingUtils;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Future;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

public class ErsDiscussionsServerCommunicationsImpl implements ErsDiscussionsServerCommunications {

	@Override
	public ErsServerResult send(String tx, String data, String repositoryId) {
		ErsServerResult result = null;

		StringBuffer requestCommand = new StringBuffer();
		requestCommand.append(tx);
		requestCommand.append(":");
		// A null data still leaves the trailing colon, so tx "Login" with null data sends
		// "Login:".
		if (null != data) {
			requestCommand.append(data);
		}

		// repositoryId must be non-null; it is trimmed before being passed on to the messaging
		// layer.
		String response = getResponse(requestCommand, repositoryId.trim());

		LogSystem.debug(ErsDiscussionsServerCommunicationsImpl.class,
				"Server response: {0}",
				new Object[] { response });

		result = new ErsServerResult(response);

		// The status is read before the result is closed, and a failed result is never returned.
		// On success the open result goes to the caller.
		if (result.isFailure()) {
			ServerStatus serverStatus = result.getServerStatus();
			result.close();
			throw new ServerException(serverStatus);
		}

		return result;
	}

	@Override
	public String executeDiscussionsCommand(String commandPayload, String repositoryId) {

		ErsStream writer = new ErsStream(ErsConstants.Element.COMMAND);
		ErsCommsUtils.addSecurityInformation(writer, repositoryId);
		// The payload travels as the value attribute of a PARAM named commandObject with type
		// string; writer.toString then yields the whole COMMAND document.
		writer.openElement(ErsConstants.Element.PARAM);
		writer.writeAttribute(ErsConstants.Attribute.NAME, "commandObject"); //$NON-NLS-1$
		writer.writeAttribute(ErsConstants.Attribute.TYPE, "string"); //$NON-NLS-1$
		writer.writeAttribute(ErsConstants.Attribute.VALUE, commandPayload);

		LogSystem.debug(ErsDiscussionsServerCommunicationsImpl.class,
				"discussions xml payload: \n {0} ", //$NON-NLS-1$
				new Object[] { commandPayload });

		String data = writer.toString();

		// A null document means there is nothing to send, which is reported as NO_OPERATION_XML.
		if (null != data) {
			String response = getResponse("ExecuteCommand:" + data, repositoryId.trim()); //$NON-NLS-1$

			LogSystem.debug(ErsDiscussionsServerCommunicationsImpl.class,
					"discussions xml response: \n {0} ", //$NON-NLS-1$
					new Object[] { response });
			return response;
		}

		else
			throw new DiscussionsException(DiscussionsException.Reason.NO_OPERATION_XML);
	}

	/**
	 * Convenience overload that converts the buffer to a string and delegates.
	 */
	protected String getResponse(StringBuffer requestCommand, final String repositoryId) {
		return getResponse(requestCommand.toString(), repositoryId);
	}

	protected String getResponse(final String requestCommand, final String repositoryId) {
		LogSystem.debug(ErsDiscussionsServerCommunicationsImpl.class,
				"Request sent: {0}",
				new Object[] { requestCommand });

		// The messaging layer supplies the Session when it calls constructMessage. requestCommand
		// is final so that the anonymous class can capture it.
		Future<Message> responseMessage = ManagedMessagingImpl.getInstance().sendAndReceive(repositoryId, new ManagedMessageSend() {
			@Override
			public Message constructMessage(Session session) throws JMSException {
				try {
					BytesMessage message = session.createBytesMessage();
					// UTF-8 is a charset every Java platform must support, so the catch below is
					// not reached in practice.
					message.writeBytes(requestCommand.getBytes("UTF-8")); //$NON-NLS-1$
					message.setStringProperty("Weight", ErsConstants.ComputationalWeightEstimate.LIGHT_WEIGHT.toString()); //$NON-NLS-1$
					return message;
				} catch (UnsupportedEncodingException e) {
					//Will never happen
					throw new IllegalStateException(e);
				}
			}
		});
		try {
			// get blocks with no timeout until the reply arrives.
			Message message = responseMessage.get();
			// A reply of any other message type is rejected. That exception, like an interrupted
			// or failed wait, is wrapped in a DiscussionsException with reason
			// UNEXPECTED_EXCEPTION and the cause attached.
			if (!(message instanceof BytesMessage)) {
				throw new MessagingException(MessagingException.Reason.INVALID_MESSAGE_RECEIVED);
			}
			return MessagingUtils.getStringFromMessage((BytesMessage) message);
		} catch (Exception e) {
			throw new DiscussionsException(DiscussionsException.Reason.UNEXPECTED_EXCEPTION, e);
		}
	}

}
