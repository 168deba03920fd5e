package com.torlavex.festival.attachments;

import com.torlavex.festival.generalservices.PublicContextHolder;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.drml.AttachmentVariant;
import com.torlavex.festival.generalservices.drml.codec.XhtmlConstants;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.InvalidMethodException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.io.TypedOutputStream;
import com.torlavex.festival.generalservices.logging.LogContext;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.rmservices.RmAttachments;

import java.io.IOException;
import java.net.SocketException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Servlet for processing attachment requests.
 */
public class AttachmentsServlet extends HttpServlet {

	static final long serialVersionUID = 1L;

	// The attachments bean name
	private static final String ATTACHMENTS_BEAN_NAME = "rmattachments";

	// The message source bean name
	private static final String MESSAGE_SOURCE_BEAN_NAME = "messageSource";

	// The attachments bean
	private RmAttachments rmAttachments;

	// The Spring message source, used for resolving error messages in
	// localised form.
	private MessageSource messageSource;

	// The period for which attachments should be cached
	private long attachmentExpiryTimeMillis;

	// Whether the attachment expiry header should be set
	private boolean expiryHeaderEnabled;

	// The name of the Expires header
	private static String HEADER_NAME_EXPIRES = "Expires";

	/**
	 * @see HttpServlet#init()
	 */
	public void init() {
		ApplicationContext appContext = WebApplicationContextUtils
				.getWebApplicationContext(getServletContext());
		rmAttachments = (RmAttachments) appContext
				.getBean(ATTACHMENTS_BEAN_NAME);
		// Get the expiry time for cached attachments
		Configuration config = ConfigurationImpl.getInstance();
		int attachmentExpiryTimeSecs = config
				.getIntegerProperty(ConfigurationDefinition.IntegerProperty.ATTACHMENT_CACHE_EXPIRY_SECS);
		// The long multiplier makes the product long, so large second counts do not overflow int;
		// 3600 seconds becomes 3600000 ms.
		attachmentExpiryTimeMillis = attachmentExpiryTimeSecs * 1000L;
		expiryHeaderEnabled = config
				.getBooleanProperty(ConfigurationDefinition.BooleanProperty.ATTACHMENT_EXPIRY_HEADER_ENABLE);
		messageSource = (MessageSource) appContext
				.getBean(MESSAGE_SOURCE_BEAN_NAME);
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		handleRequest(request, response, false);
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// POST is served exactly as GET; only a warning is logged.
		handleRequest(request, response, true);
	}

	/**
	 * 
	 * Processes a get or a post request.
	 * 
	 * @param request
	 *            The request object
	 * @param response
	 *            The response object
	 * @param isPost
	 *            <code>true</code> for a post request
	 * @throws ServletException
	 * @throws IOException
	 */
	public void handleRequest(final HttpServletRequest request,
			final HttpServletResponse response, boolean isPost)
			throws ServletException, IOException {
		// Set up log context
		initialiseLogging(request);

		try {
			if (isPost) {
				// issue a warning
				LogSystem
						.warn(this.getClass(),
								"POST operation received.  Treating as GET.",
								new Object[] {});
			}

			// Read request parameters
			Guid objectId = readMandatoryGuidParameter(request, XhtmlConstants.XhtmlQueryParameter.OBJECTGUID
					.toString());
			// All four parameters are mandatory; any empty or absent one ends the request with 404
			// before the attachment is read.
			String reference = readMandatoryParameter(request,XhtmlConstants.XhtmlQueryParameter.REFERENCE.toString());
			String stateVerifier = readMandatoryParameter(request, XhtmlConstants.XhtmlQueryParameter.STATEVERIFIER.toString());

			String variantStr = readMandatoryParameter(request,
					XhtmlConstants.XhtmlQueryParameter.VARIANT.toString());
			AttachmentVariant variant;
			variant = AttachmentVariant.fromString(variantStr);

			// Checked only when assertions are enabled; otherwise a missing bean surfaces as a
			// NullPointerException and a 500.
			assert (rmAttachments != null) : "Initialisation error - rmAttachments not set";

			// Set response headers
			setResponseHeaders(response);

			// Generate response

			TypedOutputStream outStream = new AttachmentOutputStream(response);
			// Headers are set before this call because the stream writes the body and may commit
			// the response.
			rmAttachments.readAttachment(outStream, objectId, reference,
					stateVerifier, variant);
			outStream.flush();
		} catch (InvalidMethodException ime) {
			// Only a missing attachment maps to 404; every other invalid-method reason becomes
			// 500.
			if (ime.getReason() == InvalidMethodException.Reason.ATTACHMENT_NOT_FOUND) {
				response.sendError(404,
						ime.getMessage());
			} else {
				response.sendError(
						500, ime
								.getMessage());
			}
			return;
		} catch (HttpStatusException hse) {
			response.sendError(hse.getHttpStatusCode(), hse.getMessage());
			return;
		} catch (Exception e) {
			// Client aborts are ignored. Other exceptions
			// trigger an internal error response.
			boolean isClientAbortException = isClientAbortException(e);
			// An aborted download has no client to answer, so no error is sent for it.
			if (!isClientAbortException) {
				response.sendError(
						500, e
								.getMessage());
			}
			return;
		} finally {
			// Runs on every path, including error returns, so the per-request log context set in
			// initialiseLogging does not leak to the next request on this thread.
			PublicContextHolder.clear();
		}
	}

	/**
	 * Look at the exception which was thrown and determine whether it is a
	 * client abort exception, caused by the client cancelling an
	 * in-progress download.
	 * 
	 * @param exception
	 *            The exception to test.
	 * @return <code>true</code> if the exception is a ClientAbortException.
	 */
	private boolean isClientAbortException(Exception exception) {
		// Test whether this is a client abort exception, otherwise check the
		// cause chain
		if (exception instanceof IOException && exception.getCause() != null
				&& exception.getCause() instanceof SocketException
				&& exception.toString().startsWith("ClientAbortException:")) {
			return true;
		}
		if (null == exception.getCause()) {
			return false;
		} else {
			// Recurses down the cause chain; a cause that is an Error rather than an Exception
			// makes this cast fail.
			return isClientAbortException((Exception) exception.getCause());
		}
	}

	/**
	 * Initialise per-request user and session based information.
	 * 
	 * @param request
	 *            The HTTP request object from the servlet
	 */
	private void initialiseLogging(final HttpServletRequest request) {
		String clientLogId = request
				.getHeader("CLIENT_LOG_ID");
		// getSession() creates a session when none exists, so every attachment request ends up
		// with a session id.
		String sessionId = request.getSession().getId();
		LogContext logContext = new LogContext(clientLogId, sessionId);
		PublicContextHolder.setLogContext(logContext);
	}

	/**
	 * 
	 * Read a mandatory servlet parameter
	 * 
	 * @param request
	 *            The Http request
	 * @param parameterName
	 *            The name of the parameter
	 * @return The value of the parameter
	 * @throws HttpStatusException
	 *             If the parameter cannot be found
	 */
	private String readMandatoryParameter(final HttpServletRequest request,
			final String parameterName) throws HttpStatusException {
		String value = request.getParameter(parameterName);
		// An empty string is treated the same as an absent parameter.
		if (value != null && value.length() != 0)
			return value;
        // A missing parameter is reported as 404, not 400, so it looks to clients like an unknown
        // attachment.
        throw new HttpStatusException(404,"missing request parameter: "+ parameterName);
	}

	/**
	 * 
	 * Read a mandatory Guid servlet parameter
	 * 
	 * @param request
	 *            The Http request
	 * @param parameterName
	 *            The name of the parameter
	 * @return The value of the parameter
	 * @throws HttpStatusException
	 *             If the parameter cannot be found
	 */
	private Guid readMandatoryGuidParameter(final HttpServletRequest request,
			final String parameterName) throws HttpStatusException {
		try {
			String parameterValue = readMandatoryParameter(request,
					parameterName);
			return GuidFactory.makeGuid(parameterValue);
		} catch (InternalException ie) {
			// Only an unparseable GUID becomes a localised 404; other internal errors are rethrown
			// and reach the generic 500 handler.
			if (ie.getReason() == InternalException.Reason.INVALID_GUID) {
				String errorMessage = messageSource.getMessage(ie.getReason()
						.toString(), new Object[] { parameterName },
						UserSession.getUserSessionContext().getLocale());
				throw new HttpStatusException(
						404, errorMessage);
			} else {
				throw ie;
			}
		}
	}

	/**
	 * Sets any required response headers
	 * 
	 * @param response
	 *            The response object.
	 */
	private void setResponseHeaders(HttpServletResponse response) {
		if (expiryHeaderEnabled) {
			// Expiry is absolute: the current time plus the configured period, e.g. now + 3600000
			// ms gives an Expires header one hour ahead.
			long futureDate = System.currentTimeMillis()
					+ attachmentExpiryTimeMillis;
			response.setDateHeader(HEADER_NAME_EXPIRES, futureDate);
		}
	}
}
