/*
 * Routes every request this servlet receives to one handler bean, which is looked up once when the
 * servlet starts. Failures other than I/O and servlet exceptions reach the container wrapped in a
 * ServletException.
 */
package com.torlavex.caf.communication;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Hands each request to the RequestHandler bean of the web application's Spring context that has this servlet's
 * name (the RoutingManager).
 */
public class RoutingServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private RequestHandler handler;

	@Override
	public void init() throws ServletException {
		// The bean is looked up by the servlet's configured name. getRequiredWebApplicationContext
		// throws if no root context is set up, so startup fails instead of leaving the handler
		// null.
		handler = (RequestHandler) WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext()).getBean(getServletName());
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// IOException and ServletException pass through unchanged, so the container sees their own
		// type; any other exception is wrapped.
		try {
			handler.handleRequest(req, resp);
		} catch (IOException e) {
			throw e;
		} catch (ServletException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
}
