/*
 * Sends selected configuration values to the client. The HTTP JSON timeout is read from the
 * configuration singleton, stored as a string in a map keyed by the property's enum constant name,
 * and returned under "CONFIGURATION" in the configuration view. The constructor only hands its
 * dependencies to BaseController; the handler uses none of them.
 */
package com.torlavex.dwa.web.mvc.controller;

import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.widget.WebConstants;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Immutable
@ThreadSafe
@Controller
public class ConfigurationController extends BaseController {

    public ConfigurationController(final MessageSource messageSource,
                                   final RmCore rmCore,
                                   final RmView rmView,
                                   final RmSession rmSession) {
        super(messageSource, rmCore, rmView, rmSession);
    }

    /**
     * Only POST requests reach this handler.
     */
    @RequestMapping(method = RequestMethod.POST)
    public ModelAndView getConfiguration() {
        
        Configuration configurationSystem = ConfigurationImpl.getInstance();
        int httpJsonTimeOut = configurationSystem
                .getIntegerProperty(ConfigurationDefinition.IntegerProperty.HTTP_JSON_TIMEOUT);
        Map<String,String> configuration = new HashMap<String,String>();
        // The key is the constant's name() and the value is the integer as decimal text, so a
        // timeout of 30000 is stored as "30000". This is the only entry in the map.
        configuration.put(ConfigurationDefinition.IntegerProperty.HTTP_JSON_TIMEOUT.name(),"" + httpJsonTimeOut);
        
        ModelAndView modelAndView = new ModelAndView(WebConstants.ConfigurationViewDefinition.VIEW_NAME); 
        modelAndView.addObject("CONFIGURATION", configuration);
        return modelAndView;
    }

}
