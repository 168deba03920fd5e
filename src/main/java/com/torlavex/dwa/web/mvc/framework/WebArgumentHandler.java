package com.torlavex.dwa.web.mvc.framework;

import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.rmservices.impl.util.RmServicesCommons;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebArgumentResolver;
import org.springframework.web.context.request.NativeWebRequest;

/**
 * Custom web argument resolver for the application.
 * 
 */
public class WebArgumentHandler implements WebArgumentResolver {

	/**
	 * Matches a decoration atom such as "{index,timestamp}"; the group keeps only hex digits,
	 * commas and hyphens.
	 */
	private static final Pattern GUID_DECORATION_PATTERN = Pattern.compile("^\\{([0-9A-Fa-f\\,\\-]*)\\}$");

	/**
	 * Result of splitting a decorated guid parameter into the plain guid, baseline index and data
	 * timestamp.
	 */
	public static class UndecoratedGuid {
		/**
		 * undecoratedObjectGuid as a Guid object. null if {@see #original} is empty.
		 */
		public final Guid guid;

		/**
		 * Is the guid referring to a standard view
		 */
		public final boolean isStandardView;

		/**
		 * the {@link BaselineIndexType} of the object guid
		 */
		public final BaselineIndexType baselineIndex;
		
		/**
		 * the data timestamp of the object guid
		 */
		public final long dataTimestamp;

		/**
		 * the original string as passed
		 */
		public final String original;

		UndecoratedGuid(String original, Guid guid, BaselineIndexType baselineIndex, long dataTimestamp,
				boolean isStandardView) {
			this.guid = guid;
			this.baselineIndex = baselineIndex;
			this.dataTimestamp = dataTimestamp;
			this.original = original;
			this.isStandardView = isStandardView;
		}
	}

	/**
	 * Handles parameters of type UndecoratedGuid, Guid and TorlavexUrn; every other type is left
	 * to other resolvers.
	 */
	public Object resolveArgument(MethodParameter methodParameter, NativeWebRequest webRequest) {

		if (methodParameter.getParameterType().equals(UndecoratedGuid.class)) {
			return undecorateGuidsInRequest(webRequest, methodParameter.getParameterName(),
					false);
		} else if (methodParameter.getParameterType().equals(Guid.class)) {
			// Lets look for Guids
			UndecoratedGuid undecoratedGuid = undecorateGuidsInRequest(webRequest, methodParameter.getParameterName(),
					false);
			// An absent request parameter gives a null Guid rather than UNRESOLVED.
			if (null != undecoratedGuid) {
				return undecoratedGuid.guid;
			} else {
				return null;
			}
		} else if (methodParameter.getParameterType().equals(TorlavexUrn.class)) {
			try {
				String urnStr = webRequest.getParameter(methodParameter.getParameterName());
				// An invalid URN is swallowed below and yields UNRESOLVED.
				return new TorlavexUrn(urnStr);
			} catch (RuntimeException e){
				// 	silently eat up and drop the RuntimeException and just return UNRESOLVED
			}
		}

		// default behavior; this will result in web request not processed further by this
		// resolver
		return UNRESOLVED;
	}

	/**
	 * Takes a decorated Guid and its name in the current request, and returns the corresponding undecorated Guid, or
	 * null if the parameterName is not found. Can throw exceptions if mandatory flag is true.
	 * 
	 * @param webRequest
	 * @param parameterName
	 * @param mandatory
	 * @return the undecorated Guid, or null
	 */
	private UndecoratedGuid undecorateGuidsInRequest(NativeWebRequest webRequest, String parameterName, boolean mandatory) {

		String guidStr = webRequest.getParameter(parameterName);

		if (guidStr == null) {
			if (mandatory) {
				throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
						new Object[] { "Missing Mandatory Parameter: " + parameterName });
			} else {
				return null;
			}
		}

		if ("".equals(guidStr)) {
			// An empty parameter yields an empty result with no guid, no baseline index and
			// timestamp -1.
			return new UndecoratedGuid("", null, null, -1, false);
		}

		StringBuffer undecoratedObjectGuidString = new StringBuffer();

		// Atoms are split on ":" and rejoined with ":" so the separators of the plain guid are
		// kept; a decoration atom leaves an empty slot between them.
		String[] atoms = guidStr.split(":");

		BaselineIndexType baselineIndex = RmServicesCommons.DEFAULT_BASELINE_INDEX;
		long objectDataTimestamp = -1;
		for (int i = 0; i < atoms.length; i++) {
			String atom = atoms[i];
			Matcher matcher = GUID_DECORATION_PATTERN.matcher(atom);
			if (matcher.matches()) {
				String[] items = matcher.group(1).split(",");
				// Assumes at least two comma separated items; fewer throws out of the resolver,
				// and a later decoration overwrites an earlier one.
				baselineIndex = new BaselineIndexType(items[0]);
				objectDataTimestamp = Long.parseLong(items[1]);
			} else {
				undecoratedObjectGuidString.append(atoms[i]);
			}
			if (i < atoms.length - 1) {
				undecoratedObjectGuidString.append(":");
			}
		}

		return new UndecoratedGuid(guidStr, GuidFactory.makeGuid(undecoratedObjectGuidString.toString()), baselineIndex,
				objectDataTimestamp, false);

	}

}
