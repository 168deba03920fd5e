/*
 * Writes a settings file into a temporary home folder and reads it through ConfigurationImpl. One
 * test checks explicit values, defaults for unset keys, the instance id and the repository list
 * with each repository's details. The other checks the error when the file is absent.
 */
package com.torlavex.festival.generalservices.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test gets a fresh temporary home from the rule.
 */
public class ConfigurationImplTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private ConfigurationImpl read(String settings) throws Exception {
        File config = home.newFolder("config");
        // ConfigurationImpl is given the home path and reads config/festival.properties beneath
        // it; calling read twice in one test would fail, since the config folder already exists.
        Files.writeString(new File(config, "festival.properties").toPath(), settings);
        return new ConfigurationImpl(home.getRoot().getPath());
    }

    @Test
    public void settingsOverrideDefaultsAndListRepositories() throws Exception {
        ConfigurationImpl configuration = read("HTTP_JSON_TIMEOUT=45\nFORCE_HTTPS_FOR_AUTH=true\ninstance.id=web1\n"
            + "repositories=ers-one, xt-two\n"
            + "repository.ers-one.name=One\nrepository.ers-one.url=tcp://127.0.0.1:61616\nrepository.ers-one.type=DOORS_ERS\n"
            + "repository.xt-two.type=XT\n");
        assertEquals(45, configuration.getIntegerProperty(ConfigurationDefinition.IntegerProperty.HTTP_JSON_TIMEOUT));
        // Keys absent from the file fall back to defaults: 3600 here, false on the next line and
        // the date format after it.
        assertEquals(3600, configuration.getIntegerProperty(ConfigurationDefinition.IntegerProperty.ATTACHMENT_CACHE_EXPIRY_SECS));
        assertTrue(configuration.getBooleanProperty(ConfigurationDefinition.BooleanProperty.FORCE_HTTPS_FOR_AUTH));
        assertFalse(configuration.getBooleanProperty(ConfigurationDefinition.BooleanProperty.DISPLAY_REDIRECTOR_URLS));
        assertEquals("yyyy-MM-dd", configuration.getStringProperty(ConfigurationDefinition.StringProperty.SERVER_DATE_FORMAT));
        assertEquals("web1", configuration.getInstanceIdentifier().getInstanceId());
        // The comma-separated list keeps its order, loses its spaces and gains the urn:torlavex:
        // prefix.
        assertEquals("[urn:torlavex:ers-one, urn:torlavex:xt-two]", configuration.visibleRepositoryUrns().toString());
        assertEquals("One", configuration.getRepositoryUrnDetails(new TorlavexUrn("urn:torlavex:ers-one")).get("name"));
        assertEquals(Configuration.RepositoryType.DOORS_ERS, configuration.getRepositoryType("ers-one"));
        // An unlisted repository gives null rather than an exception.
        assertNull(configuration.getRepositoryType("unknown"));
    }

    @Test
    public void missingSettingsFileIsReported() {
        try {
            // No config folder is created, so the settings file cannot be found.
            new ConfigurationImpl(home.getRoot().getPath());
            fail();
        } catch (InternalException e) {
            assertEquals(InternalException.Reason.PROPERTY_FILE_NOT_FOUND, e.getReason());
        }
    }
}
