package com.torlavex.festival.datamodel.security;

import com.torlavex.festival.generalservices.authentication.CredentialVerifier;
import com.torlavex.festival.generalservices.identity.Urn;

/**
 * A repository server's checks of who may log in to it.
 */
public interface SecurityProvider extends CredentialVerifier
{
	/**
	 * Whether the repository asks its users for a password.
	 */
	public boolean getPasswordRequired(Urn repositoryId);

	public void close();
}
