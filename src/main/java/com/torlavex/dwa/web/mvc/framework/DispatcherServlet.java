/*
 * Resolves a controller's view name against a view type carried in the request URI, falling back
 * to Spring's normal resolution. A qualified name is looked up directly as a bean in the web
 * application context; if the URI names no supported type, or no usable bean exists, the plain
 * name is resolved as usual.
 */
package com.torlavex.dwa.web.mvc.framework;

import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.widget.WebConstants;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.ApplicationContext;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.AbstractView;

/**
 * Extends the spring DispatcherServlet to resolve view names qualified by the view type of the request.
 */
public class DispatcherServlet extends org.springframework.web.servlet.DispatcherServlet {

	private static final long serialVersionUID = 0L;

	private String determineViewName(String viewName, HttpServletRequest request) {

		String URI = request.getRequestURI();
		// The URI starts with "/", so item 0 is empty; "/ctx/t/edit" splits into "", "ctx", "t",
		// "edit", giving "T.viewName" when "t" is a supported view type.
		String[] uriItems = URI.split("/");

		String qualifiedViewName = viewName;
		// Determine the View Based on the view type of the request.
		if (uriItems.length > 2 && WebConstants.ViewSupport.isViewSupported(uriItems[2])) {

			qualifiedViewName = uriItems[2].toUpperCase() + "." + viewName;

		}

		return qualifiedViewName;

	}

	@Override
	protected View resolveViewName(String viewName, Map model, Locale locale, HttpServletRequest request) throws Exception {
		AbstractView view = null;

		String mungedViewName = determineViewName(viewName, request);

		if (viewName.equals(mungedViewName)) {
			return super.resolveViewName(viewName, model, locale, request);
		} else {
			try {
				ApplicationContext applicationContext = getWebApplicationContext();
				// A missing bean, or one that is not an AbstractView, throws a RuntimeException
				// that is logged below, so resolution falls through to the plain name.
				view = (AbstractView) applicationContext.getBean(mungedViewName);

				return view;
			} catch (RuntimeException e) {
				LogSystem.debug(DispatcherServlet.class, "Could not find bean corresponding to View name: {0}",
						new Object[] { mungedViewName });
			}

		}

		return super.resolveViewName(viewName, model, locale, request);
	}

}
