package com.torlavex.festival.datamodel.impl.base;

import com.torlavex.festival.addressing.ServerAddressing;
import com.torlavex.festival.dataaccess.manager.IdentifiableObjectManager;
import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.attachments.ServerAttachments;
import com.torlavex.festival.datamodel.discussions.ServerDiscussions;
import com.torlavex.festival.datamodel.security.SecurityProvider;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.util.FactoryHelper;
import com.torlavex.festival.generic.ServerGenericOperations;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes the interfaces through which the data model reaches a kind of repository server. Each adapter has a
 * subclass; the ones in use are listed, in order of precedence, in the SERVER_INTERFACE_FACTORIES property, and a
 * repository is served by the first that can connect to its id.
 */
public abstract class ServerInterfaceFactory
{
	/**
	 * One instance per class name for the whole process, made on first use and reused by every
	 * later look-up for any repository.
	 */
	private static final Map<String, ServerInterfaceFactory> factories = new ConcurrentHashMap<String, ServerInterfaceFactory>();

	public static ServerInterfaceFactory getFactory(String repositoryId)
	{
		// The property is read on every call, so a change to it applies to the next look-up.
		String factoryNames = ConfigurationImpl.getInstance().getStringProperty(
				ConfigurationDefinition.StringProperty.SERVER_INTERFACE_FACTORIES);
		for (String factoryName : factoryNames.split(","))
		{
			factoryName = factoryName.trim();
			// Empty entries, as from "a,,b" or a trailing comma, are skipped.
			if (factoryName.length() == 0)
				continue;
			ServerInterfaceFactory factory = factories.get(factoryName);
			// The get and the put are separate steps: two threads may each create an instance, and
			// the later put replaces the earlier.
			if (factory == null)
			{
				// Each listed factory up to the one that connects is created and kept, even those
				// that cannot serve this repository.
				factory = (ServerInterfaceFactory)FactoryHelper.createInstance(factoryName);
				factories.put(factoryName, factory);
			}
			// The first factory that accepts wins, so the order in the property is the precedence.
			if (factory.canConnectTo(repositoryId))
				return factory;
		}
		// Reached when no listed factory accepts the id, or the property lists none.
		throw new DataModelException(DataModelException.Reason.NO_ADAPTER, repositoryId);
	}

	public abstract boolean canConnectTo(String repositoryId);

	public abstract ServerInterface makeServerInterface(String repositoryId, String user, String password);

	/**
	 * Resumes a connection from what its suspend kept.
	 */
	public abstract ServerInterface makeServerInterface(ServerContext context, String repositoryId);

	public abstract ServerAttachments makeAttachmentsInterface(String repositoryId);

	public abstract ServerAddressing makeAddressingInterface(Urn repositoryUrn);

	public abstract ServerDiscussions.DiscussionsOperationManager makeDiscussionsOperationManager(String repositoryId,
			IdentifiableObjectManager serverData);

	public abstract SecurityProvider makeSecurityProviderInterface(String repositoryId);

	public abstract ServerGenericOperations makeGenericOperationsInterface(String repositoryId);
}
