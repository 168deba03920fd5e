package com.torlavex.dwa.ui.mvc.view;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.globalisation.GlobalisationKey;
import com.torlavex.festival.widget.WebConstants;

import org.springframework.transaction.TransactionSystemException;

/**
 * A collection of common view methods relating to Page Errors
 * 
 */
public class PageErrorViewHelper {

	private PageErrorViewHelper() {
	}
	
	/**
	 * Deleted or missing objects map to OBJECT_NOT_FOUND when targetGuid is an object, else to the
	 * module-level soft-deleted or not-found key.
	 */
	public static GlobalisationKey getGlobalisationKey(UncheckedException ux, Guid targetGuid) throws Exception {
		
		if ((ux.getGlobalisationKey().name().equals("OBJECT_DELETED") ||
				ux.getGlobalisationKey().name().equals("OBJECT_NOT_FOUND"))) {

			if (null != targetGuid) {
				GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(targetGuid);
				if (guidHelper.isGuidAnObject(targetGuid)) {
					return WebConstants.DwaErrorMessage.OBJECT_NOT_FOUND;
				}
			}

			if (ux.getGlobalisationKey().name().equals("OBJECT_DELETED")) {
				return WebConstants.DwaErrorMessage.MODULE_SOFT_DELETED;
			}
			return WebConstants.DwaErrorMessage.MODULE_NOT_FOUND;
		}
		// All other keys go through the general exception mapping.
		return getGlobalisationKey((Exception)ux);
	}
	
	/**
	 * Work out the most appropriate globalisation key for the DwaPageError UI.
	 * @param e Exception
	 * @return GlobalisationKey to use
	 * @throws Exception if no suitable key can be provided for the error message
	 */
	public static GlobalisationKey getGlobalisationKey(Exception e) throws Exception {
		
		// Prefers the key of a wrapped Exception cause, searched recursively, over the wrapper's
		// own key.
		if (e instanceof InternalException) {
			Throwable cause = e.getCause();
			if (cause != null && cause instanceof Exception) {
				try {
					return getGlobalisationKey((Exception)cause);
				} catch (Exception causeWithoutKey) {
					// No key from the cause, so the wrapper's own key is used.
				}
			}
			return ((InternalException)e).getGlobalisationKey();
		}
		if (e instanceof UncheckedException) {
			
			// FAILED_LOGIN gets no key here; it drops through and is rethrown unless another
			// branch matches.
			if (((UncheckedException)e).getGlobalisationKey().name().equals("FAILED_LOGIN")) {
				// Handled by login page
			} else {
				return ((UncheckedException)e).getGlobalisationKey();
			}
		}
		
		// We might have a version of the exception wrapped in a more specific exception
		if (e instanceof TransactionSystemException) {
			TransactionSystemException tse = (TransactionSystemException) e;
			// The most specific cause is mapped instead of the transaction wrapper.
			Throwable cause = tse.getMostSpecificCause();
			if (cause != null && cause != tse && cause instanceof Exception) {
				return getGlobalisationKey((Exception)cause);
			}
		}
		
		// No suitable key was found, so the original exception is rethrown for the caller.
		throw e;
	}
}
