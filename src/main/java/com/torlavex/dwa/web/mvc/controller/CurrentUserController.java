/*
 * Handles POST requests about the current web user's in-memory state. getUserInfo returns the
 * session credentials together with the active package, closeSession ends both the RmSession entry
 * and the HTTP session, and setUserPackage switches between the editor and reviewer packages.
 * Packages travel to and from the client as the strings "Edit" and "Review". convertPackage turns
 * the enum into these strings, and setUserPackage parses them back. Session state is reached
 * through the static UserSession context and the RmSession held by BaseController.
 */
package com.torlavex.dwa.web.mvc.controller;

import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.generalservices.exception.DWALicensingException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.licensing.PackageManager;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.widget.FrontController;
import com.torlavex.festival.widget.WebConstants;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/**
 * This controller is used for requesting information about the current in memory
 * user data.
 *
 */
@Immutable
@ThreadSafe
@Controller
public class CurrentUserController extends BaseController {

    public CurrentUserController(final MessageSource messageSource,
                                 final RmCore rmCore,
                                 final RmView rmView,
                                 final RmSession rmSession) {
        super(messageSource, rmCore, rmView, rmSession);
    }

    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView getUserInfo() {
        final UserSessionContext userSessionContext = UserSession.getUserSessionContext();

        //Retrieve the credentials from the session object.
        final List<Credentials> sessionCredentials =
                userSessionContext.getCredentials();
        //There should only be one credential in a web session.
        assert sessionCredentials != null && 1 == sessionCredentials.size();

        // The package is converted before it goes into the model. convertPackage throws for
        // anything other than EDITOR or REVIEWER, so no view is built in that case.
        final PackageManager.UserPackage pack = getRmSession().getUserPackage();
        final ModelAndView modelAndView = new ModelAndView(WebConstants.UserInfoViewDefinition.VIEW_NAME);
        modelAndView.addObject("PACK", convertPackage(pack));
        modelAndView.addObject("SESSION_CREDENTIALS", sessionCredentials);
        return modelAndView;
    }

    /**
     * Lombok rethrows any checked exception from the body without it being declared.
     */
    @SneakyThrows
    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView closeSession(final HttpServletRequest httpServletRequest) {
        // The log entry is recorded under the FrontController class, not this controller.
        LogSystem.debug(FrontController.class,
                "CloseSession invoked for {0}",
                new Object[] { httpServletRequest.getSession().getId() });
        // The id must be read before invalidate. After invalidation, getSession() would create a
        // new session with a different id.
        getRmSession().closeSession(httpServletRequest.getSession().getId());
        httpServletRequest.getSession().invalidate();
        // An inline View writes a fixed plain-text line straight to the response, so no view
        // template is resolved.
        final ModelAndView modelAndView = new ModelAndView(
                new View() {
                    public String getContentType() {
                        return WebConstants.MimeType.TEXT_PLAIN.getIdentifier();
                    }
                    // The model is ignored; the response body is always the same text.
                    public void render(final Map model,
                                       final HttpServletRequest request,
                                       final HttpServletResponse response) throws Exception {
                        response.getWriter().println("close session invoked");
                    }
        });
        return modelAndView;
    }

    /**
     * @param pack the string representation of the package to set.
     * @return the view holding the string representation of the package now in use.
     */
    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView setUserPackage(final String pack) {
        final RmSession rmSession = getRmSession();
        
        try {
            // The match is exact and case-sensitive. Any other value, including null, is only
            // logged and leaves the package unchanged, yet the success view still reports the
            // current package.
            if ("Edit".equals(pack)) {
                rmSession.setUserPackage(PackageManager.UserPackage.EDITOR);
            } else if ("Review".equals(pack)) {
                rmSession.setUserPackage(PackageManager.UserPackage.REVIEWER);
            } else {
                LogSystem.error(FrontController.class,
                        "Unknown Package Requested {0}",
                        new Object[]{pack});
            }
            
            final ModelAndView modelAndView = new ModelAndView(WebConstants.SetPackageViewDefinition.VIEW_NAME);
            modelAndView.addObject("PACK",
                    convertPackage(rmSession.getUserPackage()));
            return modelAndView;
        } catch (DWALicensingException dle) {
            final ModelAndView modelAndView = new ModelAndView(WebConstants.SetPackageErrorViewDefinition.VIEW_NAME);
            modelAndView.addObject("PACK",
                    convertPackage(rmSession.getUserPackage()));
            modelAndView.addObject("REASON", dle);
            return modelAndView;
        }
    }
    
    /**
     * Converts a package to its string representation.
     */
    private String convertPackage(final PackageManager.UserPackage userPackage) {
        // A null package makes the switch throw NullPointerException. Any other unmatched constant
        // is logged and raised as an InternalException with the CODE_INVARIANT_VIOLATION reason.
        switch (userPackage) {
            case EDITOR:
                return "Edit";
            case REVIEWER:
                return "Review";
            default:
                LogSystem.error(FrontController.class,
                        "Unknown Package Requested {0}", new Object[]{userPackage});
                throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object [] { "Unknown Package:" + userPackage });
        }
    }
    
}
