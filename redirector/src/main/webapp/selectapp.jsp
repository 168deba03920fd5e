<%@ page contentType="text/html; charset=UTF-8" import="com.torlavex.festival.redirector.RedirectorServlet" %><%--
  Asks which application opens the URN; the servlet kept the request's query string in the session.
--%>
<form method="get" action="">
  <input type="hidden" name="urn" value="${param.urn}">
  <input type="hidden" name="action" value="redirect">
  <p><button type="submit" name="application" value="<%= RedirectorServlet.DWA %>">${text.OPEN_IN_DWA}</button></p>
  <p><button type="submit" name="application" value="<%= RedirectorServlet.DOORS %>">${text.OPEN_IN_DOORS}</button></p>
  <p><label><input type="checkbox" name="rememberSelection" value="true"> ${text.REMEMBER_SELECTION}</label></p>
</form>
