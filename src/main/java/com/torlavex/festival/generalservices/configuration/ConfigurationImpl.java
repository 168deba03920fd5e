/*
 * Loads the platform configuration from the settings file under a home folder and serves it
 * through the Configuration getters. The constructor reads the file once, puts each
 * ConfigurationDefinition override on that property's shared descriptor, and builds a read-only
 * detail map for each listed repository along with the ordered URN list. After that, only
 * setSelectedRepository changes state, by moving one URN to the front. getInstance keeps one
 * lazily built instance, and the Spring callbacks publish InitialConfigurationEvent on the first
 * context refresh after a publisher is set.
 */
package com.torlavex.festival.generalservices.configuration;

import com.torlavex.festival.generalservices.exception.ApplicationRegistrationException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.InstanceIdentifier;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.UrnUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * \addtogroup GeneralServices
 *
 * <h1>ConfigurationImpl</h1>
 * The platform's configuration, read from FESTIVAL_HOME/config/festival.properties:
 * <ul>
 * <li>any property of ConfigurationDefinition, by its constant name, overriding its default;</li>
 * <li>"repositories", the comma separated ids of the repositories users can reach, the primary first, and for each
 * "repository.&lt;id&gt;.name", ".url", ".type" (a Configuration.RepositoryType) and ".databaseId";</li>
 * <li>"instance.id", the id of this web server installation.</li>
 * </ul>
 * As a Spring bean it publishes the InitialConfigurationEvent once the application context is up.
 */
public class ConfigurationImpl implements Configuration, ConfigurationWriter, ApplicationListener,
    ApplicationEventPublisherAware {

    private static final String SETTINGS_FILE = "config/festival.properties";
    private static final String REPOSITORIES = "repositories";
    private static final String REPOSITORY_PREFIX = "repository.";
    private static final String INSTANCE_ID = "instance.id";

    /**
     * Set by getInstance under the class lock; it stays null if construction throws, so the next
     * call reads the file again.
     */
    private static ConfigurationImpl instance;

    /**
     * A copy-on-write list lets readers copy or iterate it while setSelectedRepository reorders
     * it.
     */
    private final List<Urn> repositoryUrns = new CopyOnWriteArrayList<Urn>();
    private final Map<String, Map<String, String>> repositoryDetails = new HashMap<String, Map<String, String>>();
    private final InstanceIdentifier instanceIdentifier;
    private ApplicationEventPublisher publisher;
    /**
     * Guarded by this object's lock, so the initial event goes out once however many refresh
     * events arrive.
     */
    private boolean initialEventPublished;

    public static synchronized ConfigurationImpl getInstance() {
        if (instance == null) {
            instance = new ConfigurationImpl(ConfigurationDefinition.FESTIVAL_HOME);
        }
        return instance;
    }

    /**
     * Package-private so code in this package can read a settings file from another folder; the
     * property descriptors it writes are shared, so the instance built last decides the property
     * values every instance returns.
     */
    ConfigurationImpl(String festivalHome) {
        File file = new File(festivalHome, SETTINGS_FILE);
        Properties settings = new Properties();
        // A missing or unreadable file ends construction with PROPERTY_FILE_NOT_FOUND and the
        // file's path; the stream is closed in either case.
        try (InputStream in = new FileInputStream(file)) {
            settings.load(in);
        } catch (IOException e) {
            throw new InternalException(InternalException.Reason.PROPERTY_FILE_NOT_FOUND, e, file.getPath());
        }
        for (ConfigurationDefinition.BooleanProperty property : ConfigurationDefinition.BooleanProperty.values()) {
            String value = settings.getProperty(property.name());
            property.getDescriptor().reset();
            // Boolean.valueOf gives true only for "true" in any letter case, so "yes" or "1" gives
            // false; an absent key stores null.
            property.getDescriptor().setOverrideValue(value == null ? null : Boolean.valueOf(value.trim()));
        }
        for (ConfigurationDefinition.IntegerProperty property : ConfigurationDefinition.IntegerProperty.values()) {
            String value = settings.getProperty(property.name());
            property.getDescriptor().reset();
            // A value that is not a decimal integer, such as "60s", throws NumberFormatException
            // out of the constructor.
            property.getDescriptor().setOverrideValue(value == null ? null : Integer.valueOf(value.trim()));
        }
        for (ConfigurationDefinition.StringProperty property : ConfigurationDefinition.StringProperty.values()) {
            property.getDescriptor().reset();
            // String values are stored as written, without the trimming the other two kinds get.
            property.getDescriptor().setOverrideValue(settings.getProperty(property.name()));
        }
        // With "repositories=alpha, ,beta" the split gives "alpha", " " and "beta"; trimming and
        // the blank check keep alpha and beta in that order, and an absent key gives no
        // repositories.
        for (String repositoryId : settings.getProperty(REPOSITORIES, "").split(",")) {
            repositoryId = repositoryId.trim();
            if (repositoryId.length() == 0) {
                continue;
            }
            Map<String, String> details = new HashMap<String, String>();
            for (String key : new String[] {REPOSITORY_NAME, REPOSITORY_URL, REPOSITORY_TYPE, REPOSITORY_DATABASE_ID}) {
                // For alpha this reads repository.alpha.name, .url, .type and .databaseId; absent
                // keys are left out of the map rather than stored as null.
                String value = settings.getProperty(REPOSITORY_PREFIX + repositoryId + "." + key);
                if (value != null) {
                    details.put(key, value.trim());
                }
            }
            repositoryDetails.put(repositoryId, Collections.unmodifiableMap(details));
            // An id listed twice adds its URN twice, while its detail map is simply put again.
            repositoryUrns.add(UrnUtils.getUrnFromRepository(repositoryId));
        }
        final String instanceId = settings.getProperty(INSTANCE_ID, "dwa").trim();
        instanceIdentifier = new InstanceIdentifier() {
            public String getInstanceId() {
                return instanceId;
            }
        };
        LogSystem.info(ConfigurationImpl.class, "Configuration read from {0}: repositories {1}", file, repositoryUrns);
    }

    public boolean getBooleanProperty(ConfigurationDefinition.BooleanProperty property) {
        return property.getDescriptor().getPropertyValue();
    }

    public int getIntegerProperty(ConfigurationDefinition.IntegerProperty property) {
        return property.getDescriptor().getPropertyValue();
    }

    public String getStringProperty(ConfigurationDefinition.StringProperty property) {
        return property.getDescriptor().getPropertyValue();
    }

    public List<Urn> visibleRepositoryUrns() {
        // Returns a new copy on each call, so callers may change or keep it without seeing later
        // reorderings.
        return new ArrayList<Urn>(repositoryUrns);
    }

    public Map<String, String> getRepositoryUrnDetails(Urn repositoryUrn) {
        Map<String, String> details = repositoryDetails.get(repositoryUrn.getRepositoryId());
        return details == null ? Collections.<String, String>emptyMap() : details;
    }

    public RepositoryType getRepositoryType(String repositoryId) {
        Map<String, String> details = repositoryDetails.get(repositoryId);
        String type = details == null ? null : details.get(REPOSITORY_TYPE);
        // The type text must match a RepositoryType constant exactly, so "xt" throws
        // IllegalArgumentException while "XT" gives XT.
        return type == null ? null : RepositoryType.valueOf(type);
    }

    public InstanceIdentifier getInstanceIdentifier() {
        return instanceIdentifier;
    }

    /**
     * Makes the repository the primary one, listed first.
     *
     * @throws ApplicationRegistrationException REPOSITORY_NOT_FOUND if the repository is not configured
     */
    public synchronized void setSelectedRepository(String repositoryId) {
        if (!repositoryDetails.containsKey(repositoryId)) {
            throw new ApplicationRegistrationException(ApplicationRegistrationException.Reason.REPOSITORY_NOT_FOUND,
                repositoryId);
        }
        Urn urn = UrnUtils.getUrnFromRepository(repositoryId);
        // Removes the URN and then inserts it at index 0, so with [a, b, c] selecting c gives [c,
        // a, b]; the method lock keeps two selections from interleaving these steps.
        repositoryUrns.remove(urn);
        repositoryUrns.add(0, urn);
    }

    public void setApplicationEventPublisher(ApplicationEventPublisher publisher) {
        this.publisher = publisher;
    }

    public void onApplicationEvent(ApplicationEvent event) {
        // Other events are ignored, including the InitialConfigurationEvent this class publishes,
        // and so are refreshes that arrive before Spring sets a publisher.
        if (event instanceof ContextRefreshedEvent && publisher != null) {
            synchronized (this) {
                if (initialEventPublished) {
                    return;
                }
                initialEventPublished = true;
            }
            // Published after the lock is released, so the flag alone decides which call
            // publishes, and listeners run without holding this object's lock.
            publisher.publishEvent(new InitialConfigurationEvent(this));
        }
    }
}
