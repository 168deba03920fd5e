package com.torlavex.festival.generalservices.integration;

/**
 * \addtogroup GeneralServices
 *
 * <h1>ApplicationRegistrationManager</h1>
 * The registration of this application with the repositories, the bean "applicationRegistrationManager" that the
 * configuration servlet takes up. The repositories are registered in the configuration (ConfigurationImpl), so it
 * holds nothing of its own.
 */
public class ApplicationRegistrationManager {
}
