/*
 * Builds the version label shown for a discussion from the baseline it was created at, localising
 * the fixed parts through the given message source.
 */
package com.torlavex.dwa.ui.mvc.view;

import com.torlavex.dwa.ui.DWAGlobalisationKey;
import com.torlavex.festival.generalservices.baseline.BaselineMetadata;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.globalisation.FestivalMessageSource;
import com.torlavex.festival.rmservices.vo.discussions.DiscussionsObject;

import java.util.Map;

/**
 * A collection of common view methods relating to Discussions
 * 
 */
public abstract class DiscussionsViewHelper {
	
	public static String formatDocumentVersion(DiscussionsObject discussionsObject, Map<BaselineIndexType, BaselineMetadata> baselineMetadata, FestivalMessageSource messageSource) {
		
		StringBuilder stringBuilder = new StringBuilder();
		
		// The discussion's created-at version is the map key. A version with no entry is labelled
		// with the localised CURRENT text, and its name is never read.
		BaselineMetadata baseline = baselineMetadata.get(discussionsObject.getCreatedAtVersion());
		
		if (null == baseline) {
			stringBuilder.append(messageSource.getMessage(DWAGlobalisationKey.CURRENT));
		} else if (discussionsObject.wasVersionCurrentAtCreation()) {
			stringBuilder.append(baseline.getName());
			stringBuilder.append(" (");
			stringBuilder.append(messageSource.getMessage(DWAGlobalisationKey.WHILE_CURRENT));
			stringBuilder.append(")");
		} else {
			stringBuilder.append(baseline.getName());
		}
		
		return stringBuilder.toString();
		
	}
}
