/*
 * Plugs the ER Server adapter into the generic factory. canConnectTo decides whether a repository
 * id belongs to this adapter. Each make method builds a fresh adapter object: the server
 * interface, attachments, addressing, discussions, security provider or generic operations.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.addressing.ServerAddressing;
import com.torlavex.festival.dataaccess.manager.IdentifiableObjectManager;
import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.datamodel.attachments.ServerAttachments;
import com.torlavex.festival.datamodel.discussions.ServerDiscussions;
import com.torlavex.festival.datamodel.impl.base.ServerContext;
import com.torlavex.festival.datamodel.impl.base.ServerInterfaceFactory;
import com.torlavex.festival.datamodel.security.SecurityProvider;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generic.ServerGenericOperations;

import net.jcip.annotations.ThreadSafe;

/**
 * Makes the interfaces to ER Server repositories: those whose id starts "ers-" and those configured with type
 * DOORS_ERS. Each call builds a new interface.
 */
@ThreadSafe
public class ErsInterfaceFactory extends ServerInterfaceFactory {

	@Override
	public boolean canConnectTo(final String repositoryId) {
		// A null id is refused before the prefix test or the configuration lookup.
		if (repositoryId == null) {
			return false;
		}
		// The prefix test comes first, so an "ers-" id matches without consulting configuration.
		// For example, "ers-main" gives true, while any other id is true only if it is configured
		// as DOORS_ERS.
		return repositoryId.startsWith("ers-")
				|| ConfigurationImpl.getInstance().getRepositoryType(repositoryId) == Configuration.RepositoryType.DOORS_ERS;
	}

	@Override
	public ServerInterface makeServerInterface(final String repositoryId, final String user, final String password) {
		// Builds a connection from credentials; the overload below resumes one from a saved
		// ServerContext instead.
		return new ErsServerInterface(repositoryId, user, password);
	}

	@Override
	public ServerInterface makeServerInterface(final ServerContext context, final String repositoryId) {
		return new ErsServerInterface(context, repositoryId);
	}

	@Override
	public ServerAttachments makeAttachmentsInterface(final String repositoryId) {
		return new ErsAttachments(repositoryId);
	}

	@Override
	public ServerAddressing makeAddressingInterface(final Urn repositoryUrn) {
		return new ErsAddressing(repositoryUrn);
	}

	@Override
	public ServerDiscussions.DiscussionsOperationManager makeDiscussionsOperationManager(final String repositoryId,
			final IdentifiableObjectManager serverData) {
		// Each discussions manager gets its own new communications implementation.
		return new ErsDiscussionsOperationManager(repositoryId, new ErsDiscussionsServerCommunicationsImpl());
	}

	@Override
	public SecurityProvider makeSecurityProviderInterface(final String repositoryId) {
		return new ErsSecurityProvider(repositoryId);
	}

	@Override
	public ServerGenericOperations makeGenericOperationsInterface(final String repositoryId) {
		return new ErsGenericOperations(repositoryId);
	}
}
