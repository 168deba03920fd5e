package com.torlavex.festival.datalayer;

import com.torlavex.festival.addressing.ServerAddressing;
import com.torlavex.festival.dataaccess.manager.IdentifiableObjectManager;
import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.datamodel.attachments.ServerAttachments;
import com.torlavex.festival.datamodel.discussions.ServerDiscussions;
import com.torlavex.festival.datamodel.impl.base.ServerContext;
import com.torlavex.festival.datamodel.impl.base.ServerInterfaceFactory;
import com.torlavex.festival.datamodel.security.SecurityProvider;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generic.ServerGenericOperations;

/**
 * The tests' adapter, listed in the tests' settings: it connects to the "rec-" repositories with a
 * RecordingServerInterface, and keeps the last one it made for the test to look at.
 */
public class RecordingInterfaceFactory extends ServerInterfaceFactory {

    static RecordingServerInterface lastMade;

    @Override
    public boolean canConnectTo(String repositoryId) {
        return repositoryId.startsWith("rec-");
    }

    @Override
    public ServerInterface makeServerInterface(String repositoryId, String user, String password) {
        lastMade = new RecordingServerInterface(user);
        return lastMade;
    }

    @Override
    public ServerInterface makeServerInterface(ServerContext context, String repositoryId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerAttachments makeAttachmentsInterface(String repositoryId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerAddressing makeAddressingInterface(Urn repositoryUrn) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerDiscussions.DiscussionsOperationManager makeDiscussionsOperationManager(String repositoryId,
        IdentifiableObjectManager serverData) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SecurityProvider makeSecurityProviderInterface(String repositoryId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerGenericOperations makeGenericOperationsInterface(String repositoryId) {
        throw new UnsupportedOperationException();
    }
}
