<%@ page contentType="text/html; charset=UTF-8" %><%--
  Shows the preferred application (PREFERRED_APPLICATION_NAME) with a link to reset it, or that it has been reset;
  flags UNKNOWN_PARAMETERS.
--%>
<% if (request.getAttribute("UNKNOWN_PARAMETERS") != null) { %>
<p>${text.UNKNOWN_PARAMETERS}</p>
<% } %>
<h2>${text.RESET_PREFERENCES_HEADING}</h2>
<% if ("reset".equals(request.getParameter("action"))) { %>
<p>${text.PREFERRED_APPLICATION_RESET}</p>
<% } else if (request.getAttribute("PREFERRED_APPLICATION_NAME") != null) { %>
<p>${text.CURRENT_PREFERRED_APPLICATION} ${PREFERRED_APPLICATION_NAME}</p>
<p><a href="?action=reset">${text.RESET_SELECTION}</a></p>
<% } else { %>
<p>${text.NO_PREFERENCES_SET}</p>
<% } %>
