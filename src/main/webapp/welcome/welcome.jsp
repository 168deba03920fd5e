<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="true" trimDirectiveWhitespaces="true" %>
<%@ page import="java.util.Locale" %>
<%@ page import="com.torlavex.dwa.ui.DWAGlobalisationKey" %>
<%@ page import="com.torlavex.festival.generalservices.authentication.CredentialVerifier" %>
<%@ page import="com.torlavex.festival.generalservices.authentication.PasswordChangeFailedException" %>
<%@ page import="com.torlavex.festival.generalservices.licensing.PackageManager" %>
<%@ page import="com.torlavex.festival.session.DWAAuthenticationProcessingFilter" %>
<%@ page import="org.springframework.security.ui.AbstractProcessingFilter" %>
<%@ taglib uri="/WEB-INF/dwa.tld" prefix="dwa" %>
<%--
  The login page. The form goes to the login filter (/j_spring_security_check) with the user name, the password, the
  repository (the primary one) and the package; to change the password at login it also sends the new password
  twice. After a failed login (login_error) the page gives the reason the filter left in the session. The
  installation's own content, FESTIVAL_HOME/custom/welcome/welcome.html, is shown above the form when there is one.
--%>
<jsp:useBean id="welcomeResources" class="com.torlavex.festival.customisation.WelcomeResources"/>
<jsp:setProperty name="welcomeResources" property="customisationFileName" value="welcome.html"/>
<%
    Locale locale = request.getLocale();
    Object failure = session.getAttribute(DWAAuthenticationProcessingFilter.DWA_AUTHENTICATION_LAST_FAILURE_ATTRNAME);
    boolean failed = request.getParameter("login_error") != null && failure != null;
    boolean passwordChangeFailed = failed
        && session.getAttribute(AbstractProcessingFilter.SPRING_SECURITY_LAST_EXCEPTION_KEY) instanceof PasswordChangeFailedException;
    boolean changePassword = request.getParameter("changepassword") != null || passwordChangeFailed
        || (failed && failure == CredentialVerifier.Result.Status.SUCCESS_PASSWORD_CHANGE_REQUIRED);
%>
<html>
<head><title><dwa:message key="<%= DWAGlobalisationKey.LOGIN_TITLE %>" locale="<%= locale %>"/></title></head>
<body>
<h1><dwa:message key="<%= DWAGlobalisationKey.LOGIN_TITLE %>" locale="<%= locale %>"/></h1>
<% if (welcomeResources.isCustomisedContentAvailable()) {
    welcomeResources.writeCustomisedContent(out);
} %>
<% if (request.getParameter("logout") != null) { %>
<p><dwa:message key="<%= DWAGlobalisationKey.LOGIN_CLOSED %>" locale="<%= locale %>"/></p>
<% } %>
<% if (failed) { %>
<p id="failure"><dwa:message key="<%= passwordChangeFailed ? DWAGlobalisationKey.PASSWORD_CHANGE_FAILED : DWAGlobalisationKey.LOGIN_FAILED %>" locale="<%= locale %>"/>
  (<span id="reason"><%= failure %></span>)</p>
<% } %>
<form method="post" action="<%= request.getContextPath() %>/j_spring_security_check">
  <input type="hidden" name="dwa_repository_value" value="<%= welcomeResources.getRepositoryUrn() %>"/>
  <p><dwa:message key="<%= DWAGlobalisationKey.DWA_DATABASE %>" locale="<%= locale %>"/>: <%= welcomeResources.getRepositoryName() %></p>
  <p><label><dwa:message key="<%= DWAGlobalisationKey.DWA_USERNAME %>" locale="<%= locale %>"/>
    <input type="text" name="j_username"/></label></p>
  <p><label><dwa:message key="<%= changePassword ? DWAGlobalisationKey.DWA_OLD_PASSWORD : DWAGlobalisationKey.DWA_PASSWORD %>" locale="<%= locale %>"/>
    <input type="password" name="j_password"/></label></p>
<% if (changePassword) { %>
  <p><label><dwa:message key="<%= DWAGlobalisationKey.DWA_NEW_PASSWORD %>" locale="<%= locale %>"/>
    <input type="password" name="newpassword"/></label></p>
  <p><label><dwa:message key="<%= DWAGlobalisationKey.DWA_CONFIRM_NEW_PASSWORD %>" locale="<%= locale %>"/>
    <input type="password" name="confirmpassword"/></label></p>
<% } %>
  <p><label><dwa:message key="<%= DWAGlobalisationKey.DWA_PACKAGE %>" locale="<%= locale %>"/>
    <select name="package">
<% for (PackageManager.UserPackage userPackage : PackageManager.UserPackage.values()) { %>
      <option value="<%= userPackage.name() %>"><%= userPackage.name() %></option>
<% } %>
    </select></label></p>
  <p><input type="submit" value="<dwa:message key="<%= DWAGlobalisationKey.DWA_LOGIN %>" locale="<%= locale %>"/>"/></p>
</form>
<% if (!changePassword) { %>
<p><a href="?changepassword=1"><dwa:message key="<%= DWAGlobalisationKey.DWA_CHANGE_PASSWORD %>" locale="<%= locale %>"/></a></p>
<% } %>
</body>
</html>
