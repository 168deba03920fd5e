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

	/**
	 * The login calls this once its checks are done, whether they passed or failed.
	 */
	public void close();

	/**
	 * Changes the user's password; the result is given as for verify.
	 */
	public CredentialVerifier.Result changePassword(Urn repositoryId,
			com.torlavex.festival.generalservices.authentication.Credentials existingCredentials, String newPassword);
}
