package com.torlavex.dwa.web.mvc.controller;

import com.torlavex.festival.globalisation.FestivalMessageSource;
import com.torlavex.festival.globalisation.GlobalisationUtils;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * Convenience class for implementing controllers.
 * Makes this a base class for controllers that also require database access.
 * 
 */
@Immutable
@ThreadSafe
public abstract class BaseController extends MultiActionController {
    
    /**
     * All dependencies are final and set once in the constructor, which is what the immutability
     * and thread-safety annotations rely on.
     */
    private final RmCore rmCore;
    private final RmView rmView;
    private final RmSession rmSession;
    private final FestivalMessageSource messageSource;

    /**
     * This constructor is spring injected. Dependencies are resolved by spring.
     * @param messageSource the message source which is used by all controllers.
     * @param rmCore the RmCore dependency. This is only for use by the extending class!
     * @param rmView the RmView dependency. This is only for use by the extending class!
     * @param rmSession the RmSession dependency. This is only for use by the extending class!
     */
    public BaseController(final MessageSource messageSource,
                          final RmCore rmCore,
                          final RmView rmView,
                          final RmSession rmSession) {
        // The injected Spring message source is resolved to a FestivalMessageSource once here, so
        // subclasses never see the plain Spring type.
        this.messageSource = GlobalisationUtils.findFestivalMessageSource(messageSource);
        this.rmCore = rmCore;
        this.rmView = rmView;
        this.rmSession = rmSession;
    }

    /**
     * @return The RmCore instance for database access.
     */
    protected RmCore getRmCore() {
        return rmCore;
    }
    
    /**
     * @return The RmView instance for database access.
     */
    protected RmView getRmView() {
        return rmView;
    }

    /**
     * @return The RmSession instance for database access.
     */
    public RmSession getRmSession() {
        return rmSession;
    }

    /**
     * A reference to the message source. Used to convert globalisation keys into localised strings.
     * @return The message source to convert globalisation keys into the appropriate string based on a mapping between the string and
     * the current locale of the request.
     */
    protected FestivalMessageSource getMessageSource() {
        return messageSource;
    }

}
