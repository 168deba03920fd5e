<%@ page contentType="text/html; charset=UTF-8" %><%--
  Sends the browser on to DESTINATION_URL in PREFERRED_APPLICATION_NAME; offers UPDATE_SELECTION_URL when it is set.
--%>
<meta http-equiv="refresh" content="0; url=${DESTINATION_URL}">
<p>${text.OPENING_IN_APPLICATION} ${PREFERRED_APPLICATION_NAME}</p>
<p><a id="destination" href="${DESTINATION_URL}">${text.AUTOMATIC_REDIRECT_LINK_LABEL}</a></p>
<% if (request.getAttribute("UPDATE_SELECTION_URL") != null) { %>
<p>${text.UPDATE_SELECTION} <a href="${UPDATE_SELECTION_URL}">${text.UPDATE_SELECTION_LINK_LABEL}</a></p>
<% } %>
