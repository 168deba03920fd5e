/*
 * Declares the platform's typed settings as three enums (boolean, integer and string), each
 * constant holding a ConfigurationPropertyDescriptor built from its own constant name, a
 * description and a default. The descriptors live in the enum constants, so they are state shared
 * across the process: ConfigurationImpl resets them and stores the settings file's overrides on
 * them, and its getters read each value back through getPropertyValue. Because ConfigurationImpl
 * walks values() of each enum, a new constant is read from the file under its constant name with
 * no other change.
 */
package com.torlavex.festival.generalservices.configuration;

/**
 * \addtogroup GeneralServices
 *
 * <h1>ConfigurationDefinition</h1>
 * The platform's properties with their defaults. A settings file under FESTIVAL_HOME may override any of them by
 * constant name.
 */
public final class ConfigurationDefinition {

    /**
     * The folder holding the settings: the festival.home system property, else the FESTIVAL_HOME environment
     * variable, else the working folder.
     */
    public static final String FESTIVAL_HOME = System.getProperty("festival.home",
        System.getenv("FESTIVAL_HOME") == null ? "." : System.getenv("FESTIVAL_HOME"));

    /**
     * Private, so the class serves only as a holder for the constant and the enums.
     */
    private ConfigurationDefinition() {
    }

    public enum BooleanProperty {
        ATTACHMENT_EXPIRY_HEADER_ENABLE("Send an Expires header with attachments", true),
        DISPLAY_REDIRECTOR_URLS("Show objects' URLs through the redirector", false),
        FORCE_HTTPS_FOR_AUTH("Send the login page over HTTPS", false),
        SUPPRESS_VIEW_COMPRESSED_WARNING("Suppress the warning that a view is compressed", false),
        SUPPRESS_VIEW_SHOW_EXPLORER_LINKS_WARNING("Suppress the warning that a view shows explorer links", false),
        SUPPRESS_VIEW_SHOW_GRAPHICS_MODE_WARNING("Suppress the warning that a view is in graphics mode", false),
        SUPPRESS_VIEW_SHOW_LEVEL_WARNING("Suppress the warning that a view shows levels", false),
        SUPPRESS_VIEW_SHOW_OUTLINING_WARNING("Suppress the warning that a view shows outlining", false),
        SUPPRESS_VIEW_SHOW_PICTURES_WARNING("Suppress the warning that a view shows pictures", false);

        /**
         * Built once per constant when the enum is initialised, and the same object is used for
         * the life of the class.
         */
        private final ConfigurationPropertyDescriptor<Boolean> descriptor;

        /**
         * name() is already set while an enum constant's constructor runs, so each descriptor is
         * keyed by the exact constant name, such as FORCE_HTTPS_FOR_AUTH, which is also the key
         * looked up in the settings file.
         */
        private BooleanProperty(String description, boolean defaultValue) {
            descriptor = new ConfigurationPropertyDescriptor<Boolean>(name(), true, description, defaultValue);
        }

        public ConfigurationPropertyDescriptor<Boolean> getDescriptor() {
            return descriptor;
        }
    }

    public enum IntegerProperty {
        ACTIVE_SESSIONS_REGISTRATION_SECONDS("Seconds between registrations of the live sessions", 60),
        /**
         * Values are in the unit each description states; 3600 seconds here is one hour.
         */
        ATTACHMENT_CACHE_EXPIRY_SECS("Seconds a browser may keep an attachment", 3600),
        HTTP_JSON_TIMEOUT("Seconds the client waits for a JSON reply", 30);

        private final ConfigurationPropertyDescriptor<Integer> descriptor;

        private IntegerProperty(String description, int defaultValue) {
            descriptor = new ConfigurationPropertyDescriptor<Integer>(name(), true, description, defaultValue);
        }

        public ConfigurationPropertyDescriptor<Integer> getDescriptor() {
            return descriptor;
        }
    }

    public enum StringProperty {
        /**
         * These defaults apply when the settings file has no key of the same name; each of the two
         * factory lists is a single string with comma-and-space separators.
         */
        BROKER_URL("The URL of the message broker the repository servers are reached through", "tcp://127.0.0.1:61616"),
        DC_TOPIC("The topic the repository servers publish their data change (dc) messages on", "TLOGIC.DC"),
        GUID_FACTORIES("The guid factories, in order of precedence",
            "com.torlavex.festival.adapter.ers.ErsGuidFactory, com.torlavex.festival.adapter.drx.XtGuidFactory"),
        SERVER_INTERFACE_FACTORIES("The server interface factories, in order of precedence",
            "com.torlavex.festival.adapter.ers.ErsInterfaceFactory, com.torlavex.festival.adapter.drx.DrxInterfaceFactory"),
        SERVER_DATE_FORMAT("The format of dates the repository servers send", "yyyy-MM-dd"),
        SERVER_DATETIME_FORMAT("The format of date-times the repository servers send", "yyyy-MM-dd HH:mm:ss");

        private final ConfigurationPropertyDescriptor<String> descriptor;

        private StringProperty(String description, String defaultValue) {
            descriptor = new ConfigurationPropertyDescriptor<String>(name(), true, description, defaultValue);
        }

        public ConfigurationPropertyDescriptor<String> getDescriptor() {
            return descriptor;
        }
    }
}
