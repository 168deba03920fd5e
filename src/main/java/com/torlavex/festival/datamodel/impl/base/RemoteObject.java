package com.torlavex.festival.datamodel.impl.base;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Identifiable;

/**
 * The internal view of a data model object that has a copy on a server: how the local copy stands against the
 * server's, changed by the events the data model and the adapters report.
 */
public interface RemoteObject extends Identifiable
{
	/**
	 * IN_SYNC: the copy is the server's; NOT_IN_SYNC: it must be read again before use; MODIFIED: it holds changes
	 * not yet written; UNRESOLVED: it has not been read yet; HARD_DELETED: it is gone from the server.
	 */
	public static enum State
	{
		IN_SYNC,
		NOT_IN_SYNC,
		MODIFIED,
		UNRESOLVED,
		HARD_DELETED
	}

	/**
	 * In RemoteObjectImp a MODIFIED or HARD_DELETED copy ignores updates from the server, and
	 * HARD_DELETED is never left.
	 */
	public static enum Event
	{
		UPDATED_FROM_SERVER,
		MODIFIED_LOCALLY,
		ALL_MODIFICATIONS_WRITTEN,
		FOUND_NEWER_ON_SERVER,
		NOT_FOUND_ON_SERVER,
		HARD_DELETE_WRITTEN
	}

	public State getState();

	public void notifyEvent(Event event);

	/**
	 * Tells the object that the server changed it at the given sequence; a copy that is in sync must then be read
	 * again.
	 */
	public void invalidate(long sequence);

	/**
	 * True if the copy must be read from the server before it is used.
	 */
	public boolean needsUpdate();

	/**
	 * False while the copy holds unwritten changes or is gone from the server: the server's data must not replace it.
	 */
	public boolean canTakeUpdate();

	/**
	 * True while the object exists only locally, with a temporary guid.
	 */
	public boolean isNew();

	public Guid getGuid();

	/**
	 * In RemoteObjectImp this only replaces the guid and leaves the state alone, unlike
	 * notifyServerGuid.
	 */
	public void setGuid(Guid guid);

	/**
	 * Takes a guid the server reports for this object if it is a later version of it.
	 */
	public void notifyServerGuid(Guid guid);

	/**
	 * Clears what was read from the server, before the server's data is applied again.
	 */
	public void resetLocalData();
}
