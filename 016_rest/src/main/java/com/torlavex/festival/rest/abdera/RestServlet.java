package com.torlavex.festival.rest.abdera;

import org.apache.abdera.protocol.server.Provider;
import org.apache.abdera.protocol.server.servlet.AbderaServlet;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Serves the REST interface with the provider the web application's Spring context builds, the bean named as this
 * servlet is: the providers take their base in their constructor, so the servlet cannot make one itself.
 */
public class RestServlet extends AbderaServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected Provider createProvider() {
		Provider provider = (Provider) WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext())
				.getBean(getServletName());
		provider.init(getAbdera(), getProperties(getServletConfig()));
		return provider;
	}
}
