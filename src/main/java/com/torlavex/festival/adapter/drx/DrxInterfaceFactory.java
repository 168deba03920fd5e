/*
 * Builds the DRX server interface and decides which repository addresses it handles. canConnectTo
 * accepts only URLs starting with "xt-". The two makeServerInterface overloads pass either
 * credentials or an existing ServerContext with the URL straight to a new DrxServerInterface. The
 * class declares no fields, so each call depends only on its arguments.
 */
package com.torlavex.festival.adapter.drx;

import com.torlavex.festival.addressing.ServerAddressing;
import com.torlavex.festival.dataaccess.manager.IdentifiableObjectManager;
import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.datamodel.attachments.ServerAttachments;
import com.torlavex.festival.datamodel.discussions.ServerDiscussions;
import com.torlavex.festival.datamodel.impl.base.ServerContext;
import com.torlavex.festival.datamodel.impl.base.ServerInterfaceFactory;
import com.torlavex.festival.datamodel.security.SecurityProvider;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generic.ServerGenericOperations;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class DrxInterfaceFactory extends ServerInterfaceFactory {

	@SuppressWarnings("boxing")
	@Override
	public ServerInterface makeServerInterface(final String repositoryUrl,
			final String user, final String password) {
		// A new DrxServerInterface is built on every call, and the factory keeps no reference to
		// it.
		return new DrxServerInterface(repositoryUrl, user, password);
	}

	@SuppressWarnings("boxing")
	@Override
	public ServerInterface makeServerInterface(final ServerContext context,
			final String repositoryUrl) {
		// The caller's ServerContext is passed along with the URL, without any credentials.
		return new DrxServerInterface(context, repositoryUrl);
	}

	@Override
	public boolean canConnectTo(final String repositoryUrl) {
		// A null URL returns false rather than throwing, so any candidate string can be probed.
		if (repositoryUrl == null) {
			return false;
		}
		// The prefix test is case-sensitive: "xt-repo" yields true, while "XT-repo" and "repo"
		// both fall through to false.
		if (repositoryUrl.startsWith("xt-")) {
			return true;
		}
		return false;
	}

	@Override
	public ServerAttachments makeAttachmentsInterface(
			final String repositoryUrl) {
		throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED,
				"makeAttachmentsInterface");
	}

	@Override
	public ServerAddressing makeAddressingInterface(
			final Urn repositoryIdentity) {
		throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED,
				"makeAddressingInterface");
	}

	@Override
	public ServerDiscussions.DiscussionsOperationManager makeDiscussionsOperationManager(
			final String repositoryUrl,
			final IdentifiableObjectManager serverData) {
		throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
	}

	@Override
	public SecurityProvider makeSecurityProviderInterface(final String url) {
		throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED,
				"makeSecurityProviderInterface");
	}

	@Override
	public ServerGenericOperations makeGenericOperationsInterface(
			final String url) {
		throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED,
				"makeScriptingInterface");
	}
}
