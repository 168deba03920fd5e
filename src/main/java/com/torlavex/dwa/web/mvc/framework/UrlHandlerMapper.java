package com.torlavex.dwa.web.mvc.framework;

import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.widget.WebConstants;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

import org.springframework.util.ClassUtils;
import org.springframework.web.servlet.mvc.support.ControllerClassNameHandlerMapping;

/**
 * This class is used to resolve the URL of the request to the controller that serves the request. The UrlHandlerMapper
 * uses the controller class name as the basis for deriving the part of the URL that is fixed for an action.
 * <p>
 * The UrlHandlerMapper is used by configuring the appropriate bean property values in Spring configuration file.
 */
public class UrlHandlerMapper extends ControllerClassNameHandlerMapping {

	private static final String CONTROLLER_SUFFIX = "Controller";

	private String pathPrefixTemplate = "";

	/**
	 * Builds URL patterns for each supported view type from the controller's short class name,
	 * lowercased and without the "Controller" suffix.
	 */
	protected String[] generatePathMappings(Class beanClass) {
		List<String> pathMappings = new ArrayList<String>();

		for (WebConstants.ViewSupport viewSupport : WebConstants.ViewSupport.values()) {
			String className = ClassUtils.getShortName(beanClass);
			// indexOf finds the first occurrence, so a name containing "Controller" earlier is cut
			// there, not only at the suffix.
			String path = (className.endsWith(CONTROLLER_SUFFIX) ? className.substring(0, className
					.indexOf(CONTROLLER_SUFFIX)) : className);

			StringBuffer urlPath = new StringBuffer();
			if (path.length() > 0) {
				urlPath.append(path.toLowerCase());
			}
			// Add the view type specific URI & Patterns.
			if (isMultiActionControllerType(beanClass)) {
				Formatter urlTemplateFormatter = new Formatter();
				// The template receives the view type name first and the controller path second;
				// with an empty template every mapping is empty.
				urlTemplateFormatter.format(pathPrefixTemplate, viewSupport.name().toLowerCase(), urlPath.toString());

				pathMappings.add(urlTemplateFormatter.out().toString());
				urlTemplateFormatter = new Formatter();
				urlTemplateFormatter.format(pathPrefixTemplate, viewSupport.name().toLowerCase(), urlPath.toString()
						+ "/*");
				pathMappings.add(urlTemplateFormatter.out().toString());
			} else {
				Formatter urlTemplateFormatter = new Formatter();
				// Other controllers match any URL that starts with the controller path.
				urlTemplateFormatter.format(pathPrefixTemplate, viewSupport.name().toLowerCase(), urlPath.toString() + "*");
				pathMappings.add(urlTemplateFormatter.out().toString());
			}
		}

		LogSystem.debug(UrlHandlerMapper.class, "Path Mappings", new Object[] { pathMappings });

		return pathMappings.toArray(new String[] {});
	}

	public void setPathPrefixTemplate(String pathPrefixTemplate) {
		this.pathPrefixTemplate = pathPrefixTemplate;
	}

	protected String getPathPrefixTemplate() {
		return pathPrefixTemplate;
	}

}
