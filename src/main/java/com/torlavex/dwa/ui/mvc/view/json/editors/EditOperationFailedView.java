package com.torlavex.dwa.ui.mvc.view.json.editors;

import com.torlavex.dwa.ui.mvc.view.EditViewHelper;
import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.core.LockStatus;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;

/**
 * A "general" web view that renders a JSON error when
 * an editing operation fails, together with the lock status,
 * the error message key and the log message.
 */
@Immutable
@ThreadSafe
public class EditOperationFailedView
		extends JSONView {
	public EditOperationFailedView(final MessageSource messageSource,
			final JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}

	@Override
	protected void renderMergedOutputModel(final JSONWriter jsonWriter,
			final Map modelMap, final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {
		// All three model entries are read up front; only the error message is dereferenced in
		// this class. The lock is written when there is one (dateedit's lockForEdit takes none).
		final LockStatus lockStatus = (LockStatus) modelMap.get("LOCK_STATUS");
		final WebConstants.DwaErrorMessage dwaErrorMessage = (WebConstants.DwaErrorMessage) modelMap
				.get("ERROR_MESSAGE");
		final String logMessage = (String) modelMap.get("LOG_MESSAGE");

		jsonWriter.object();

		// This operation has failed
		jsonWriter.keyValue("success", "false");

		if (null != lockStatus)
			EditViewHelper.renderLockAsJson(lockStatus, jsonWriter);

		renderFailedError(jsonWriter, dwaErrorMessage, logMessage);

		jsonWriter.endObject();
	}

	/**
	 * The client receives the enum constant name as "msgKey"; renaming a DwaErrorMessage constant
	 * changes the JSON.
	 */
	protected void renderFailedError(final JSONWriter jsonWriter,
			final WebConstants.DwaErrorMessage dwaErrorMessage, final String logMessage) {
		jsonWriter.key("failureReason");
		jsonWriter.object();
		// A null error message fails here, after part of the object has been written.
		jsonWriter.keyValue("msgKey", dwaErrorMessage.name());
		jsonWriter.keyValue("logMsg", logMessage);
		jsonWriter.endObject();
	}
}
