package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.ViewContentElement;

import java.util.List;

/**
 * The headings of a document through a view, as page content whose view elements are the headings.
 */
public class ViewHeadingContent extends PageContent
{
	public void setHeadingInfo(List<ViewContentElement> headings)
	{
		// Clearing first makes this a replace, so calling it again leaves only the latest
		// headings.
		getObjectViewInfo().clear();
		getObjectViewInfo().addAll(headings);
	}
}
