package com.torlavex.festival.rest.abdera;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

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
		// Spring throws if the web application has no root context; the bean must be registered
		// under this servlet's name.
		Provider provider = (Provider) WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext())
				.getBean(getServletName());
		// The provider is initialised with the servlet's init parameters before Abdera uses it.
		provider.init(getAbdera(), getProperties(getServletConfig()));
		return provider;
	}

	/**
	 * The routes take a urn in the path with its colons encoded, as the links the provider makes give it; the
	 * absolute links (Location, the attachment map) come with them bare, as resolving against the request leaves
	 * them, so they are encoded here.
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		super.service(new HttpServletRequestWrapper(request) {
			@Override
			public String getRequestURI() {
				// Every colon in the path is encoded, not only the one in the urn, e.g.
				// "/hierarchy/urn:a" becomes "/hierarchy/urn%3Aa".
				return super.getRequestURI().replace(":", "%3A");
			}
		}, response);
	}
}
