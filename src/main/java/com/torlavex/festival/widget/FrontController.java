package com.torlavex.festival.widget;

import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.addressing.ContainerAddress;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.addressing.ObjectAddress;
import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.generalservices.baseline.BaselineMetadata;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.drml.AttachmentVariant;
import com.torlavex.festival.generalservices.drml.DrmlToXhtmlContext;
import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.codec.XhtmlConstants;
import com.torlavex.festival.generalservices.exception.AddressingException;
import com.torlavex.festival.generalservices.exception.DWALicensingException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.licensing.PackageManager;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.util.Pair;
import com.torlavex.festival.generalservices.user.UserSessionContext;
import com.torlavex.festival.json.JSONException;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.RmAddressing;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmDiscussions;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.impl.util.RmServicesCommons;
import com.torlavex.festival.rmservices.impl.vo.core.DefaultTreeViewDefinitionImpl;
import com.torlavex.festival.rmservices.impl.vo.core.TreeNodeComparator;
import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;
import com.torlavex.festival.rmservices.impl.vo.discussions.DiscussionPermissions;
import com.torlavex.festival.rmservices.impl.vo.view.LinkContentComparator;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.core.DocumentTreeNode;
import com.torlavex.festival.rmservices.vo.core.ExternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.InternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.LinkContent;
import com.torlavex.festival.rmservices.vo.core.Node;
import com.torlavex.festival.rmservices.vo.core.NodeResults;
import com.torlavex.festival.rmservices.vo.core.TreeNode;
import com.torlavex.festival.rmservices.vo.core.ValueType;
import com.torlavex.festival.rmservices.vo.discussions.Comment;
import com.torlavex.festival.rmservices.vo.discussions.Discussion;
import com.torlavex.festival.rmservices.vo.discussions.DiscussionsObject;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;
import com.torlavex.festival.rmservices.vo.view.CellContent;
import com.torlavex.festival.rmservices.vo.view.ColumnType;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.rmservices.vo.view.FindResult;
import com.torlavex.festival.rmservices.vo.view.Table;
import com.torlavex.festival.rmservices.vo.view.TableCellContent;
import com.torlavex.festival.rmservices.vo.view.TableRow;
import com.torlavex.festival.rmservices.vo.view.ViewDefinitionResults;
import com.torlavex.festival.rmservices.vo.view.ViewPart;
import com.torlavex.festival.rmservices.vo.view.ViewResults;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * Dispatches the web client's /doors/* requests to handlers that write JSON responses.
 */
public class FrontController extends AbstractController {
    private static final long serialVersionUID = 1L;

    /**
     * Path-info values compared exactly and case-sensitively by handleRequestInternal. A request
     * whose path info matches none of them gets an empty body, with only the charset and content
     * type already set.
     */
    private final static String FN_GET_ATTRIBUTES =  "/doors/getAttributes";
    private final static String FN_GET_ALL_DISCUSSIONS =  "/doors/getDiscussions";
    private final static String FN_DELETE_DISCUSSION =  "/doors/deleteDiscussion";
    private final static String FN_DISCUSSION_CHANGE_STATUS =  "/doors/changeDiscussionStatus";
    private final static String FN_GET_COMMENTS =  "/doors/getComments";
    private final static String FN_ADD_COMMENT =  "/doors/addComment";
    private final static String FN_ADD_DISCUSSION =  "/doors/addDiscussion";
    private final static String FN_GET_DATABASE_ROOT =  "/doors/getDatabaseRoot";
    private final static String FN_GET_CHILDREN =  "/doors/getChildren";
    private final static String FN_GET_PAGE =  "/doors/getPage";
    private final static String FN_CLOSE_SESSION =  "/doors/closeSession";
    private final static String FN_SET_PACKAGE =  "/doors/setPackage";
    private final static String FN_GET_USER_INFO =  "/doors/getUserInfo";
    private final static String FN_FIND_NEXT =  "/doors/findNext";
    private final static String FN_FIND_PREVIOUS =  "/doors/findPrevious";
    private final static String FN_INTERPRET_URL =  "/doors/interpretURL";
    private final static String FN_INTERPRET_URN =  "/doors/interpretURN";
    private final static String FN_GET_URN_FROM_GUID =  "/doors/getUrnFromGuid";
    private final static String FN_GET_GUID_FROM_URN =  "/doors/getGuidFromUrn";
    private final static String FN_GET_LINK_ENDPOINTS =  "/doors/getLinkEndpoints";
    private final static String FN_INTERPRET_ABSNO =  "/doors/interpretAbsoluteNumber";
    private final static String FN_GET_PROJECTS =  "/doors/getProjects";
    private final static String FN_OPEN_DOC_FROM_URN =  "/doors/openDocFromUrn";
    private final static String FN_GET_HTTP_JSON_TIMEOUT = "/doors/getHttpJsonTimeOut";



    /**
     * Servlet path passed, together with the request's context path, into the XHTML conversion
     * context that getPage builds for page cells, so attachment references in converted values are
     * formed under this path.
     */
    private final static String ATTACHMENT_SERVLET_PATH = "/doorsattachment";


    /**
     * Display name of the first entry written by writeViewList, the view fetched with a null view
     * guid. That entry is sent with an empty guid string, which getPage also reads as a request
     * for this view.
     */
    private final static String STR_STANDARD_VIEW_NAME = "Standard view";

    /**
     * Keys of the groups inside the Attributes object written by writeAttributesByGroup; the
     * baseline group is written only when baseline metadata was found for a baselined document.
     */
    private final static String USER_GROUP = "User";
    private final static String SYSTEM_GROUP = "System";
    private final static String BASELINE_GROUP = "Baseline Info.";

    /**
     * JSON keys of the tree entries written by writeDatabaseContents. BASELINE_SUMMARY is used as
     * a value, not a key: it is the moduleType of the extra entry written after a document that
     * has baselines.
     */
    private final static String MAIN_ATTRIBUTE = "mainAttribute";
    private final static String BASELINE_SUMMARY_TITLE = "baselineSummaryTitle";
    private final static String BASELINE_NAME = "baselineName";
    private final static String BASELINE_SUMMARY = "BASELINE_SUMMARY";
    private final static String MODULE_TYPE = "moduleType";
    private final static String PARENT_GUID = "parent";
    private final static String GUID = "guid";
    private final static String DELETED = "deleted";

    /**
     * Values of the status key in discussion JSON and of the status request parameter read by
     * changeDiscussionStatus; any other status text is only logged there.
     */
    private final static String DISCUSSION_OPEN = "open";
    private final static String DISCUSSION_CLOSED = "closed";

    /**
     * Separator of the plain-text form of enumeration values; page cells split on it into one div
     * per token, and the attribute panel splits on it into a list for multi-value enumerations.
     */
    private final static String ENUMERATION_DELIMITER = ",";

    /**
     * Parser pattern for date-time attribute text, which has no zone, so SimpleDateFormat reads it
     * in the server's default zone. ISO8601_FORMAT adds a numeric zone offset such as +0100 and is
     * used to print discussion and comment dates.
     */
    private final static String RMSERVICES_ATTR_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private final static String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Package names exchanged with the client: setUserPackage maps them to PackageManager packages
     * and convertPackage maps the two known packages back to these strings.
     */
    private final static String REVIEWER_PACKAGE = "Review";
    private final static String EDITOR_PACKAGE = "Edit";

    private final static String DISC_DENIED_PERM = "-";    // dashes = place holder for disallowed permission
    /**
     * Discussion permissions are sent as a three-character string: the first character allows
     * changing status (m), the second allows adding comments (c), the third is always a dash. For
     * example, a discussion whose status may change but which may not be commented gives m--.
     */
    private final static String DISC_ALLOW_CREATE_COMMENT_PERM = "c";
    private final static String DISC_ALLOW_CHANGE_STATUS_PERM = "m";

    /**
     * Matches one colon-separated atom of a decorated guid: braces around hex digits, commas and
     * dashes, capturing the inside. For example the atom {2,99} captures 2,99, which
     * undecorateGuidsInRequest splits into baseline index 2 and timestamp 99.
     */
    private final static Pattern GUID_DECORATION_PATTERN = Pattern.compile("^\\{([0-9A-Fa-f\\,\\-]*)\\}$");

    /**
     * Heading text for columns whose title is null or blank after trimming, and for the fixed link
     * and discussion columns.
     */
    private final static String BLANK_CELL_HEADING = "  ";


    /**
     * Services injected through the setters below. Handlers call them without null checks, so
     * every one must be set before the first request reaches the controller.
     */
    private RmCore rmcore;
    private RmView rmview;
    private RmSession rmsession;
    private RmDiscussions rmdiscussions;
    private RmAddressing rmaddressing;


    /**
     * Dependencies come only through the setters, so this constructor leaves all five service
     * fields null.
     */
    public FrontController() {

    }

    public void setRmCore(RmCore rmcore) {
        this.rmcore = rmcore;
    }

    public void setRmView(RmView rmview) {
        this.rmview = rmview;
    }

    public void setRmDiscussions(RmDiscussions rmdiscussions) {
        this.rmdiscussions = rmdiscussions;
    }

    public void setRmSession(RmSession rmsession) {
        this.rmsession = rmsession;
    }

    public void setRmAddressing(RmAddressing rmaddressing) {
        this.rmaddressing = rmaddressing;
    }


    /**
     * Decodes the request and encodes the response as UTF-8 and labels every reply text/html,
     * whatever the handler writes. The method always returns null, so Spring renders no view and
     * the handler's output is the whole body. An UncheckedException keyed FAILED_LOGIN becomes a
     * JSON failure with a reauthenticateUrl and ends the HTTP session; every other throwable,
     * including errors and failed assertions, is printed and answered with status 500 and an
     * escaped class and message line.
     */
    @Override
    public ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        // Must run before any parameter is read, because the servlet container decodes request
        // parameters with whatever character encoding is set when the first parameter is accessed.
        request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");

        response.setContentType("text/html");
        
        try {

            // When assertions are enabled these only check that Spring Security holds an
            // authenticated principal for the request; the Authentication object is not used
            // further.
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            assert (null != authentication);
            assert authentication.isAuthenticated();

            LogSystem.debug(FrontController.class, "Festival Servlet received request :{0}", new Object[]{request.getPathInfo()});

            // One writer per request in STREAM mode over the response writer. Handlers must leave
            // it with balanced object and array calls; the finally block below flushes it even
            // when a handler throws.
            JSONWriter writer = new JSONWriter(JSONWriter.Mode.STREAM, response.getWriter());

            try {
                // A null path info matches no branch, because each comparison calls equals on the
                // constant rather than on the path.
                if (FN_GET_ATTRIBUTES.equals(request.getPathInfo())) {
                    getAttributes(writer, request, response);
                } else if (FN_GET_ALL_DISCUSSIONS.equals(request.getPathInfo())) {
                    getDiscussions(writer, request, response);
                } else if (FN_GET_COMMENTS.equals(request.getPathInfo())) {
                    getComments(writer, request, response);
                } else if (FN_ADD_COMMENT.equals(request.getPathInfo())) {
                    addCommentToDiscussion(writer, request, response);
                } else if (FN_ADD_DISCUSSION.equals(request.getPathInfo())) {
                    addDiscussionOnObject(writer, request, response);
                } else if (FN_DELETE_DISCUSSION.equals(request.getPathInfo())) {
                    deleteDiscussion(writer, request, response);
                } else if (FN_DISCUSSION_CHANGE_STATUS.equals(request.getPathInfo())) {
                    changeDiscussionStatus(writer, request, response);
                } else if (FN_GET_DATABASE_ROOT.equals(request.getPathInfo())) {
                    getDatabaseRoot(writer, request, response);
                } else if (FN_GET_CHILDREN.equals(request.getPathInfo())) {
                    getChildren(writer, request, response);
                } else if (FN_GET_PAGE.equals(request.getPathInfo())) {
                    getPage(writer, request, response);
                } else if (FN_CLOSE_SESSION.equals(request.getPathInfo())) {
                    closeSession(writer, request, response);
                } else if (FN_SET_PACKAGE.equals(request.getPathInfo())) {
                    setUserPackage(writer, request, response);
                } else if (FN_GET_USER_INFO.equals(request.getPathInfo())) {
                    getUserInfo(writer, request, response);
                } else if (FN_FIND_NEXT.equals(request.getPathInfo())) {
                    findNext(writer, request, response);
                } else if (FN_FIND_PREVIOUS.equals(request.getPathInfo())) {
                    findPrevious(writer, request, response);
                } else if (FN_INTERPRET_URL.equals(request.getPathInfo())) {
                    interpretURL(writer, request, response);
                } else if (FN_INTERPRET_URN.equals(request.getPathInfo())) {
                    interpretURN(writer, request, response);
                } else if (FN_GET_LINK_ENDPOINTS.equals(request.getPathInfo())) {
                    getInternalLinkEndpoints(writer, request, response);
                } else if (FN_INTERPRET_ABSNO.equals(request.getPathInfo())) {
                    interpretAbsoluteNumber(writer, request, response);
                } else if (FN_GET_PROJECTS.equals(request.getPathInfo())) {
                    getProjects(writer, request, response);
                } else if (FN_GET_URN_FROM_GUID.equals(request.getPathInfo())) {
                    getUrnFromGuid(writer, request, response);
                } else if (FN_GET_GUID_FROM_URN.equals(request.getPathInfo())) {
                    getGuidFromUrn(writer, request, response);
                } else if (FN_OPEN_DOC_FROM_URN.equals(request.getPathInfo())) {
                    openDocFromUrn(writer, request, response);
                } else if (FN_GET_HTTP_JSON_TIMEOUT.equals(request.getPathInfo())) {
                    getHttpJsonTimeOut(writer, request, response);
                }
            } catch (UncheckedException e) {
                // Only FAILED_LOGIN is answered as JSON here. writer.reset() is called before the
                // failure object is opened, the reply carries a reauthenticateUrl for the client
                // to follow, and the HTTP session is invalidated only after the object is closed.
                if(e.getGlobalisationKey().name().equals("FAILED_LOGIN")){
                    writer.reset();
                    writer.object();
                    writeFailure(writer, e.getGlobalisationKey().name(), e.getMessage());
                    writer.keyValue("reauthenticateUrl", "/dwa/welcome/welcome.jsp?logout=1");
                    writer.endObject();

                    //Log out of the application.
                    request.getSession().invalidate();
                }
                else{
                    // Any other unchecked exception propagates; the finally block flushes the
                    // writer first and then the outer catch answers with status 500.
                    throw e;
                }
            }finally {
                writer.flush();
            }

        } catch (Throwable t) {
            // Reached by any Throwable from the dispatch, including rethrown unchecked exceptions,
            // Errors and assertion failures. The class name and message are HTML-escaped because
            // the body is labelled text/html, and String.valueOf turns a null message into the
            // text null before escaping.
            t.printStackTrace();
            response.setStatus(500);
            response.getWriter().print("ERROR: class[" + escapeHtml(String.valueOf(t.getClass())) + "] message[" + escapeHtml(String.valueOf(t.getLocalizedMessage())) + "]");
            response.flushBuffer();
        }

        return null;
    }


    /**
     * Escapes the five characters that are special in HTML text and attributes. For example, a<b
     * becomes a&lt;b. Every other character is copied unchanged.
     */
    private static String escapeHtml(String text) {
        // Sized to the input length; every escape only lengthens the text, so an input with none
        // of the five characters is copied without growing the builder.
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                // The apostrophe uses the numeric reference, so a value such as it's becomes
                // it&#39;s; a character outside these five cases goes through unchanged.
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }


    /**
     * Answers an object whose single key timeout holds the integer HTTP_JSON_TIMEOUT property,
     * read from the configuration singleton on every call; the request and response parameters are
     * not consulted.
     */
    protected void getHttpJsonTimeOut(JSONWriter writer, HttpServletRequest request, HttpServletResponse response) {
        Configuration configurationSystem = ConfigurationImpl.getInstance();
        int httpJsonTimeOut = configurationSystem.getIntegerProperty(ConfigurationDefinition.IntegerProperty.HTTP_JSON_TIMEOUT);

        writer.object();

        writer.key("timeout").value(httpJsonTimeOut);
        
        writer.endObject();
    }


    /**
     * Reports the single session credential's user name, the current package string and the
     * repository URN string. With no credentials and assertions off, get(0) throws and the
     * dispatcher answers with status 500.
     */
    private void getUserInfo(JSONWriter writer, HttpServletRequest request, HttpServletResponse response) throws Exception {
        UserSessionContext userSessionContext = UserSession.getUserSessionContext();
        List<Credentials> sessionCredentials = userSessionContext.getCredentials();
        assert (sessionCredentials != null && sessionCredentials.size() == 1);
        writer.object();
        writer.key("user").value(sessionCredentials.get(0).getUsername());

        PackageManager.UserPackage pack = rmsession.getUserPackage();
        // convertPackage throws InternalException for any package other than the editor and
        // reviewer ones, which again reaches the dispatcher's 500 path.
        writer.key("pack").value(convertPackage(pack));
        writer.key("repositoryUrn").value(sessionCredentials.get(0).getRepositoryUrn().toUrnString());

        writer.endObject();
    }


    /**
     * Searches forward through a document view starting at startGuid, which is mandatory and may
     * be decorated; only its plain guid is passed on. documentGuid and viewGuid may be absent or
     * empty and then pass as null, and endGuid is always null. isRegExp and matchCase are true
     * only for the exact lower-case text true. A null FindResult leaves the response body empty.
     */
    private void findNext(JSONWriter writer, HttpServletRequest request,HttpServletResponse response) throws Exception {
          
        //Get the parameters from the calling JS client.
        UndecoratedGuid undecoratedGuid = undecorateGuidsInRequest(request, WebConstants.HttpParameter.startGuid, true);
        Guid startGuid = undecoratedGuid.guid;
        Guid endGuid = null;
        Guid documentGuid = getGuidParam(request, "documentGuid");
        Guid viewGuid = getGuidParam(request, "viewGuid");
        String searchTerm = request.getParameter("searchTerm");
        boolean isRegExp = "true".equals(request.getParameter("isRegExp"));
        boolean matchCase = "true".equals(request.getParameter("matchCase"));
        boolean isNewSearch = WebConstants.HttpParameterValue.TRUE.toString().equals(request.getParameter("isNewSearch"));

        FindResult result=rmview.findNext(documentGuid, viewGuid, searchTerm, startGuid, endGuid, isRegExp, matchCase, isNewSearch);
        if (result !=null) {
            writeFindResults(writer, result);
        }

    }


    /**
     * Mirror of findNext that calls RmView.findPrevious. Here all three flags are compared with
     * the string form of WebConstants.HttpParameterValue.TRUE, and a null result again writes
     * nothing.
     */
    private void findPrevious(JSONWriter writer, HttpServletRequest request,HttpServletResponse response) throws Exception {
        //Get the parameters from the calling JS client.
        UndecoratedGuid undecoratedGuid = undecorateGuidsInRequest(request, WebConstants.HttpParameter.startGuid, true);
        Guid startGuid = undecoratedGuid.guid;
        Guid endGuid = null;
        Guid documentGuid = getGuidParam(request, "documentGuid");
        Guid viewGuid = getGuidParam(request, "viewGuid");
        String searchTerm = request.getParameter("searchTerm");
        boolean isRegExp = WebConstants.HttpParameterValue.TRUE.toString().equals(request.getParameter("isRegExp"));
        boolean matchCase = WebConstants.HttpParameterValue.TRUE.toString().equals(request.getParameter("matchCase"));
        boolean isNewSearch = WebConstants.HttpParameterValue.TRUE.toString().equals(request.getParameter("isNewSearch"));

        FindResult result=rmview.findPrevious(documentGuid, viewGuid, searchTerm, startGuid, endGuid, isRegExp, matchCase, isNewSearch);
        if (result !=null) {
            writeFindResults(writer, result); 
        }
    }

    /**
     * Writes the grouped link tree for one object. objectGuid is mandatory and may be decorated;
     * RmCore returns internal links as the pair's first list and external links as its second, and
     * writeLinkContents sorts both with the client's locale.
     */
    private void getInternalLinkEndpoints(JSONWriter writer, HttpServletRequest request,HttpServletResponse response)  throws Exception {
        UndecoratedGuid undecoratedGuid = undecorateGuidsInRequest(request, WebConstants.HttpParameter.objectGuid, true);
        Guid objectGuid = undecoratedGuid.guid;
        Pair<List<InternalLinkContent>, List<ExternalLinkContent>> links = rmcore.getLinkEndpoints(objectGuid);
        writeLinkContents(writer, links.getFirst(), links.getSecond(), request.getLocale());
    }

    /**
     * Writes the matched and wrapped flags and the found object's id. The guid key is JSON null
     * when nothing was found, otherwise the bare object id, without the baseline index and
     * timestamp that page rows carry.
     */
    private void writeFindResults(JSONWriter writer, FindResult findResults) throws Exception {
        writer.object();
        writer.key("matched");
        writer.value(findResults.getMatched());
        writer.key("wrapped");
        writer.value(findResults.getWrapped());
        writer.key("guid");
        Guid found = findResults.getGuid();
        if (found==null)
            writer.value(found);
        else    
         writer.value(found.getObjectId());  // we don't want baseline indexes and timestmaps to be appended here..
       
        writer.endObject();
    }

    /**
     * Closes the RmSession entry keyed by the HTTP session id and then invalidates the HTTP
     * session; the id must be read before invalidation. The confirmation line goes straight to the
     * response writer, not through the JSON writer, so the client receives plain text rather than
     * JSON.
     */
    private void closeSession(JSONWriter writer, HttpServletRequest request,
                              HttpServletResponse response) throws Exception {
        LogSystem.debug(FrontController.class, "CloseSession invoked for {0}", new Object[]{request.getSession().getId()});
        rmsession.closeSession(request.getSession().getId());
        request.getSession().invalidate();

        response.getWriter().println("close session invoked");

    }

    /**
     * Switches the user's package to the editor or reviewer package. An unrecognised value is only
     * logged, and the reply still reports success with the unchanged current package. A licensing
     * refusal replies with the current package plus a failure carrying the exception's key and its
     * reason's message.
     */
    private void setUserPackage(JSONWriter writer, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String pack = request.getParameter("pack");
        try {
            if (EDITOR_PACKAGE.equals(pack)) {
                rmsession.setUserPackage(PackageManager.UserPackage.EDITOR);
            } else if (REVIEWER_PACKAGE.equals(pack)) {
                rmsession.setUserPackage(PackageManager.UserPackage.REVIEWER);
            } else {
                LogSystem.error(FrontController.class, "Unknown Package Requested {0}", new Object[]{pack});
            }
            writer.object();
            writer.key("pack").value(convertPackage(rmsession.getUserPackage()));
            writer.key("success").value("true");
            writer.endObject();
        } catch (DWALicensingException dle) {
            writer.object();
            writer.key("pack").value(convertPackage(rmsession.getUserPackage()));
            writeFailure(writer, dle.getGlobalisationKey().name(),dle.getReason().getMessage());

            writer.endObject();
        }
    }

    /**
     * Lists the top level of the repository: RmCore resolves the root guid of the session's
     * repository and returns the tree under it, the nodes are sorted for the client's locale, and
     * writeDatabaseContents writes each one, possibly followed by a baseline summary entry for a
     * document.
     */
    @SuppressWarnings({"unchecked", "unchecked"})
    protected void getDatabaseRoot(JSONWriter writer, HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        // The database root is looked up from the repository URN of the session's credentials.
        UserSessionContext userSessionContext = UserSession.getUserSessionContext();
        Urn repositoryUrn = null;
        assert (userSessionContext.getCredentials().size() == 1);
        // The loop reads only the first credential and then breaks; with an empty list
        // repositoryUrn stays null and the assert below is the only check, effective only when
        // assertions are enabled.
        for (Iterator<Credentials> iter = userSessionContext.getCredentials().iterator(); iter.hasNext();) {
            Credentials userCreds = iter.next();
            repositoryUrn = userCreds.getRepositoryUrn();
            break;
        }

        assert null != repositoryUrn;
        Guid databaseRoot = rmcore.getRootGuid(repositoryUrn);

        NodeResults<TreeNode> docTree = rmcore.getTreeRoot(new DefaultTreeViewDefinitionImpl(), databaseRoot);
        List<TreeNode> treeNodes = docTree.getNodes();
        // Collections.sort reorders the list RmCore returned in place, so that list must be
        // modifiable; the comparator uses the client's locale.
        TreeNodeComparator treeNodeComp = new TreeNodeComparator(request.getLocale());
        Collections.sort(treeNodes, treeNodeComp);

        writer.array();
        for (TreeNode treeNode : treeNodes) {
            writeDatabaseContents(treeNode, writer);
        }
        writer.endArray();
    }

    /**
     * Lists a folder's children sorted for the client's locale; parentGuid is mandatory and may be
     * decorated. An empty result is told apart: a soft-deleted parent answers a
     * CONTAINER_SOFT_DELETED failure object, any other parent an empty array. OBJECT_NOT_FOUND
     * yields an object carrying CONTAINER_NOT_FOUND when the guid is a container and an empty
     * object otherwise; other unchecked exceptions go back to the dispatcher.
     */
    protected void getChildren(JSONWriter writer, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        UndecoratedGuid undecoratedDocumentGuid = undecorateGuidsInRequest(request, WebConstants.HttpParameter.parentGuid, true);
        Guid parentGuid = undecoratedDocumentGuid.guid;
        NodeResults<TreeNode> childrenTree = null;
        try {
            // The tree view definition passed here is null, whereas getDatabaseRoot and getPage
            // pass a DefaultTreeViewDefinitionImpl.
            childrenTree = rmcore.getChildren(null, parentGuid);
            List<TreeNode> treeNodes = childrenTree.getNodes();
            TreeNodeComparator treeNodeComp = new TreeNodeComparator(request.getLocale());
            Collections.sort(treeNodes, treeNodeComp);

            if (0 == treeNodes.size()) {
                // Folder is empty and deleted
                boolean softDeleted = isSoftDeleted(parentGuid);
                if (softDeleted) {
                    writer.object();
                    writeFailure(writer, WebConstants.DwaErrorMessage.CONTAINER_SOFT_DELETED);
                    writer.endObject();
                } else {
                    // A folder that is empty and not soft deleted.
                    writer.array();
                    writer.endArray();
                }
            } else {
                // Folder has children
                writer.array();

                for (TreeNode childNode : treeNodes) {
                    writeDatabaseContents(childNode, writer);
                }
                writer.endArray();
            }
        } catch (UncheckedException ue) {
            if(ue.getGlobalisationKey().name().equals("OBJECT_NOT_FOUND")) {
                if(parentGuid != null) {
                    GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(parentGuid);
                    writer.object();
                    if(guidHelper.isGuidAContainer(parentGuid))
                        writeFailure(writer, WebConstants.DwaErrorMessage.CONTAINER_NOT_FOUND);
                    writer.endObject();
                }
            } else {
                throw ue;
            }
        }
    }


    /**
     * Lists projects under rootGuid, an optional plain parameter that is not undecorated; the list
     * is sorted in place for the client's locale and each entry written by writeDatabaseContents.
     * On OBJECT_NOT_FOUND a container guid gets a CONTAINER_NOT_FOUND failure object, any other
     * guid an empty object, and an absent rootGuid gets no output at all.
     */
    protected void getProjects(JSONWriter writer, HttpServletRequest request, HttpServletResponse response)
            throws Exception {                   
        Guid rootGuid = getGuidParam(request, "rootGuid");
        try {
            List<TreeNode> treeNodes = rmcore.getProjects(rootGuid);
            TreeNodeComparator treeNodeComp = new TreeNodeComparator(request.getLocale());
            Collections.sort(treeNodes, treeNodeComp);

            writer.array();
            for (TreeNode childNode : treeNodes) {
                writeDatabaseContents(childNode, writer);
            }
            writer.endArray();
        } catch (UncheckedException ue) {
            if(ue.getGlobalisationKey().name().equals("OBJECT_NOT_FOUND")) {
                if(rootGuid != null) {
                    GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(rootGuid);
                    writer.object();
                    if(guidHelper.isGuidAContainer(rootGuid))
                        writeFailure(writer, WebConstants.DwaErrorMessage.CONTAINER_NOT_FOUND);
                    writer.endObject();
                }
            } else {
                throw ue;
            }
        }
    }
    
    /**
     * Reads the deleted flag from the object's full attribute value list, so the cost is one
     * attribute fetch per call.
     */
    private boolean isSoftDeleted(Guid guid) {
        return rmcore.getAllAttributeValues(guid).isDeleted();
    }

    /**
     * Builds one page of a document view. documentGuid is mandatory and may be decorated,
     * targetGuid is optional, and startIndex and fetchCount default to 0. The reply holds the
     * optional view list, pageData, the baselined flag, the document name, the default view id and
     * success. Deleted or missing documents and target objects map to specific failure keys, a
     * soft-deleted target replaces the page with a failure, and other unchecked errors are written
     * as generic failures.
     */
    protected void getPage(JSONWriter writer, HttpServletRequest request, HttpServletResponse response) throws Exception {
        UndecoratedGuid undecoratedDocumentGuid = undecorateGuidsInRequest(request, WebConstants.HttpParameter.documentGuid, true);
        UndecoratedGuid undecoratedTargetGuid = undecorateGuidsInRequest(request, WebConstants.HttpParameter.targetGuid, false);
        String viewGuidStr = request.getParameter("viewGuid");
        // if this is set, the view list is written along with the page data
        boolean reloadViews = WebConstants.HttpParameterValue.TRUE.toString().equals(request.getParameter("reloadViewStructure"));
        int startIndex = getIntegerParam(request, "startIndex");
        int fetchCount = getIntegerParam(request, "fetchCount");
        
        DocumentTreeNode docNode = null;
        Guid defaultViewGuid = null;
        Guid documentGuid = undecoratedDocumentGuid.guid;
        Guid targetGuid = null;
        if (undecoratedTargetGuid!=null) {
            targetGuid = undecoratedTargetGuid.guid;
        }
        boolean isStandardView=false;
        // An absent viewGuid and an empty one both give a null appliedViewGuid, so this flag is
        // what keeps an explicit empty value, meaning the standard view, from being replaced by
        // the default view below.
        if ((viewGuidStr!=null) && (viewGuidStr.equals("")))
            isStandardView=true;
        
        Guid appliedViewGuid = makeGuid(viewGuidStr);
        String applicationContext=request.getContextPath();
        Locale clientLocale = request.getLocale();

        // Page cells are converted with OUTPUT_ALL_ELEMENTS plus context path and attachment
        // settings, whereas getAttributes, getDiscussions and getComments build contexts with
        // SUPPRESS_ALL_ELEMENTS and only the locale.
        DrmlToXhtmlContext conversionContext = new DrmlToXhtmlContext(DrmlToXhtmlContext.ElementControl.OUTPUT_ALL_ELEMENTS,
                applicationContext, ATTACHMENT_SERVLET_PATH, AttachmentVariant.IMAGE, clientLocale);

        StringWriter stringWriter = new StringWriter();

        try {
            NodeResults<TreeNode> docTree = rmcore.getTreeRoot(new DefaultTreeViewDefinitionImpl(),  documentGuid);

            // The document's tree root must be a single DocumentTreeNode: an empty node list
            // throws IndexOutOfBoundsException and another node type ClassCastException, and
            // neither is caught below, so both reach the dispatcher's 500 path.
            docNode = (DocumentTreeNode) docTree.getNodes().get(0);
            BaselineIndexType baselineIndex = docNode.getBaselineIndex();           

            // The default view is looked up even when a view was requested, because its id is
            // always returned as defaultViewGuid.
            DocumentViewDefinition defaultView = (DocumentViewDefinition) rmview.getDefaultViewDefinition(documentGuid);
            if (defaultView!=null) 
               defaultViewGuid=defaultView.getViewGuid();
           
            if ((appliedViewGuid==null) && (!isStandardView))
                appliedViewGuid=defaultViewGuid;
            // A null appliedViewGuid at this point is the standard view, the same null guid
            // writeViewList uses to fetch it; the primary column index is taken from that view's
            // definition.
            int primaryIndex=getPrimaryIndex(documentGuid, appliedViewGuid);
            AppliedViewId appliedViewId = rmview.getAppliedViewId(documentGuid,  appliedViewGuid);
            BaselineIndexType baselineIndexToPruneDiscussionsTo = baselineIndex;
            // for a baseline not restricted to before-only, prune discussions to the live document's baseline index
            if ( (null!= request.getParameter("beforeOnly")) && !getBooleanParam(request, "beforeOnly") && 
            		GuidFactory.getGuidTypeHelper(documentGuid).isGuidABaseline(documentGuid)) {
            	// Only when beforeOnly is present and not true and the document guid is a
            	// baseline: the live document's tree root supplies the index, so for example a
            	// baseline at index 3 whose live document is at index 7 passes 7 to the view
            	// fetch.
            	Guid currentDocumentGuid = rmaddressing.getLiveFromBaseline(documentGuid);
            	NodeResults<TreeNode> currentDocTree = rmcore.getTreeRoot(new DefaultTreeViewDefinitionImpl(),  currentDocumentGuid);
            	DocumentTreeNode currentDocNode = (DocumentTreeNode) currentDocTree.getNodes().get(0);
                baselineIndexToPruneDiscussionsTo = currentDocNode.getBaselineIndex();
            }
           

            ViewResults viewResults = null;
            // Without a target the page is fetched from startIndex; with one, the overload taking
            // the target guid is used.
            if (null == targetGuid)
                viewResults = rmview.getViewContent(appliedViewId, startIndex, fetchCount,
                                                   baselineIndexToPruneDiscussionsTo);
            else
            	viewResults = rmview.getViewContent(appliedViewId, targetGuid, startIndex, fetchCount,baselineIndexToPruneDiscussionsTo);
           
            // The target's soft-deleted check runs after the view fetch; when it holds, the
            // fetched page is not written and only the failure object is sent.
            if (null!=targetGuid && rmcore.isSoftDeleted(targetGuid)) {
                writer.object();
                writeFailure(writer, WebConstants.DwaErrorMessage.TARGET_OBJECT_SOFT_DELETED);
                writer.endObject();
                response.getWriter().write(stringWriter.toString());
                return;
            }

            // Keys follow this order: viewList when reloadViewStructure is true, then pageData,
            // baselined, documentName, defaultViewGuid and success.
            writer.object();
            if(reloadViews) {
                writer.key("viewList");
                writeViewList(writer, documentGuid);
            }

            // URNs are written per row only for live documents, since the negated isBaselined()
            // flag is passed as includeUrns.
            writeViewPage(writer, viewResults, conversionContext, baselineIndex, clientLocale, primaryIndex, !docNode.isBaselined());

            if(docNode.isBaselined()) {
                writer.key("baselined").value(WebConstants.HttpParameterValue.TRUE.toString());
                writer.key("documentName");
                // A baselined document's name is its primary attribute followed by the baseline
                // name in brackets, e.g. Requirements [Release 2].
                writer.value(String.format("%1$s [%2$s]", docNode.getPrimaryAttributeValue(), docNode.getBaselineName()));
            } else {
                writer.key("baselined").value(WebConstants.HttpParameterValue.FALSE.toString());
                writer.key("documentName");
                writer.value(docNode.getPrimaryAttributeValue());
            }
            
            writer.key("defaultViewGuid");
            // An empty string tells the client there is no default view, matching the empty guid
            // that writeViewList gives the standard view.
            writer.value((defaultViewGuid==null) ? "" : defaultViewGuid.getObjectId());
            
            writer.key("success").value("true");
            writer.endObject();
        } catch (UncheckedException exception) {
            // Both keys first check the target: when one was given and its guid type is an object,
            // the reply is OBJECT_NOT_FOUND even for OBJECT_DELETED. Otherwise the failure
            // concerns the document, so OBJECT_DELETED maps to MODULE_SOFT_DELETED and
            // OBJECT_NOT_FOUND to MODULE_NOT_FOUND.
            if(exception.getGlobalisationKey().name().equals("OBJECT_DELETED") ||
               exception.getGlobalisationKey().name().equals("OBJECT_NOT_FOUND")) {
                if (targetGuid!=null) { // could be the case for a document, not an object on a document
                    GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(targetGuid);
                    if(guidHelper.isGuidAnObject(targetGuid)) {
                        writer.object();
                        writeFailure(writer, WebConstants.DwaErrorMessage.OBJECT_NOT_FOUND);
                        writer.endObject();
                        response.getWriter().write(stringWriter.toString());
                        return;
                    }
                }
                if(exception.getGlobalisationKey().name().equals("OBJECT_DELETED")) {
                    writer.object();
                    writeFailure(writer, WebConstants.DwaErrorMessage.MODULE_SOFT_DELETED);
                    writer.endObject();
                    response.getWriter().write(stringWriter.toString());
                } else {
                    writer.object();
                    writeFailure(writer, WebConstants.DwaErrorMessage.MODULE_NOT_FOUND);
                    writer.endObject();
                    response.getWriter().write(stringWriter.toString());
                }
                return;
            } else {
                // writeFailure rethrows a FAILED_LOGIN exception, which then reaches the
                // dispatcher; that path calls writer.reset() before writing its own reply.
                writer.object();
                writeFailure(writer, exception);
                writer.endObject();
            }
        }
        response.getWriter().write(stringWriter.toString());
    }

    /**
     * Reads a guid parameter as is, without removing any decoration; an absent or empty parameter
     * gives null.
     */
    private Guid getGuidParam(HttpServletRequest request, String paramName) {
        String guidStr = request.getParameter(paramName);
        return makeGuid(guidStr);
    }

    /**
     * null and the empty string give null; any other text is passed unchanged to
     * GuidFactory.makeGuid.
     */
    private Guid makeGuid(String guidStr) {
        Guid guid = null;
        if(guidStr != null && guidStr.length() > 0) {
            guid = GuidFactory.makeGuid(guidStr);
        }
        return guid;
    }

    /**
     * Missing or empty means 0. Surrounding spaces are trimmed, so a value of 25 with spaces
     * around it gives 25, while non-numeric text throws NumberFormatException and ends in the
     * dispatcher's 500 path.
     */
    private int getIntegerParam(HttpServletRequest request, String paramName) {
        String intStr = request.getParameter(paramName);
        int returnInt = 0;
        if(intStr != null && intStr.length() > 0) {
            returnInt = Integer.parseInt(intStr.trim());
        }
        return returnInt;
    }
    
    /**
     * Boolean.parseBoolean is true only for true in any letter case; null and every other text
     * give false.
     */
    private boolean getBooleanParam(HttpServletRequest request, String paramName) {
    	String booleanStr = request.getParameter(paramName);
    	return Boolean.parseBoolean(booleanStr);
    }

    /**
     * Writes an object's attribute panel. objectId echoes the raw, possibly decorated parameter;
     * Attributes holds the user and system groups, plus baseline information for a baselined
     * document. A deleted or missing object gets an empty Attributes object rather than a failure.
     * The optional viewGuid only changes the URL entry, which then includes the view.
     */
    @SuppressWarnings({"unchecked", "unchecked"})
    protected void getAttributes(JSONWriter writer, HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        UndecoratedGuid undecoratedGuid = undecorateGuidsInRequest(request, WebConstants.HttpParameter.objectGuid, true);
        Guid objectGuid = undecoratedGuid.guid;
        UndecoratedGuid undecoratedViewGuid = undecorateGuidsInRequest(request, WebConstants.HttpParameter.viewGuid, false);
        
        Locale clientLocale = request.getLocale();
        DrmlToXhtmlContext conversionContext = new DrmlToXhtmlContext(DrmlToXhtmlContext.ElementControl.SUPPRESS_ALL_ELEMENTS, 
                                                                      clientLocale);

        AttributeValueList avl = null;
        try {
            avl = rmcore.getAllAttributeValues(objectGuid);
        } catch (UncheckedException ue) {
            // deleted or missing objects are answered with an empty attribute set
            if (!(ue.getGlobalisationKey().name().equals("OBJECT_DELETED") || ue.getGlobalisationKey().name().equals("OBJECT_NOT_FOUND")))
               throw ue;
            
        }

        BaselineMetadata baselineMetaData = null;
        // Baseline metadata is fetched only when attributes were found and the list flags a
        // baselined document; it is looked up from the object's guid via the live-document call.
        if(avl != null && avl.isBaselinedDocument()) {
            baselineMetaData = rmcore.getBaselineMetaDataFromLive(objectGuid);
        }
        
        writer.object();
        writer.key("objectId");
        writer.value(undecoratedGuid.original);
    
        if(avl != null)
          writeAttributesByGroup(avl, writer, conversionContext, baselineMetaData, objectGuid, null == undecoratedViewGuid ? null : undecoratedViewGuid.guid);
        else {
            writer.key("Attributes");
            writer.object();
            writer.endObject();
        }
        writer.endObject();
    }



    /**
     * Writes pageData: the document id and, for non-baseline guids, its URN, the paging numbers
     * and table counts, one object per view part, then the table list with rows and cells. Row and
     * cell guids are decorated with the document's baseline index and their own data timestamps so
     * later discussion calls can send them back. The conversion context's current object is set
     * before each row's and each cell's conversion.
     */
    protected void writeViewPage(JSONWriter writer, ViewResults viewResults,
                                 DrmlToXhtmlContext conversionContext, BaselineIndexType baselineIndex,  Locale locale, int primaryColumnIndex, boolean includeUrns) throws Exception {

        writer.key("pageData");
        writer.object();
        writer.key("docGuid").value(viewResults.getDocumentGuid().getObjectId());
        Guid docGuid = viewResults.getDocumentGuid();
        GuidHelper gh = GuidFactory.getGuidTypeHelper(docGuid);
        // NOTE: when baselined we have a fully versioned guid which is not a valid DOORS URN for current.
        if (!gh.isGuidABaseline(docGuid))
             writer.key("documentUrn").value(rmcore.getUrn(docGuid).toUrnString());  
        writer.key("estimatedViewSize").value(viewResults.getEstimatedViewSize());
        writer.key("startIndex").value(viewResults.getStartIndex());
        writeTableDetails(writer, viewResults);
        writer.key("viewPart");
        writer.array();
        List<ColumnType> colTypes = viewResults.getColumnTypes();
        for (ViewPart viewPart : viewResults.getViewPartList()) {
            writer.object();
            Guid currentObject = viewPart.getObjectGuid();

            long objectDataTimestamp = viewPart.getObjectDataTimestamp();

            // For example, object id ab12 with a baseline index printing as 2 and timestamp 1500
            // becomes ab12:{2,1500}, which undecorateGuidsInRequest splits back into those values.
            String objectGuidString = decorateGuid(currentObject, baselineIndex, objectDataTimestamp);

            writer.key("guid").value(objectGuidString);
            if (includeUrns)
                   writer.key("urn").value(rmcore.getUrn(currentObject).toUrnString());
            writer.key("index").value(viewPart.getIndex());
            writer.key("absNo").value(viewPart.getAbsoluteNumber());
            writer.key("paragraphNumber").value(viewPart.getParagraphNumber());

            writer.key("attributes");
            // Set before writeAttributes because the row's values are converted to XHTML with this
            // shared context.
            conversionContext.setCurrentObject(currentObject);
            writeAttributes(writer, viewPart, primaryColumnIndex, conversionContext, colTypes);

            writer.key("links");
            writeLinkContents(writer, viewPart.getLinks(), viewPart.getExternalLinks(), locale);
            writer.endObject();
        }
        writer.endArray();

        writer.key("tableList");
        writer.array();

        for (Table table : viewResults.getTableList()) {
            writer.object();
            writer.key("tableIndex").value(table.getIndex());
            writer.key("rowList");
            writer.array();

            for (TableRow tableRow : table.getRows()) {
                writer.object();
                writer.key("rowIndex").value(tableRow.getIndex());
                writer.key("cellList");
                writer.array();
                for (TableCellContent cellContent : tableRow.getRow()) {
                    writer.object();
                    // The cell's hasMultiAttributes flag picks main-column treatment, meaning no
                    // column CSS class, while the JSON key hasMultiAttributes is written as false
                    // for every cell.
                    boolean isMainColumn = cellContent.hasMultiAttributes();
                    writer.key("hasMultiAttributes");
                    writer.value(false);

                    String cellHtml;

                    conversionContext.setCurrentObject(cellContent.getCellGuid());
                    
                    List<AttributeValue> attrValues = cellContent.getAttributeValues();
                    // A null value list gives an empty cell, and so does an empty list, which also
                    // trips the assert when assertions are on. Table cells pass level 0, no
                    // heading and no paragraph number, so buildCellHtml never adds heading markup
                    // for them.
                    if (attrValues==null)
                    	cellHtml = "";
                    else if (attrValues.size() == 0) {
                        assert (false) : "cell with no attribute values";
                        cellHtml = "";
                    } else {
                        XhtmlConstants.CssClass cellClass = null;
                        if(!isMainColumn) {
                            cellClass = getColumnClass(attrValues.get(0).getType());
                        }
                        int level = 0;
                        boolean containsHeading = false;
                        boolean deleted = cellContent.isDeleted();
                        String paragraphNumber = null;
                        cellHtml = buildCellHtml(attrValues, isMainColumn, cellClass, level, containsHeading, paragraphNumber, deleted, conversionContext);
                    }
                    writer.key("attributeValue").value(cellHtml);

                    writer.key("cellWidth").value(cellContent.getCellWidth());

                    long objectDataTimestamp = cellContent.getObjectDataTimestamp();
                    // Table cells are decorated like view-part rows: the document's baseline index
                    // with the cell's own data timestamp.
                    String tableCellGuidString = decorateGuid(cellContent.getCellGuid(), baselineIndex, objectDataTimestamp);

                    writer.key("guid").value(tableCellGuidString);
                    if (includeUrns)
                        writer.key("urn").value(rmcore.getUrn(cellContent.getCellGuid()).toUrnString());
                    writer.key("hasLinks");
                    // hasLinks and hasDisc are written as marker strings rather than booleans, in
                    // the same style as the row markers from writeLinkType and
                    // writeDiscussionType.
                    writeCellHasLinks(writer,cellContent);

                    writer.key("links");
                    writeLinkContents(writer, cellContent.getInternalLinks(), cellContent.getExternalLinks(), locale);
                    writer.key("hasDisc");
                    writeCellHasDiscussions(writer,cellContent);
                    writer.endObject();
                }
                writer.endArray();
                writer.endObject();
            }
            writer.endArray();
            writer.endObject();
        }
        writer.endArray();

        writer.endObject();    //pageData
    }




    /**
     * Adds five key-value pairs to the pageData object; it opens nothing itself, so the caller
     * must already have an object open.
     */
    private void writeTableDetails(JSONWriter writer, ViewResults viewResults) throws Exception {
        writer.key("tableCount");
        writer.value(viewResults.getTableCount());
        writer.key("tableCellCount");
        writer.value(viewResults.getTableCellCount());
        writer.key("tableRowCount");
        writer.value(viewResults.getTableRowCount());
        writer.key("requirementCount");
        writer.value(viewResults.getRequirementObjectCount());
        writer.key("targetObjectIndex");
        writer.value(viewResults.getTargetObjectIndex());
    }


    /**
     * Returns the position of the first main column in the view definition; e.g. columns ID, Text
     * (main) and Owner give 1. With no main column it logs a warning and returns 0.
     */
    private int getPrimaryIndex(Guid documentGuid, Guid viewGuid) {
        DocumentViewDefinition viewDefinition = (DocumentViewDefinition)rmview.getViewDefinition(documentGuid, viewGuid);

        List<DocumentViewDefinition.Column> columns = viewDefinition.getColumns();

        for (int i = 0; i < columns.size(); i++) {
            DocumentViewDefinition.Column column = columns.get(i);
            if (column.isMainColumn()) return i;
        }
        // we should not get here...
        LogSystem.warn(this.getClass(), "Warning: unable to locate primary column", new Object[0]);
        return 0;
    }

    /**
     * Writes one row's cells as a flat array: the link marker, disc or nodisc, the literal table,
     * then one HTML string per view column. Cells and column types are walked in step and must
     * have the same length. The main column is indented by paragraph depth and gets heading markup
     * for heading numbers; other columns get a CSS class by value type, and a deleted row marks
     * every cell deleted.
     */
    private void writeAttributes(JSONWriter writer, ViewPart viewPart, int primaryIndex,
                                 DrmlToXhtmlContext conversionContext, List<ColumnType> colTypes) throws Exception {

        writer.array();

        //Mandatory Columns

        writeLinkType(writer, viewPart);  //Link
        writeDiscussionType(writer,viewPart); //discussions

        writer.value("table");

        //Dynamic Columns

        List<CellContent> cells = viewPart.getCellContents();
        boolean deleted = viewPart.isDeleted();

        // With assertions off and fewer types than cells, typeIter.next() throws
        // NoSuchElementException once the types run out.
        assert (cells.size() == colTypes.size()) : "size mismatch between cells and types";
        Iterator<CellContent> cellIter = cells.iterator();
        Iterator<ColumnType> typeIter = colTypes.iterator();
        while(cellIter.hasNext()) {
            CellContent cellContents = cellIter.next();
            ColumnType columnType = typeIter.next();
            int level = 1;

            List<AttributeValue> multipleAttributes = cellContents.getAttributeValues();

            String cellValue;
            boolean isMainColumn = columnType.isMainColumn();
            String paragraphNumber = viewPart.getParagraphNumber();
            // For example paragraph 2.3 is a heading, while 2.3-1 is not, because a dash after the
            // last dot marks a non-heading.
            boolean containsHeading = isHeadingNumber(paragraphNumber);

            if (multipleAttributes.size() == 0) {
                assert (false) : "cell with no attribute values";
                cellValue = "";
            } else {
                XhtmlConstants.CssClass columnClass;
                if(isMainColumn) {
                    // For example paragraph 2.3.1 has two dots, giving level 3 and INDENT3; the
                    // same level selects HEADING3 when buildCellHtml adds heading markup.
                    level= getParagraphLevel(paragraphNumber);
                    columnClass = getIndentClass(level);
                }
                else {
                    columnClass = getColumnClass(columnType.getType());
                }

                cellValue = buildCellHtml(multipleAttributes, isMainColumn, columnClass, 
                                          level, containsHeading, paragraphNumber, deleted, conversionContext);
            }
            writer.value(cellValue);
        }
        writer.endArray();
    }

    /**
     * Serialises one cell to an XHTML string with a fresh StAX writer over a StringWriter. Every
     * value other than a main-column heading's first value gets a plain div rendered by its
     * fundamental type. The outer div's class list joins the column class and the deleted class
     * with one space and is left off when both are absent.
     */
    private String buildCellHtml(List<AttributeValue> attributeValues, boolean isMainColumn, XhtmlConstants.CssClass cellClass,
                                 int level, boolean containsHeading, String paragraphNumber, boolean deleted, DrmlToXhtmlContext conversionContext) throws FactoryConfigurationError, XMLStreamException {

        // Builds an outer div holding one inner div per attribute value; a heading in the
        // main column gets a heading class and a span with the paragraph number.

        StringWriter attrValCollector = new StringWriter();
        // Each call gets its own factory and writer; closing the writer at the end does not close
        // the StringWriter under it, so its text can still be read.
        XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
        XMLStreamWriter cellWriter = outputFactory.createXMLStreamWriter(attrValCollector);

        // <div ...>
        cellWriter.writeStartElement(XhtmlConstants.XhtmlElement.DIV.toString());
        // need to catenate class values with a space separator
        StringBuffer cellClasses = new StringBuffer();
        if (null != cellClass)
            cellClasses.append(cellClass.toString());

        // A deleted object's cell adds the deleted class after any column class, with a single
        // space between them.
        if (deleted) {
            if (cellClasses.length() > 0)
                cellClasses.append(' ');
            cellClasses.append(XhtmlConstants.CssClass.DELETED.toString());
        }
        if (cellClasses.length() > 0)
            cellWriter.writeAttribute(XhtmlConstants.XhtmlAttribute.CLASS.toString(), cellClasses.toString());

        boolean first = true;
        for (AttributeValue multipleValue : attributeValues) {
            // Heading markup is applied to the first value only, so a multi-value main cell shows
            // one heading followed by plain value divs.
            if (first && isMainColumn && containsHeading) {
                XhtmlConstants.CssClass headingClass = getHeadingClass(level);
                cellWriter.writeStartElement(XhtmlConstants.XhtmlElement.DIV.toString());
                cellWriter.writeAttribute(XhtmlConstants.XhtmlAttribute.CLASS.toString(), headingClass.toString());

                // The span holds the paragraph number and a trailing space, e.g. 2.3 followed by a
                // space, ahead of the heading text; an empty number writes no span.
                if (null != paragraphNumber && paragraphNumber.length() > 0) {
                    cellWriter.writeStartElement(XhtmlConstants.XhtmlElement.SPAN.toString());
                    cellWriter.writeAttribute(XhtmlConstants.XhtmlAttribute.CLASS.toString(), XhtmlConstants.CssClass.HEADINGNUM.toString());
                    cellWriter.writeCharacters(paragraphNumber);
                    cellWriter.writeCharacters(" ");
                    cellWriter.writeEndElement();
                }

                DrmlTransformations.transformValueToXhtmlStream(multipleValue.getValue(), cellWriter, conversionContext);
                cellWriter.writeEndElement();
            } else {
                cellWriter.writeStartElement(XhtmlConstants.XhtmlElement.DIV.toString());

                ValueType valType = multipleValue.getType();
                // ENUMERATION and DATETIME values have their own renderers. OTHER goes through the
                // generic DRML conversion, and any other fundamental type, INTEGER or DECIMAL for
                // example, reaches default, where the assert fires when assertions are enabled and
                // the case otherwise falls through to that same conversion.
                switch (valType.getFundamentalType()) {
                    case ENUMERATION:
                        writeEnumerationCellHtml(multipleValue.getValue(), cellWriter, valType);
                        break;
                    case DATETIME:
                        writeDateTimeCellHtml(multipleValue.getValue(), cellWriter, valType, conversionContext);
                        break;
                    default:
                        assert (false) : "missing case in switch: " + valType.getFundamentalType();
                    // fall through
                    case OTHER:
                        DrmlTransformations.transformValueToXhtmlStream(multipleValue.getValue(), cellWriter, conversionContext);
                        break;
                }
                cellWriter.writeEndElement();
            }
            first = false;
        }

        // </div>
        cellWriter.writeEndElement();
        // flush and close push any buffered markup into the StringWriter before its text is read.
        cellWriter.flush();
        cellWriter.close();
        return attrValCollector.toString();
    }

    /**
     * Splits the enumeration's plain text on commas and writes one div per token, e.g. 1,3 gives
     * two divs, each mapped through writeEnumerationValueHtml. StringTokenizer skips empty tokens,
     * and tokens are not trimmed.
     */
    private void writeEnumerationCellHtml(DrmlValue drmlValue, XMLStreamWriter outputWriter, ValueType valType) throws XMLStreamException {
        assert (valType.getFundamentalType() == ValueType.FundamentalType.ENUMERATION) : "invalid column type for converting enumeration";
        String enumStr = DrmlTransformations.transformValueToPlainTextString(drmlValue);
        StringTokenizer tokenizer = new StringTokenizer(enumStr, ENUMERATION_DELIMITER);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            outputWriter.writeStartElement(XhtmlConstants.XhtmlElement.DIV.toString());
            writeEnumerationValueHtml(token, outputWriter, valType);
            outputWriter.writeEndElement();
        }
    }

    /**
     * Turns one token into its label. Integer.decode parses the token, so a token with surrounding
     * spaces fails and is written as is; decode also accepts forms such as 0x10 or #10. For each
     * enumeration constraint the label for that number is written, or the raw token when the map
     * has no entry. Other constraint types are ignored.
     */
    private void writeEnumerationValueHtml(String numericStr, XMLStreamWriter outputWriter, ValueType valType) throws XMLStreamException {
        Integer numericValue;
        try {
            numericValue = Integer.decode(numericStr);
        } catch (NumberFormatException nfe) {
            outputWriter.writeCharacters(numericStr);
            return;
        }
        ValueTypeImpl.Constraint<?>[] constraints = valType.getConstraints();
        for (ValueTypeImpl.Constraint<?> constraint : constraints) {
            if (constraint instanceof ValueTypeImpl.EnumerationConstraint) {
                Map<Integer, String> enumValues = ((ValueTypeImpl.EnumerationConstraint) constraint).getEnumerationValues();
                String enumValue = enumValues.get(numericValue);
                if (null == enumValue) {
                    outputWriter.writeCharacters(numericStr);
                    return;
                }
                outputWriter.writeCharacters(enumValue);
            }
        }
    }

    /**
     * Writes a non-empty date text formatted for the context's locale; empty or null text leaves
     * the cell's inner div empty.
     */
    private void writeDateTimeCellHtml(DrmlValue drmlValue, XMLStreamWriter outputWriter, ValueType valType, DrmlToXhtmlContext conversionContext) throws XMLStreamException {
        assert (valType.getFundamentalType() == ValueType.FundamentalType.DATETIME) : "invalid column type for converting date-time";
        String dateStr = DrmlTransformations.transformValueToPlainTextString(drmlValue);
        if(null == dateStr || dateStr.length() == 0) {
            return;  // nothing is written for an empty date
        }
        // account for language var
        String formattedDate = formatDateForDisplay(dateStr, conversionContext);
        outputWriter.writeCharacters(formattedDate);
    }

    /**
     * Parses the text with the attribute date-time pattern and prints only the date in the
     * locale's LONG style, so the time of day is dropped. parse reads only a leading match, so
     * trailing characters after a valid date are ignored. Unparsable text is logged and returned
     * unchanged. New format objects are made on each call because SimpleDateFormat instances are
     * not safe to share between threads.
     */
    private String formatDateForDisplay(String dateStr, DrmlToXhtmlContext conversionContext) {
        try {
            DateFormat dateParser = new SimpleDateFormat(RMSERVICES_ATTR_DATETIME_FORMAT);
            Date dateTime = dateParser.parse(dateStr);
            DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.LONG, conversionContext.getLocale());
            return dateFormatter.format(dateTime);
        } catch (ParseException pe) {
            LogSystem.warn(this.getClass(), "Invalid date format", new Object[]{dateStr});
            return dateStr;
        }
    }

    /**
     * Builds the row's link marker from the in part then the out part, each prefixed with ECHO_
     * when that direction has only echo links. For example echo-only in links plus ordinary out
     * links give ECHO_ followed by the IN and OUT strings, and no links give nolinks.
     */
    private static void writeLinkType(JSONWriter writer, ViewPart viewPart) throws JSONException {
        StringBuilder builder = new StringBuilder();
        if (viewPart.hasInLinks()) {
            if (viewPart.hasEchoInLinksOnly()) {
                builder.append("ECHO_");
            }
            builder.append(LinkContent.Direction.IN.toString());
        }
        if (viewPart.hasOutLinks()) {
            if (viewPart.hasEchoOutLinksOnly()) {
                builder.append("ECHO_");
            }
            builder.append(LinkContent.Direction.OUT.toString());
        }
        if (builder.length() == 0) {
            builder.append("nolinks");
        }
        writer.value(builder.toString());
    }

    private void writeCellHasDiscussions(JSONWriter writer,TableCellContent tableCellContent) throws JSONException{
        if (tableCellContent.hasDiscussions()) {
            writer.value("disc");
        } else writer.value("nodisc");
    }

    /**
     * Writes the IN and OUT strings concatenated when both directions exist, a single Direction
     * value for one, or nolinks for none.
     */
    private static void writeCellHasLinks(JSONWriter writer,TableCellContent tableCellContent) throws JSONException {
        if(tableCellContent.hasInLinks() && tableCellContent.hasOutLinks() ) {         
            writer.value("" + LinkContent.Direction.IN + LinkContent.Direction.OUT); //so the dictionary is unique
        }
        else if (tableCellContent.hasInLinks()){
            writer.value(LinkContent.Direction.IN);
        }
        else if (tableCellContent.hasOutLinks()) {
            writer.value(LinkContent.Direction.OUT);
        } else writer.value("nolinks");
    }

    private void writeDiscussionType(JSONWriter writer,ViewPart viewPart) throws JSONException {
        if (viewPart.hasDiscussions()) {
           writer.value("disc");
        } else writer.value("nodisc");
    }



    /**
     * Writes the link tree: an empty object when there are no links, otherwise label name and an
     * items array with one group per linked document followed by one External group. Internal
     * links are sorted in place with the locale comparator, and grouping relies on that order
     * keeping each document's links together, because a new group starts whenever the next link's
     * document is not a version of the previous link's document.
     */
    private static void writeLinkContents(JSONWriter writer, List<InternalLinkContent> viewPartLinks, List<ExternalLinkContent> externalLinks, Locale locale) throws JSONException {
        boolean hasInternalLinks = ( null != viewPartLinks && !viewPartLinks.isEmpty() );
        boolean hasExternalLinks = ( null != externalLinks && !externalLinks.isEmpty() );
        LinkContentComparator linkCompare = new LinkContentComparator(locale);
        writer.object();

        if((!hasInternalLinks) & (!hasExternalLinks)) {
          writer.endObject();
          return;
        }
        
        writer.key("label");
        writer.value("name");

        //directly output the value in an array of per-document document's link groups
        writer.key("items");
        writer.array();

        if(hasInternalLinks) {
            Collections.sort(viewPartLinks, linkCompare);
            Guid currentDocumentGuid = null;
            for(InternalLinkContent linkContent : viewPartLinks) {
                // The first link opens the first group; each later one opens a new group only when
                // the document changes, after closing the previous children array and group
                // object.
                if (null == currentDocumentGuid) {
                    writeLinkedDocumentDetails(writer, linkContent);
                }
                if ((null != currentDocumentGuid) && (!currentDocumentGuid.isVersionOf(linkContent.getDocumentGuid()))) {
                    writer.endArray();
                    writer.endObject();
                    writeLinkedDocumentDetails(writer, linkContent);
                }

                writeSingularInternalLink(writer, linkContent);
                currentDocumentGuid = linkContent.getDocumentGuid();
            }
            // Closes the children array and group of the last document opened in the loop; the
            // loop itself leaves that final group open.
            writer.endArray();
            writer.endObject();
        }

        if(hasExternalLinks) {
          Collections.sort(externalLinks, linkCompare);
          writeExternalLinkDetails(writer, externalLinks);
        }
        
        writer.endArray();
        writer.endObject();

    }

    /**
     * Opens a document group and its children array and leaves both open for
     * writeSingularInternalLink entries; writeLinkContents closes them. The name gets the baseline
     * name in brackets when the link has one.
     */
    private static void writeLinkedDocumentDetails(JSONWriter writer, InternalLinkContent linkContent) throws JSONException {
        writer.object();
        writer.key("name");
        if(linkContent.getBaselineName() == null)
            writer.value(linkContent.getDocumentName());
        else
            writer.value(String.format("%1$s [%2$s]", linkContent.getDocumentName(), linkContent.getBaselineName()));
        
        writer.key("type");                                                                
        writer.value("document");
        writer.key("guid");
        writer.value(linkContent.getDocumentGuid().getObjectId());  // live doc guid
        
        writer.key("children");
        writer.array();
    }

    /**
     * Writes one External group that holds every external link in the sorted order; its guid is
     * the empty string.
     */
    private static void writeExternalLinkDetails(JSONWriter writer, List<ExternalLinkContent> externalLinks) throws JSONException {
        writer.object();
        writer.key("name");
        writer.value("External");

        writer.key("type");
        writer.value(ExternalLinkContent.TYPE);

        writer.key("guid"); // unique identifier of a parent node
        writer.value("");

        writer.key("children");
        writer.array();

        for(ExternalLinkContent linkContent : externalLinks) {
            writeSingularExternalLink(writer, linkContent);
        }

        writer.endArray();
        writer.endObject();
    }

    /**
     * Each internal link is named by its absolute number and identified by the link guid's bare
     * object id; echo is sent as the TRUE or FALSE constant's string, not a JSON boolean.
     */
    private static void writeSingularInternalLink(JSONWriter writer, InternalLinkContent linkContent) throws JSONException {
        writer.object();
        writer.key("name");                                                                    // name of an object
        writer.value(linkContent.getAbsoluteNumber());

        writer.key("direction");                                                               // direction of a link
        writer.value(linkContent.getDirection());

        writer.key("echo");
        writer.value(linkContent.isEcho()? WebConstants.HttpParameterValue.TRUE.toString() : WebConstants.HttpParameterValue.FALSE.toString());
        
        writer.key("type");                                                                
        writer.value(LinkContent.Type.INTERNAL);

        writer.key("guid");
        writer.value(linkContent.getLinkGuid().getObjectId());

        writer.endObject();
    }

    /**
     * External links always send the FALSE string as echo, while isURL is a JSON boolean; the type
     * is ExternalLinkContent.TYPE, the same value as the External group.
     */
    private static void writeSingularExternalLink(JSONWriter writer, ExternalLinkContent linkContent) throws JSONException {
        writer.object();
        writer.key("name"); 
        writer.value(linkContent.getDescription());                                           

        writer.key("direction");   
        writer.value(linkContent.getDirection());

        writer.key("type");
        writer.value(ExternalLinkContent.TYPE);

        writer.key("echo");
        writer.value(WebConstants.HttpParameterValue.FALSE.toString());
        
        writer.key("guid");       // actually a path
        writer.value(linkContent.getPath());

        writer.key("isURL");                                                        
        writer.value(linkContent.isURL());
        
        writer.endObject();
    }

    /**
     * Grid column for the expand and collapse cell at the start of the scrolling row; its width is
     * the number 2, whereas data columns send widths as px strings.
     */
    private static void writeTableExpansionColumn(JSONWriter writer) throws JSONException {
        writer.object();
        writer.key("name");
        writer.value("+/-");
        writer.key("get");
        writer.value("getCheck");
        writer.key("width");
        writer.value(2);
//        Expand column center aligned
        writer.key("styles");
        writer.value("text-align: center;");
        writer.endObject();
    }

    /**
     * Second row of the scrolling grid layout: one subGrid cell spanning columnCount columns,
     * whose get function name is getTableDetail.
     */
    private static void writeSubGridStructure(JSONWriter writer, int columnCount) throws JSONException {
        writer.array();
        writer.object();
        writer.key("name");
        writer.value("subGrid");
        writer.key("get");
        writer.value("getTableDetail");
        writer.key("colSpan");
        writer.value(columnCount);
        writer.key("styles");
        writer.value("border:1; padding: 1; margin: 1;");
        writer.endObject();
        writer.endArray();
    }

    /**
     * Writes a two-part grid layout: a fixed part with the link and discussion columns, keyed by
     * the strings 0 and 1, and a scrolling part whose first row is the expansion column plus one
     * entry per view column keyed by numbers from 2 upward, and whose second row is the sub-grid.
     * E.g. three view columns get keys 2, 3 and 4, and the sub-grid spans 5.
     */
    private static void writeGridStructure(JSONWriter writer, DocumentViewDefinition viewDefinition) throws JSONException {
        writer.array();

        writeLinkAndDiscViewStructure(writer);  //link coulmn and discussion column

        writer.object();
        writer.key("onBeforeRow");
        writer.value("onBeforeRow");
        writer.key("cells");
        writer.array();
        writer.array();
        writeTableExpansionColumn(writer);

        int colCount = 2;
        for(DocumentViewDefinition.Column column : viewDefinition.getColumns()) {
            writer.object();
            writer.key("name");

            // A blank title is replaced, but a non-blank title is written as getTitle() returns
            // it, untrimmed.
            String title = column.getTitle();
            if (null!=title)
                title=title.trim();
            if (null==title || title.length()==0)
                writer.value(BLANK_CELL_HEADING);
            else
               writer.value(column.getTitle());

            writer.key("width");
            // The definition's width with px appended, e.g. 120 becomes 120px.
            writer.value(column.getWidth() + "px");
            writer.key("key");
            writer.value(colCount++);
            writer.endObject();
        }
        writer.endArray();

        writeSubGridStructure(writer, colCount);
        writer.endArray();
        writer.endObject();
        writer.endArray();
    }

    /**
     * Fixed, non-scrolling section with two 15px columns keyed by the strings 0 and 1; only the
     * second names a get function, getDisc.
     */
    private static void writeLinkAndDiscViewStructure(JSONWriter writer) throws JSONException {
        writer.object();
        //Means no scrolling is applied to this section
        writer.key("noscroll");
        writer.value(true);
        writer.key("cells");
        writer.array();
        writer.array();
        writer.object();
        writer.key("name");
        writer.value(BLANK_CELL_HEADING);
        writer.key("width");
        writer.value("15px");
        writer.key("key");
        writer.value("0");
        writer.endObject();
        writer.object();
        writer.key("name");
        writer.value(BLANK_CELL_HEADING);
        writer.key("width");
        writer.value("15px");
        writer.key("get");
        writer.value("getDisc");
        writer.key("key");
        writer.value("1");
        writer.endObject();

        writer.endArray();
        writer.endArray();
        writer.endObject();

    }


   
    /**
     * Writes the view choices for a document: first the standard view, fetched with a null view
     * guid and sent with an empty guid, then each saved view definition. default is true for the
     * standard view only when no default view exists, and for a saved view only when its guid
     * equals the default view's guid. Every entry carries its grid structure and the result of
     * hasUnsupportedViewOptions.
     */
    protected void writeViewList(JSONWriter writer, Guid documentGuid) throws Exception {
        writer.array();

        ViewDefinitionResults<DocumentViewDefinition> viewDefinitions = rmview.getViewDefinitions(documentGuid);
        DocumentViewDefinition defaultView = (DocumentViewDefinition) rmview.getDefaultViewDefinition(documentGuid);
        Guid defaultViewGuid = (defaultView == null) ? null : defaultView.getViewGuid();

        // special code for a "standard" view, requested with a null view guid
        DocumentViewDefinition theStandardView = (DocumentViewDefinition)rmview.getViewDefinition(documentGuid, null);
        
        writer.object();
        writer.key("guid").value("");
        writer.key("default").value(defaultViewGuid == null);
        writer.key("structure");
        writeGridStructure(writer, theStandardView);
        writer.key("name").value(STR_STANDARD_VIEW_NAME);

        writer.key("hasUnsupportedViewOptions");

        writer.value(hasUnsupportedViewOptions(theStandardView));
        writer.endObject();

        for (DocumentViewDefinition aViewDef : viewDefinitions.getDefinitions()) {
            writer.object();
            writer.key("structure");

            writeGridStructure(writer, aViewDef);

            if (defaultViewGuid == null || !defaultViewGuid.equals(aViewDef.getViewGuid()))
                writer.key("default").value(false);
            else
                writer.key("default").value(true);

            writer.key("guid").value(aViewDef.getViewGuid().getObjectId());

            writer.key("name").value(aViewDef.getViewName());
            writer.key("hasUnsupportedViewOptions");
            writer.value(hasUnsupportedViewOptions(aViewDef));

            writer.endObject();
        }

        writer.endArray();
    }

    /**
     * True when the view uses any of six options, each unless configuration suppresses its
     * warning: compressed nodes, pictures hidden, a show level other than 0, outlining, graphics
     * mode, or explorer links hidden. E.g. showPictures false with
     * SUPPRESS_VIEW_SHOW_PICTURES_WARNING false returns true. All six properties are read on every
     * call.
     */
    private boolean hasUnsupportedViewOptions(DocumentViewDefinition viewDefinition) {
        Configuration configurationSystem = ConfigurationImpl.getInstance();
        boolean suppressCompressed = configurationSystem.getBooleanProperty(ConfigurationDefinition.BooleanProperty.SUPPRESS_VIEW_COMPRESSED_WARNING);
        boolean suppressShowPictures = configurationSystem.getBooleanProperty(ConfigurationDefinition.BooleanProperty.SUPPRESS_VIEW_SHOW_PICTURES_WARNING);
        boolean suppressShowLevel = configurationSystem.getBooleanProperty(ConfigurationDefinition.BooleanProperty.SUPPRESS_VIEW_SHOW_LEVEL_WARNING);
        boolean suppressShowOutlining = configurationSystem.getBooleanProperty(ConfigurationDefinition.BooleanProperty.SUPPRESS_VIEW_SHOW_OUTLINING_WARNING);
        boolean suppressShowGraphics = configurationSystem.getBooleanProperty(ConfigurationDefinition.BooleanProperty.SUPPRESS_VIEW_SHOW_GRAPHICS_MODE_WARNING);
        boolean suppressShowLinks = configurationSystem.getBooleanProperty(ConfigurationDefinition.BooleanProperty.SUPPRESS_VIEW_SHOW_EXPLORER_LINKS_WARNING);

        boolean hasCompressedNodes = false;
        // A null compressed-node list counts the same as an empty one.
        if ((null != viewDefinition.getCompressedNodes())&&(viewDefinition.getCompressedNodes().size() > 0))
            hasCompressedNodes = true;

        if ( (hasCompressedNodes && !suppressCompressed) ||
                (!viewDefinition.showPictures() && !suppressShowPictures) ||
                ( (viewDefinition.showLevel() != 0) && !suppressShowLevel) ||
                ( viewDefinition.showOutlining() && !suppressShowOutlining ) ||
                ( viewDefinition.showGraphicsMode() && !suppressShowGraphics ) ||
                ( !viewDefinition.showDocExplorerLinks() && !suppressShowLinks )
            ) 
            return true;
        else
          return false;
    }


    /**
     * Writes a discussions array in the order of the given list. A discussion counts as not after
     * the baseline when its creation version is at most the request's baseline index, e.g. created
     * at 2 with index 3. Before-only requests skip the later ones, and comments are allowed only
     * on discussions not after the baseline and only when the caller allows creation.
     */
    protected void writeDiscussionList(JSONWriter writer,
                                       List<Discussion> discussions,
                                       DrmlToXhtmlContext conversionContext,
                                       Map<BaselineIndexType, BaselineMetadata> baselineMetadata,
                                       BaselineIndexType guidBaselineIndex,
                                       boolean thisAndBeforeOnly,
                                       boolean mayAddComments) throws Exception {
    	writer.array();
    	for (Discussion discussion : discussions) {
    		int createdAtVersion= discussion.getCreatedAtVersion().intValue();
    		boolean createdAtVersionNotAfterBaseline = (createdAtVersion <= guidBaselineIndex.intValue());
    		// before-only: skip discussions created after this baseline
    		if (thisAndBeforeOnly && !createdAtVersionNotAfterBaseline)
    			continue;
    		
    		addDiscussionToWriter(writer, discussion, conversionContext, baselineMetadata, 
    				                         createdAtVersionNotAfterBaseline && mayAddComments);
        }
        writer.endArray();
    }

    /**
     * Writes one discussion summary without its comments, which getComments fetches separately.
     * baseline names the version the discussion was created at, commentsCount is 0 when the
     * comment list is null, and summary is the plain-text form of the DRML value.
     */
    private void addDiscussionToWriter(JSONWriter writer,
                                       Discussion discussion,
                                       DrmlToXhtmlContext conversionContext,
                                       Map<BaselineIndexType, BaselineMetadata> baselineMetadata, boolean mayAddComments)
            throws JSONException, XMLStreamException, UnsupportedEncodingException {

        writer.object();
        // Dates are printed with the ISO 8601 pattern and a numeric offset in the server's default
        // zone; a new formatter is made per discussion since SimpleDateFormat instances are not
        // shared safely.
        SimpleDateFormat dateFormat = new SimpleDateFormat(ISO8601_FORMAT);
        writer.key("discussionId").value(discussion.getGuid().getObjectId());
        writer.key("author").value(discussion.getCreatedByUserName());
        writer.key("dateTime").value(dateFormat.format(discussion.getCreatedOn()));
        writer.key("lastCommentDate").value(dateFormat.format(discussion.getLastModifiedOn()));

        String documentVersion = formatDocumentVersion(discussion, baselineMetadata);
        writer.key("baseline").value(documentVersion);
 
        int commentCount = discussion.getComments()==null ? 0 : discussion.getComments().size();
        writer.key("commentsCount").value(commentCount);

        writer.key("status").value((discussion.isClosed() ? DISCUSSION_CLOSED : DISCUSSION_OPEN));
        String summary = DrmlTransformations.transformValueToPlainTextString(discussion.getSummary());
        writer.key("summary").value(summary);

        // Changing status depends on the discussion's own flag, adding comments on the caller's
        // decision, and the third character is always a dash.
        String canChangeStatusString = discussion.canChangeStatus() ? DISC_ALLOW_CHANGE_STATUS_PERM : DISC_DENIED_PERM;
        String canAddCommentsString = mayAddComments ? DISC_ALLOW_CREATE_COMMENT_PERM : DISC_DENIED_PERM;	
        writer.key("permissions").value(canChangeStatusString + canAddCommentsString + DISC_DENIED_PERM); //make 3 dimensional

        writer.endObject();
   
    }

    /**
     * Writes one comment: its plain-text body, author, creation time printed with the caller's ISO
     * 8601 formatter, and the version label from formatDocumentVersion. The formatter is shared by
     * all comments of one request.
     */
    private void addCommentToWriter(JSONWriter writer,
                                  Comment comment,
                                  DrmlToXhtmlContext conversionContext,
                                  SimpleDateFormat dateFormat,
                                  Map<BaselineIndexType, BaselineMetadata> baselineMetadata) throws JSONException, XMLStreamException, UnsupportedEncodingException {

        writer.object();
        writer.key("comment");
        String plainTextComment = DrmlTransformations.transformValueToPlainTextString(comment.getCommentBody());
        writer.value(plainTextComment);

        writer.key("author");
        writer.value(comment.getCreatedByUserName());

        writer.key("dateTime");
        writer.value(dateFormat.format(comment.getCreatedOn()));

        writer.key("baseline");
        String commentVersion = formatDocumentVersion(comment, baselineMetadata);
        writer.value(commentVersion);

        writer.endObject();
  
    }

    /**
     * Counts the dots and adds one: 3 gives 1, 3.2 gives 2 and 3.2.1-4 gives 3; a dash does not
     * change the level. null gives 1.
     */
    private static int getParagraphLevel(String paragraphNumber) {

        if (paragraphNumber == null) {
            return 1;
        }

        int depth = 1;
        for (int i = 0; i < paragraphNumber.length(); i++) {
            if (paragraphNumber.charAt(i) == '.') {
                depth++;
            }
        }
        return depth;
    }


    /**
     * Levels 1 to 5 map to the matching heading classes; 6, anything deeper, 0 and negatives all
     * give HEADING6.
     */
    private static XhtmlConstants.CssClass getHeadingClass(int level) {
        switch (level) {
            case 1:
                return XhtmlConstants.CssClass.HEADING1;
            case 2:
                return XhtmlConstants.CssClass.HEADING2;
            case 3:
                return XhtmlConstants.CssClass.HEADING3;
            case 4:
                return XhtmlConstants.CssClass.HEADING4;
            case 5:
                return XhtmlConstants.CssClass.HEADING5;
            default:
                return XhtmlConstants.CssClass.HEADING6;
        }
    }

    /**
     * Levels 1 to 9 map to INDENT1 through INDENT9; 10 and above, 0 and negatives give INDENT10.
     */
    private static XhtmlConstants.CssClass getIndentClass(int level) {
        switch (level) {
            case 1:
                return XhtmlConstants.CssClass.INDENT1;
            case 2:
                return XhtmlConstants.CssClass.INDENT2;
            case 3:
                return XhtmlConstants.CssClass.INDENT3;
            case 4:
                return XhtmlConstants.CssClass.INDENT4;
            case 5:
                return XhtmlConstants.CssClass.INDENT5;
            case 6:
                return XhtmlConstants.CssClass.INDENT6;
            case 7:
                return XhtmlConstants.CssClass.INDENT7;
            case 8:
                return XhtmlConstants.CssClass.INDENT8;
            case 9:
                return XhtmlConstants.CssClass.INDENT9;
            default:
                return XhtmlConstants.CssClass.INDENT10;
        }
    }


    /**
     * Maps a value's fundamental type to a column CSS class. OTHER gives COLUMNGENERAL, as does
     * any type not listed, after an assert that fires only when assertions are enabled.
     */
    private static XhtmlConstants.CssClass getColumnClass(ValueType valueType) {
        ValueType.FundamentalType fundamentalType = valueType.getFundamentalType(); 
        switch(fundamentalType) {
            case ENUMERATION:
                return XhtmlConstants.CssClass.COLUMNENUMERATION;
            case DATETIME:
                return XhtmlConstants.CssClass.COLUMNDATE;
            case OTHER:
                break;
            case INTEGER:
                return XhtmlConstants.CssClass.COLUMNINTEGER;
            case DECIMAL:
                return XhtmlConstants.CssClass.COLUMNDECIMAL;
            default:
                assert (false) : "unimplemented case in switch for fundamentalType: " + fundamentalType;
                break;
        }                  
        return XhtmlConstants.CssClass.COLUMNGENERAL;                         
    }

    /**
     * A number is a heading unless its last dash comes after its last dot: 1.2 and 4 are headings,
     * 1.2-3 is not, and 1-2.3 is, since its last dot follows the dash. null is not a heading.
     */
    private static boolean isHeadingNumber(String paragraphNumber) {
        if (paragraphNumber == null) {
            return false;
        }

        int lastDotPosition = paragraphNumber.lastIndexOf('.');
        int lastDashPosition = paragraphNumber.lastIndexOf('-');      // a dash after the last dot marks a non-heading
        if (lastDotPosition < lastDashPosition) {
            return false;
        }
        return true;
    }

    /**
     * Writes the user and system groups as read-only lists of values split by AttributeSorter. The
     * system group also gets a URL entry of type H for any object other than the database root,
     * with the view included when viewGuid is given. The baseline group follows only when metadata
     * was supplied. The caller's outer object stays open for it to close.
     */
    private void writeAttributesByGroup(AttributeValueList attributeValues, JSONWriter writer, DrmlToXhtmlContext conversionContext, BaselineMetadata baselineMetaData, Guid objectGuid,  Guid viewGuid) throws Exception {
        AttributeSorter sorter = new AttributeSorter(conversionContext.getLocale(), attributeValues.isDeleted());
        sorter.addAll(attributeValues.getValues());

        writer.key("Attributes");
        writer.object();

        //USER Defined Attibutes
        writer.key(USER_GROUP);
        writer.object();
        writer.key("editable");
        writer.value(false);
        writer.key("values");
        writer.array();
        writeJsonAttributes(sorter.getUserAttributeValues(), writer, conversionContext);
        writer.endArray();
        writer.endObject();


        //SYSTEM Defined Attributes
        writer.key(SYSTEM_GROUP);
        writer.object();
        writer.key("editable");
        writer.value(false);
        writer.key("values");
        writer.array();
        writeJsonAttributes(sorter.getSystemAttributeValues(), writer, conversionContext);

        // we don't output an URL value in case of database root
         if(!GuidFactory.getGuidTypeHelper(objectGuid).isGuidADatabaseRoot(objectGuid)) {
           writer.object();
           writer.key("attributeId");
           writer.value("URL");
           writer.key("type");
           writer.value("H");

           writer.key("value");
           if (null==viewGuid)
               writer.value(rmaddressing.makeUri(objectGuid).toString());
           else
               writer.value(rmaddressing.makeUri(objectGuid,viewGuid).toString());
           writer.endObject();
        }

        writer.endArray();
        writer.endObject();

        if(null != baselineMetaData)
            writeBaselineInformation(baselineMetaData, writer, conversionContext);

        writer.endObject();
    }

    /**
     * Writes the Baseline Info. group with four string entries in fixed order: Name, Description
     * as plain text, Created By, and Created On formatted through formatDateForDisplay, so an
     * unparsable creation date is shown as stored.
     */
    private void writeBaselineInformation(BaselineMetadata baselineMetaData, JSONWriter writer, DrmlToXhtmlContext conversionContext) throws Exception {

        writer.key(BASELINE_GROUP);

        writer.object();
        writer.key("editable");
        writer.value(false);
        writer.key("values");
        writer.array();

        writer.object();
        writer.key("attributeId");
        writer.value("Name");

        writer.key("type");
        writer.value("S");

        writer.key("value");
        writer.value(baselineMetaData.getName());
        writer.endObject();

        writer.object();
        writer.key("attributeId");
        writer.value("Description");

        writer.key("type");
        writer.value("S");

        writer.key("value");
        String val = DrmlTransformations.transformValueToPlainTextString(baselineMetaData.getDescription());
        writer.value(val);
        writer.endObject();


        writer.object();
        writer.key("attributeId");
        writer.value("Created By");
        writer.key("type");
        writer.value("S");
        writer.key("value");
        writer.value(baselineMetaData.getCreatedBy());
        writer.endObject();

        writer.object();
        writer.key("attributeId");
        writer.value("Created On");
        writer.key("type");
        writer.value("S");
        writer.key("value");
        String localisedDate = formatDateForDisplay(baselineMetaData.getCreatedOn(), conversionContext);
        writer.value(localisedDate);

        writer.endObject();

        writer.endArray();
        writer.endObject();
    }

    /**
     * Writes each value as an object with attributeId and its typed value, in the collection's
     * iteration order. Only the first underscore is removed, e.g. _Created becomes Created and __x
     * becomes _x.
     */
    private void writeJsonAttributes(Collection<AttributeValue> displayValues, JSONWriter writer, DrmlToXhtmlContext conversionContext) throws Exception {        
        for (AttributeValue attributeVal : displayValues) {
            String name = attributeVal.getDisplayName();

            // Strip a leading underscore from attribute names.
            if(name.length() > 0 && name.charAt(0) ==  '_') {
                name = name.substring(1);
            }

            writer.object();
            writer.key("attributeId");
            writer.value(name);
            writeUapTypedValue(writer, attributeVal, conversionContext);
            writer.endObject();
        }
    }

    /**
     * Writes type and value for one attribute: L with an array of trimmed tokens for a multi-value
     * enumeration, E with the plain text for a single-value one, and S for dates in localised form
     * and for every other type as plain text. Enumerations also get a domain array of label and
     * value pairs from every enumeration constraint, each value being the numeric key as a string.
     */
    private void writeUapTypedValue(JSONWriter writer, AttributeValue attrVal, DrmlToXhtmlContext conversionContext) throws JSONException,
            XMLStreamException {
        writer.key("type");

        ValueType type = attrVal.getType();
        switch(type.getFundamentalType()) {
            case ENUMERATION: {
                ValueTypeImpl.Constraint<?>[] constraints = attrVal.getType().getConstraints();
                for (ValueTypeImpl.Constraint<?> constraint : constraints) {
                    if (constraint instanceof ValueTypeImpl.EnumerationConstraint) {
                        if (((ValueTypeImpl.EnumerationConstraint) constraint).isMultiValue()) {
                            writer.value("L");
                            writer.key("value");
                            writer.array();

                            // For example the plain text a , b becomes the array a and b, because
                            // each token is trimmed; empty tokens are skipped by StringTokenizer.
                            String enumValue = DrmlTransformations.transformValueToPlainTextString(attrVal.getValue());

                            StringTokenizer tokenizer = new StringTokenizer(enumValue, ENUMERATION_DELIMITER);
                            while (tokenizer.hasMoreTokens()) {
                                // for list attributes filter out whitespace
                                String singleVal = tokenizer.nextToken().trim();
                                writer.value(singleVal);
                            }

                            writer.endArray();
                        } else {// single attribute
                            
                            writer.value("E");
                            writer.key("value");

                            String enumValue = DrmlTransformations.transformValueToPlainTextString(attrVal.getValue());
                            writer.value(enumValue);
                        }
                    }
                }
                //Domain
                writer.key("domain");
                writer.array();
                for (ValueTypeImpl.Constraint<?> constraint : constraints) {
                    if (constraint instanceof ValueTypeImpl.EnumerationConstraint) {
                        Map<Integer, String> enumValues = ((ValueTypeImpl.EnumerationConstraint) constraint).getEnumerationValues();

                        // Domain entries follow the iteration order of the map the constraint
                        // returns.
                        for (Map.Entry<Integer, String> entry : enumValues.entrySet()) {
                            writer.object();
                            writer.key("label");
                            writer.value(entry.getValue());
                            writer.key("value");
                            writer.value(entry.getKey().toString());
                            writer.endObject();
                        }
                    }
                }
                writer.endArray();
                break;
            }
            case DATETIME: {
                writer.value("S");
                writer.key("value");

                String plainValue = DrmlTransformations.transformValueToPlainTextString(attrVal.getValue());

                String localisedDate = formatDateForDisplay(plainValue, conversionContext);

                writer.value(localisedDate);

                break;
            }
            default:
                assert (false) : "unimplemented case in switch";
                // fall through
            case OTHER:
                // means not enumerated and not a date, so it can be an integer or decimal or text... fall through
            case INTEGER:
                // fall through
            case DECIMAL:
                writer.value("S");
                writer.key("value");

                String plainValue = DrmlTransformations.transformValueToPlainTextString(attrVal.getValue());
                writer.value(plainValue);
                break;
        }
    }

    /**
     * Lists discussions on one object, which may be decorated; the decoration's baseline index
     * bounds which discussions are shown and which may be commented. Read and create permissions
     * come from RmCore. Unreadable objects, database roots and folders get an empty discs array,
     * while allowCreation is still sent. Version labels use baseline metadata of the containing
     * document.
     */
    protected void getDiscussions(JSONWriter writer, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        UndecoratedGuid undecoratedGuid = undecorateGuidsInRequest(request, WebConstants.HttpParameter.objectId, true);
        Guid objectGuid = undecoratedGuid.guid;
        BaselineIndexType guidBaselineIndex = undecoratedGuid.baselineIndex;
        boolean thisAndBeforeOnly = WebConstants.HttpParameterValue.TRUE.toString().equals(request.getParameter("beforeOnly"));
        DrmlToXhtmlContext conversionContext = new DrmlToXhtmlContext(DrmlToXhtmlContext.ElementControl.SUPPRESS_ALL_ELEMENTS, 
                                                                      request.getLocale());
        rmsession.getUserPackage();
        boolean creatable=false;
        boolean readable=false;
        DiscussionPermissions discussionsAccess = rmcore.getDiscussionPermissions(objectGuid);
        creatable=discussionsAccess.isCreatable(); 
        readable=discussionsAccess.isReadable();
     
        List<Discussion> discs = null;
        // Discussions are fetched only when readable; for a database root or folder the fetched
        // list is not written.
        if (readable)
           discs = rmdiscussions.getDiscussionsOnObject(objectGuid);

        writer.object();
        writer.key("objectId").value(undecoratedGuid.original);
        writer.key("allowCreation").value(creatable);
        
        writer.key("discs");
        GuidHelper helper = GuidFactory.getGuidTypeHelper(objectGuid);
        boolean cannotHaveDiscussions =  helper.isGuidADatabaseRoot(objectGuid)
                             || helper.isGuidAFolder(objectGuid);
        if ( !readable || cannotHaveDiscussions ) {
            writer.array().endArray();
        } else { 
            // The containing document is resolved only for the written case, so its baseline
            // metadata can label each discussion's creation version.
            Guid documentGuid = rmcore.getContainingDocument(objectGuid) ;
            Map<BaselineIndexType, BaselineMetadata> baselineMetadata = rmcore
                                 .getBaselineMetadata(documentGuid);
            writeDiscussionList(writer, discs, conversionContext,
                                                 baselineMetadata, guidBaselineIndex, thisAndBeforeOnly, creatable);
        } 
        writer.endObject();
    }

    /**
     * Writes every comment of one discussion in the order the discussion lists their guids, with
     * one RmDiscussions call per comment. objectId is mandatory and only serves to find the
     * containing document whose baseline metadata labels each comment's version; discussionId is a
     * plain guid read without undecorating.
     */
    protected void getComments(JSONWriter writer, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
       
        Guid discussionGuid = getGuidParam(request, "discussionId");
        UndecoratedGuid undecoratedGuid = undecorateGuidsInRequest(request,
         WebConstants.HttpParameter.objectId, true);
        DrmlToXhtmlContext conversionContext = new DrmlToXhtmlContext(
               DrmlToXhtmlContext.ElementControl.SUPPRESS_ALL_ELEMENTS,
                request.getLocale());

        Discussion discussion = rmdiscussions.getDiscussion(discussionGuid);
        Guid documentGuid = rmcore.getContainingDocument(undecoratedGuid.guid);

        Map<BaselineIndexType, BaselineMetadata> baselineMetadata = 
                                      rmcore.getBaselineMetadata(documentGuid);

        writer.object();
        writer.key("discussionId").value(discussionGuid.getObjectId());
        // success is written before the comments are fetched, so an exception while fetching one
        // reaches the dispatcher after part of the object has been streamed.
        writer.key("success").value("true");
        List<Guid> comments = discussion.getComments();
        writer.key("commentsArray");
        writer.array();
        SimpleDateFormat dateFormat = new SimpleDateFormat(ISO8601_FORMAT);
        for (Guid commentGuid : comments) {

            Comment comment = rmdiscussions.getComment(commentGuid);
            addCommentToWriter(writer, comment, conversionContext, dateFormat, 
                                                           baselineMetadata);
        }

        writer.endArray();
        writer.endObject();
    }

    /**
     * Creates a discussion on an object from a plain-text summary and first comment, passing the
     * baseline index and data timestamp taken from the decorated objectGuid. An unreadable object
     * gets an OBJECT_NOT_FOUND failure. On success the new discussion's id is returned with
     * documentGuid echoed unchanged as documentId, and full permissions. Any exception goes to
     * writeFailure, which rethrows those it cannot express.
     */
    protected void addDiscussionOnObject(JSONWriter writer, HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        UndecoratedGuid undecoratedGuid = undecorateGuidsInRequest(request, WebConstants.HttpParameter.objectGuid, true);
        Guid objectGuid = undecoratedGuid.guid;
        String summary = getStringParam(request, "summary");
        String comment = getStringParam(request, "comment");
        String documentId = getStringParam(request, "documentGuid");
        
        DrmlValue summaryDrml = DrmlTransformations.transformPlainTextToDrmlValue(summary);
        DrmlValue commentDrml = DrmlTransformations.transformPlainTextToDrmlValue(comment);

        // The asserts expect a decorated guid: an undecorated one keeps the default baseline index
        // and timestamp -1, which only the timestamp check rejects, and only when assertions are
        // enabled.
        assert (undecoratedGuid.baselineIndex != null) : "A baseline index could not be found for this operation";
        assert (undecoratedGuid.dataTimestamp > 0) : "An objectDataTimestamp could not be found for this operation";
        try {
            DiscussionPermissions permissions = rmcore.getDiscussionPermissions(objectGuid);

            if(!permissions.isReadable()) {
                writer.object();
                writer.key("discussionId").value(undecoratedGuid.original);
                writeFailure(writer, WebConstants.DwaErrorMessage.OBJECT_NOT_FOUND, "Object no longer readable.");
                writer.endObject();
            } else {
                Guid discussionGuid =
                    rmdiscussions.addDiscussionOnObject(objectGuid, summaryDrml, commentDrml, undecoratedGuid.baselineIndex, undecoratedGuid.dataTimestamp);
                writer.object();
                writer.key("documentId").value(documentId);  
                writer.key("discussionId").value(discussionGuid.getObjectId());
                // A new discussion's creator gets both permissions, m then c, followed by the
                // fixed dash.
                writer.key("permissions").value(DISC_ALLOW_CHANGE_STATUS_PERM + DISC_ALLOW_CREATE_COMMENT_PERM + DISC_DENIED_PERM);
                writer.key("success").value("true");
                writer.endObject();
            }
        } catch(Exception e) {
            writer.object();
            writer.key("discussionId").value(undecoratedGuid.original);
            writeFailure(writer, e);
            writer.endObject();
        }
    }

    /**
     * Deletes by a plain discussionGuid parameter and reports success or failure under the same
     * discussionId; exceptions writeFailure cannot express are rethrown to the dispatcher.
     */
    protected void deleteDiscussion(JSONWriter writer, HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        Guid discussionGuid = getGuidParam(request, "discussionGuid");        
        
        try {
            rmdiscussions.deleteDiscussion(discussionGuid);
            writer.object();
            writer.key("discussionId").value(discussionGuid.getObjectId());
            writer.key("success").value("true");
            writer.endObject();
        } catch(Exception e) {
            writer.object();
            writer.key("discussionId").value(discussionGuid.getObjectId());
            writeFailure(writer, e);
            writer.endObject();
        }
    }

    /**
     * Turns an exception into failure keys, unwrapping as it goes. An InternalException is
     * replaced by its cause when that is an Exception, otherwise written with its own key; an
     * UncheckedException other than FAILED_LOGIN is written with its key; a
     * TransactionSystemException is replaced by its most specific cause when that differs and is
     * an Exception. Anything else, FAILED_LOGIN included, is rethrown. E.g. an InternalException
     * wrapping an OBJECT_NOT_FOUND UncheckedException writes OBJECT_NOT_FOUND.
     */
    private void writeFailure(final JSONWriter writer, final Exception e) throws Exception {
        if(e instanceof InternalException) {
            Throwable cause = e.getCause();
            if(cause != null && cause instanceof Exception) {
                writeFailure(writer, (Exception) cause);
                return;
            }
            writeFailure(writer, ((InternalException) e).getGlobalisationKey().name(), e.getMessage());
            return;
        } else if(e instanceof UncheckedException && !((UncheckedException) e).getGlobalisationKey().name().equals("FAILED_LOGIN")) {
                writeFailure(writer, ((UncheckedException) e).getGlobalisationKey().name(), e.getMessage());
                return;
        } else if(e instanceof TransactionSystemException) {
            TransactionSystemException tse = (TransactionSystemException) e;
            Throwable cause = tse.getMostSpecificCause();
            // The cause != tse test stops the recursion, since getMostSpecificCause returns the
            // exception itself when it has no cause.
            if(cause != null && cause != tse && cause instanceof Exception) {
                writeFailure(writer, (Exception) cause);
                return;
            }
        }
        throw e;
    }

    /**
     * Writes the constant's toString as msgKey, with params as msgArgs.
     */
    private void writeFailure(JSONWriter writer, WebConstants.DwaErrorMessage dwaErrorMessage, Object ... params) throws JSONException {
        writeFailure(writer, dwaErrorMessage.toString(), "dwaErrorMessage.getLogMessage()", params);
    }

    /**
     * Adds success false and a failureReason object to the object the caller has open. msgArgs is
     * written only when at least one param is given, each through toString, so a null param throws
     * NullPointerException.
     */
    private void writeFailure(JSONWriter writer, String msgKey, String logMessage, Object ... params) throws JSONException {
        writer.key("success").value("false");
        writer.key("failureReason");
        writer.object();
        writer.key("msgKey").value(msgKey);
        if(params != null && params.length > 0) {
            writer.key("msgArgs");
            writer.array();
            for(Object object : params) {
                writer.value(object.toString());
            }
            writer.endArray();
        }
        writer.key("logMsg").value(logMessage);
        writer.endObject();
    }

    /**
     * Opens or closes a discussion with a plain-text comment, passing the decorated objectGuid's
     * baseline index, data timestamp and guid. The reply's status is the other value from the one
     * requested: a request with status open gets closed, and any other request gets open.
     */
    protected void changeDiscussionStatus(JSONWriter writer, HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        UndecoratedGuid undecoratedGuid = undecorateGuidsInRequest(request, WebConstants.HttpParameter.objectGuid, true);

        Guid discussionGuid = getGuidParam(request, WebConstants.HttpParameter.discussionGuid.name());
        String status = getStringParam(request, "status");
        String comment = getStringParam(request, "comment");

        DrmlValue commentValue = DrmlTransformations.transformPlainTextToDrmlValue(comment);

        assert (undecoratedGuid.baselineIndex != null) : "A baseline index could not be found for this operation";
        assert (undecoratedGuid.dataTimestamp >= 0) : "An objectDataTimestamp could not be found for this operation";
        try {
            if (status.equals(DISCUSSION_OPEN)) {
                rmdiscussions.openDiscussion(discussionGuid, commentValue, undecoratedGuid.baselineIndex, undecoratedGuid.dataTimestamp, undecoratedGuid.guid);
            } else if (status.equals(DISCUSSION_CLOSED)) {
                rmdiscussions.closeDiscussion(discussionGuid, commentValue, undecoratedGuid.baselineIndex, undecoratedGuid.dataTimestamp, undecoratedGuid.guid);
            } else {
                LogSystem.error(this.getClass(), "Unknown Status Type: {0}", new Object[]{status});
                assert false : status;

            }
            writer.object();
            writer.key("discussionId").value(discussionGuid.getObjectId());
            writer.key("status").value((status.equals(DISCUSSION_OPEN)) ? DISCUSSION_CLOSED : DISCUSSION_OPEN);
            writer.key("success").value("true");
            writer.endObject();
        } catch(Exception e) {
            writer.object();
            writer.key("discussionId").value(discussionGuid.getObjectId());
            writeFailure(writer, e);
            writer.endObject();
        }
    }

    /**
     * Returns the raw parameter, null when absent, with no trimming.
     */
    private String getStringParam(HttpServletRequest request, String paramName) {
        return request.getParameter(paramName);
    }

    /**
     * Adds a plain-text comment to a discussion, passing the baseline index, data timestamp and
     * guid from the decorated objectGuid so RmDiscussions receives the object's version context;
     * the reply carries only the discussion id and success or failure.
     */
    protected void addCommentToDiscussion(JSONWriter writer, HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        UndecoratedGuid undecoratedGuid = undecorateGuidsInRequest(request, WebConstants.HttpParameter.objectGuid, true);

        Guid discussionGuid = getGuidParam(request, WebConstants.HttpParameter.discussionGuid.name());
        String commentStr = getStringParam(request, "comment");

        DrmlValue drmlValue = DrmlTransformations.transformPlainTextToDrmlValue(commentStr);

        assert (undecoratedGuid.baselineIndex != null) : "A baseline index could not be found for this operation";
        assert (undecoratedGuid.dataTimestamp >= 0) : "An objectDataTimestamp could not be found for this operation";

        try {
            rmdiscussions.addCommentToDiscussion(discussionGuid, drmlValue, undecoratedGuid.baselineIndex,
                    undecoratedGuid.dataTimestamp, undecoratedGuid.guid);

            writer.object();
            writer.key("discussionId").value(discussionGuid.getObjectId());
            writer.key("success").value("true");
            writer.endObject();
        } catch(Exception e) {
            writer.object();
            writer.key("discussionId").value(discussionGuid.getObjectId());
            writeFailure(writer, e);
            writer.endObject();
        }
    }

    /**
     * Writes one tree entry with primary attribute, type name, deleted flag, optional parent id
     * and guid. A document sends a decorated guid built from its baseline index and last-modified
     * timestamp, and a baseline entry adds its baseline name. A document with baselines is
     * followed by a BASELINE_SUMMARY entry titled with the count, e.g. 3 Baselines, sharing the
     * document's decorated guid. The caller must have an array open.
     */
    private void writeDatabaseContents(TreeNode treeNode, JSONWriter writer) throws Exception {
        int baselineCount = 0;
        String baselineGuid = null;

        writer.object();
        writer.key(MAIN_ATTRIBUTE);
        writer.value(treeNode.getPrimaryAttributeValue());
        writer.key(MODULE_TYPE);
        writer.value(treeNode.getType().toString());

        writer.key(DELETED);  
        writer.value(treeNode.isDeleted());
        if(null != treeNode.getParent()) {
            writer.key(PARENT_GUID);
            writer.value(treeNode.getParent().getObjectId());
        }
        writer.key(GUID);
        if(treeNode instanceof DocumentTreeNode) {
            DocumentTreeNode documentTreeNode = (DocumentTreeNode) treeNode;

            BaselineIndexType baselineIndex = documentTreeNode.getBaselineIndex();
            long lastModifiedTimestamp = documentTreeNode.getLastModifiedTimestamp();
            String decoratedDocumentGuid = decorateGuid(documentTreeNode.getGuid(), baselineIndex, lastModifiedTimestamp);

            writer.value(decoratedDocumentGuid);
            baselineCount = documentTreeNode.getBaselineCount();
            baselineGuid = decoratedDocumentGuid;

            if (treeNode.getType() == Node.Type.BASELINE_ENTRY){
                writer.key(BASELINE_NAME);
                writer.value(documentTreeNode.getBaselineName());
            }
        } else {
            writer.value(treeNode.getGuid().getObjectId());
        }
        writer.endObject();

        if(baselineCount > 0) {
            // an extra entry summarising the document's baselines
            writer.object();

            writer.key(BASELINE_SUMMARY_TITLE);
            writer.value(String.format("%1$d Baselines", baselineCount));
            writer.key(MODULE_TYPE);
            writer.value(BASELINE_SUMMARY);
            writer.key(GUID);
            writer.value(baselineGuid);
            writer.key(MAIN_ATTRIBUTE);
            writer.value(treeNode.getPrimaryAttributeValue());
            writer.endObject();
        }
    }

    /**
     * Maps the two known PackageManager packages to their strings; any other package is logged and
     * throws InternalException.
     */
    private String convertPackage(PackageManager.UserPackage userPackage) {
        switch(userPackage) {
            case EDITOR:
                return EDITOR_PACKAGE;
            case REVIEWER:
                return REVIEWER_PACKAGE;
            default:
                LogSystem.error(FrontController.class, "Unknown Package Requested {0}", new Object[]{userPackage});
                throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"Unknown Package:" + userPackage});
        }
    }

    /**
     * Appends a colon and then the baseline index and timestamp in braces to the object id, using
     * the index's string form; e.g. id ab12, index 2 and timestamp 99 give ab12:{2,99}. To split
     * again, the index's string form may hold only hex digits, commas and dashes, as
     * GUID_DECORATION_PATTERN requires; a timestamp of -1 still matches.
     */
    private String decorateGuid(
        Guid guid,
        BaselineIndexType baselineIndex,
        long timestamp) {
        StringBuffer guidStringBuffer = new StringBuffer(guid.getObjectId());

        guidStringBuffer.append(":");
        guidStringBuffer.append("{");
        guidStringBuffer.append(baselineIndex);
        guidStringBuffer.append(",");
        guidStringBuffer.append(timestamp);
        guidStringBuffer.append("}");

        return guidStringBuffer.toString();
    }

    /**
     * Reads a possibly decorated guid parameter. A missing mandatory parameter throws
     * InternalException; a missing optional one, or text that is empty once decoration is removed,
     * gives null. Without a brace atom the index stays at DEFAULT_BASELINE_INDEX and the timestamp
     * at -1.
     */
    private UndecoratedGuid undecorateGuidsInRequest(HttpServletRequest request, WebConstants.HttpParameter httpParam, boolean mandatory) throws Exception {


        String guidStr = request.getParameter(httpParam.name());

        if(guidStr == null) {
            if(mandatory) {
                throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"Missing Mandatory Parameter: " + httpParam});
            } else {
                return null;
            }
        }
        StringBuffer undecoratedObjectGuidString = new StringBuffer();

        // The colon before a brace atom is kept: ab12:{2,99} gives the guid text ab12: with index
        // 2 and timestamp 99, and when several brace atoms occur the last one wins.
        String [] atoms = guidStr.split(":");
        BaselineIndexType baselineIndex = RmServicesCommons.DEFAULT_BASELINE_INDEX;
        long objectDataTimestamp = -1;
        for (int i = 0; i < atoms.length; i++) {
            String atom = atoms[i];
            Matcher matcher = GUID_DECORATION_PATTERN.matcher(atom);
            if (matcher.matches()) {
                // A brace atom needs two comma-separated parts: {12} throws
                // ArrayIndexOutOfBoundsException, and a timestamp that is not a decimal long
                // throws NumberFormatException.
                String [] items = matcher.group(1).split(",");
                baselineIndex = new BaselineIndexType(items[0]);
                objectDataTimestamp = Long.parseLong(items[1]);
            } else {
                undecoratedObjectGuidString.append(atoms[i]);
            }
            if(i < atoms.length - 1) {
                undecoratedObjectGuidString.append(":");
            }
        }
      // The undecorated text is stored as a request attribute under the parameter's name,
      // available to later code handling this request.
      request.setAttribute(httpParam.name(), undecoratedObjectGuidString.toString());

        if("".equals(undecoratedObjectGuidString.toString())) {
          return null;
        } else {
          return new UndecoratedGuid(guidStr, GuidFactory.makeGuid(undecoratedObjectGuidString.toString()), baselineIndex, objectDataTimestamp);
        }
    }

    /**
     * Result of undecorateGuidsInRequest: guid is made from the undecorated text, baselineIndex
     * and dataTimestamp come from the brace atom or default to DEFAULT_BASELINE_INDEX and -1, and
     * original keeps the raw parameter, which getAttributes, getDiscussions and
     * addDiscussionOnObject echo back.
     */
    private static class UndecoratedGuid {
        final Guid guid;
        final BaselineIndexType baselineIndex;
        final long dataTimestamp;
        final String original;

        UndecoratedGuid(String original, Guid guid, BaselineIndexType baselineIndex, long dataTimestamp) {
            this.guid = guid;
            this.baselineIndex = baselineIndex;
            this.dataTimestamp = dataTimestamp;
            this.original = original;
        }
    }
    
    /**
     * Resolves a URL through RmAddressing and writes the result via interpretURI. Malformed text
     * throws URISyntaxException, which writeFailure cannot express and rethrows to the dispatcher.
     */
    private void interpretURL(JSONWriter writer, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String doorsURL = getStringParam(request, "url");
            URI doorsURI = new URI(doorsURL);
            
            Address result = rmaddressing.getAddress(doorsURI);
            interpretURI(result, writer);
            
        }catch(Exception e){
            writer.object();
            writeFailure(writer, e);
            writer.endObject();
        }
    }
    
    /**
     * Like interpretURL but starting from a URN string, with the optional view parameter passed on
     * as is.
     */
    private void interpretURN(JSONWriter writer, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String doorsURN = getStringParam(request, "urn");
            String view = getStringParam(request, "view");
            TorlavexUrn torlavexURN = new TorlavexUrn(doorsURN);
            
            Address result = rmaddressing.getAddress(torlavexURN, view);
            interpretURI(result, writer);
            
        }catch(Exception e){
            writer.object();
            writeFailure(writer, e);
            writer.endObject();
        }
    }
    
    /**
     * Resolves an absolute number inside a document: when the document has a Prefix attribute, its
     * plain text is stripped from the front of absNo, e.g. prefix REQ- and absNo REQ-42 give 42,
     * and RmAddressing then maps document and number to an address.
     */
    private void interpretAbsoluteNumber(JSONWriter writer, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            UndecoratedGuid docGuid = undecorateGuidsInRequest(request, WebConstants.HttpParameter.documentGuid, true);
            String absNo = getStringParam(request, "absNo");
            
            
            AttributeValueList avl = rmcore.getAllAttributeValues(docGuid.guid);
            AttributeValue prefix = avl.getAttributeValue("Prefix");
            if (prefix!=null) {
                DrmlValue drmlValue = prefix.getValue();
                String decoded = DrmlTransformations.transformValueToPlainTextString(drmlValue);
                absNo = removePrefix(absNo, decoded);
            }
            
            Address result = rmaddressing.getAddress(docGuid.guid, absNo);
            interpretURI(result, writer);
            
        }catch(Exception e){
            writer.object();
            writeFailure(writer, e);
            writer.endObject();
        }
    }
    
    /**
     * Strips the prefix only when the value starts with it; value 42 with prefix REQ- is returned
     * unchanged.
     */
    private String removePrefix(String value, String prefix) {
        if (value.startsWith(prefix)) {
            value = value.substring(prefix.length());
        }
        return value;
    }
    
    /**
     * Writes an address for the client: an object address gives objectGuid, documentGuid and an
     * optional viewGuid, and a document address gives documentGuid and an optional viewGuid. A
     * soft-deleted document takes precedence over a soft-deleted object and yields
     * DOCUMENT_SOFT_DELETED. Container addresses throw FOLDER_URL_NOT_SUPPORTED, and a null or
     * other address type writes nothing.
     */
    private void interpretURI(Address result, JSONWriter writer) throws Exception {
        if (result!=null) {
            if (result.getDestinationType()==Address.DestinationType.OBJECT) {
                ObjectAddress objAddress = (ObjectAddress)result;
                // Both soft-deletion checks run before either result is tested.
                boolean objectSoftDeleted = rmcore.isSoftDeleted(objAddress.getObjectGuid());
                boolean documentSoftDeleted = rmcore.isSoftDeleted(objAddress.getDocumentGuid());
                if (documentSoftDeleted) {
                    writer.object();
                    writeFailure(writer, "DOCUMENT_SOFT_DELETED", "Container with id <container> not found in the repository.");
                    writer.endObject();
                    return;
                } else if (objectSoftDeleted) {
                    writer.object();
                    writeFailure(writer, WebConstants.DwaErrorMessage.OBJECT_SOFT_DELETED);
                    writer.endObject();
                } else {
                    
                    writer.object();
                    writer.key("objectGuid");
                    writer.value(objAddress.getObjectGuid().getObjectId());

                    writer.key("documentGuid");
                    writer.value(objAddress.getDocumentGuid().getObjectId());

                    Guid viewGuid = objAddress.getViewGuid();
                    if (viewGuid!=null) {
                        writer.key("viewGuid");
                        writer.value(viewGuid.getObjectId());
                    }
                    writer.endObject();
                }
             } else if (result.getDestinationType()==Address.DestinationType.MODULE) {
                DocumentAddress docAddress = (DocumentAddress)result;
                boolean documentSoftDeleted = rmcore.isSoftDeleted(docAddress.getDocumentGuid());
                if (documentSoftDeleted) {
                    writer.object();
                    writeFailure(writer, "DOCUMENT_SOFT_DELETED", "Container with id <container> not found in the repository.");
                    writer.endObject();
                    return;
                } else {
                    writer.object();
                    writer.key("documentGuid");
                    writer.value(docAddress.getDocumentGuid().getObjectId());
                    Guid viewGuid = docAddress.getViewGuid();
                    if (viewGuid!=null) {
                        writer.key("viewGuid");
                        writer.value(viewGuid.getObjectId());
                    }
                    
                    writer.endObject();
                    
                }
               
            } else if (result.getDestinationType()==Address.DestinationType.CONTAINER) {
                // folder addresses are not supported
                throw new AddressingException(AddressingException.Reason.FOLDER_URL_NOT_SUPPORTED, new Object[]{""});
            }
         }
     }
    
    /**
     * Accepts a decorated or plain guid and answers its URN string; the baseline index and
     * timestamp are ignored.
     */
    private void getUrnFromGuid(JSONWriter json, HttpServletRequest request, HttpServletResponse response) throws Exception {
        UndecoratedGuid guid = undecorateGuidsInRequest(request, WebConstants.HttpParameter.guid, true);
        Urn urn = rmcore.getUrn(guid.guid);
        
        json.object();
        json.key("urn").value(urn.toUrnString());
        json.endObject();
    }

    /**
     * Resolves a URN to an address and writes the guid of its object, document or container,
     * checked in that order; the Guid object itself is passed to the writer rather than its object
     * id. Any other destination type throws InternalException.
     */
    private void getGuidFromUrn(JSONWriter json, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String urnString = getStringParam(request, "urn");
        TorlavexUrn urn = new TorlavexUrn(urnString);
        Address address = rmaddressing.getAddress(urn);
        
        json.object();
        if (address.getDestinationType().equals(Address.DestinationType.OBJECT))
            json.key("guid").value(((ObjectAddress)address).getObjectGuid()); 
        else if (address.getDestinationType().equals(Address.DestinationType.MODULE)) // we could also get modules when expressed .../moduleguid
            json.key("guid").value(((DocumentAddress)address).getDocumentGuid()); 
        else if (address.getDestinationType().equals(Address.DestinationType.CONTAINER))
            json.key("guid").value(((ContainerAddress)address).getContainerGuid()); 
        else    
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"URN Cannot be understood: "+urnString});
        json.endObject();
    }
    
    /*
     * return both the doc and the obj guids
     */
    protected void openDocFromUrn(JSONWriter json, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Branches on the address class rather than on the destination type and writes guids
        // through toString(): an object address yields objGuid and docGuid, a document address
        // only docGuid, and any other address throws InternalException.
        String urnString = getStringParam(request, "urn");
        TorlavexUrn urn = new TorlavexUrn(urnString);
        Address address = rmaddressing.getAddress(urn);
        
        json.object();
        if (address instanceof ObjectAddress) {
            json.key("objGuid").value(((ObjectAddress)address).getObjectGuid().toString());          
            json.key("docGuid").value(((ObjectAddress)address).getDocumentGuid().toString());
        } else if (address instanceof DocumentAddress) {
            json.key("docGuid").value(((DocumentAddress)address).getDocumentGuid().toString());          
        } else 
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"URN Cannot be understood: "+urnString});
        json.endObject();
    }
    
  
    /**
     * Labels the version a discussion or comment was created at: current when no baseline metadata
     * exists for its creation version, otherwise the baseline name, with (while current) appended
     * when that version was current at creation; e.g. baseline Release 2 gives Release 2 (while
     * current).
     */
    private String formatDocumentVersion(
        DiscussionsObject discussionsObject,
        Map<BaselineIndexType, BaselineMetadata> baselineMetadata) {
        StringBuilder stringBuilder = new StringBuilder();
        BaselineMetadata baseline = baselineMetadata.get(discussionsObject.getCreatedAtVersion());

        if(null == baseline) {
            stringBuilder.append("current");
        } else {
            if(discussionsObject.wasVersionCurrentAtCreation()) {
                stringBuilder.append(baseline.getName());
                stringBuilder.append(" ");
                stringBuilder.append("(while current)");
            } else {
                stringBuilder.append(baseline.getName());
            }
        }
        return stringBuilder.toString();
    }
}
