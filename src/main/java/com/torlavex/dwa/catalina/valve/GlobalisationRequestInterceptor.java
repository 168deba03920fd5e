/*
 * Tomcat valve that checks each request URI against a fixed prefix. Matching requests are
 * forwarded through the ServletContext that the container finds at the second path, so they are
 * served by that other web application. Any other request is passed on to the next valve in the
 * pipeline.
 */
package com.torlavex.dwa.catalina.valve;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.valves.ValveBase;

/**
 * Interceptor to intercept /caf/lib/caf/nls requests and forward them to the
 * DWA context.
 * 
 */
public class GlobalisationRequestInterceptor extends ValveBase {

	private static final String CAF_RESOURCES_PATH = "/caf/lib/caf/nls";
	private static final String DWA_CONTEXT_LOCATION = "/dwa/";

	@Override
	public void invoke(Request request, Response response) throws IOException,
			ServletException {

		// Forward to the DWA ServletContext when running in a standard context
		if (container instanceof StandardContext) {

			StandardContext standardContainer = (StandardContext) container;

			ServletContext servletContext = standardContainer
					.getServletContext();

			if (servletContext != null) {

				ServletContext dwaContext = servletContext
						.getContext(DWA_CONTEXT_LOCATION);

				String redirectPath = request.getRequestURI();

				// This is a plain prefix test, so "/caf/lib/caf/nlsx" also matches. The full
				// original URI, not the part after the prefix, is what gets dispatched in the
				// other context.
				if (redirectPath.startsWith(CAF_RESOURCES_PATH)) {
					RequestDispatcher requestDispatcher = dwaContext
							.getRequestDispatcher(redirectPath);
					requestDispatcher.forward(request, response);
				} else {
					this.getNext().invoke(request, response);
				}

			}

		}

	}

}
