<%@ page contentType="text/html; charset=UTF-8" import="java.util.HashMap, java.util.Locale, java.util.Map,
    com.torlavex.festival.globalisation.ICUMessageSource, com.torlavex.festival.redirector.RedirectorGlobalisationKey,
    org.springframework.web.context.support.WebApplicationContextUtils" %><%--
  The frame of the redirector's pages: puts the texts of RedirectorGlobalisationKey, in the session's locale, into
  request attribute "text" and includes the page that parameter "page" names.
--%><%
    ICUMessageSource messageSource = (ICUMessageSource) WebApplicationContextUtils
        .getWebApplicationContext(application).getBean("messageSource");
    Locale userLocale = (Locale) session.getAttribute("userLocale");
    Map<String, String> text = new HashMap<String, String>();
    for (RedirectorGlobalisationKey key : RedirectorGlobalisationKey.values()) {
        text.put(key.name(), messageSource.getMessage(key, userLocale));
    }
    request.setAttribute("text", text);
%><!DOCTYPE html>
<html>
<head><title>${text.REDIRECTOR_SERVICE_TITLE}</title></head>
<body>
<h1>${text.REDIRECTOR_SERVICE_TITLE}</h1>
<jsp:include page="${param.page}"/>
</body>
</html>
