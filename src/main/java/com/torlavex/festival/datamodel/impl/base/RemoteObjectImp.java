package com.torlavex.festival.datamodel.impl.base;

import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.generalservices.identity.Guid;

import java.io.Serializable;

/**
 * The state machine of a remote object. An object read from a server starts UNRESOLVED; one created locally (with
 * a temporary guid) starts IN_SYNC, as there is nothing on the server for it to differ from.
 */
public abstract class RemoteObjectImp implements RemoteObject, Serializable
{
	private static final long serialVersionUID = 1L;

	private Guid guid;
	private State state;

	protected RemoteObjectImp(Guid guid)
	{
		this.guid = guid;
		this.state = TempGuid.isTemp(guid) ? State.IN_SYNC : State.UNRESOLVED;
	}

	public Guid getGuid()
	{
		return guid;
	}

	public void setGuid(Guid guid)
	{
		this.guid = guid;
	}

	public State getState()
	{
		return state;
	}

	public boolean isNew()
	{
		return TempGuid.isTemp(guid);
	}

	public boolean needsUpdate()
	{
		// A new object never needs reading, whatever its state: the server has nothing for it.
		return !isNew() && (state == State.NOT_IN_SYNC || state == State.UNRESOLVED);
	}

	public boolean canTakeUpdate()
	{
		return state != State.MODIFIED && state != State.HARD_DELETED;
	}

	/**
	 * A modified copy keeps its changes and a hard deleted one stays deleted whatever the server reports; writing
	 * the changes leaves the copy to be read again.
	 */
	public void notifyEvent(Event event)
	{
		switch (event)
		{
		case UPDATED_FROM_SERVER:
			if (canTakeUpdate())
				changeState(State.IN_SYNC);
			break;
		case MODIFIED_LOCALLY:
			// A hard deleted object cannot be modified; this throws rather than bring it back.
			if (state == State.HARD_DELETED)
				throw new DataModelException(DataModelException.Reason.INVALID_STATE_CHANGE);
			changeState(State.MODIFIED);
			break;
		case ALL_MODIFICATIONS_WRITTEN:
			// After writing, the copy must be read again, so the next use sees what the server
			// stored.
			if (state != State.HARD_DELETED)
				changeState(State.NOT_IN_SYNC);
			break;
		case FOUND_NEWER_ON_SERVER:
			if (canTakeUpdate())
				changeState(State.NOT_IN_SYNC);
			break;
		case NOT_FOUND_ON_SERVER:
		// Both lead to HARD_DELETED from any state, even MODIFIED, and no event leads out of it.
		case HARD_DELETE_WRITTEN:
			changeState(State.HARD_DELETED);
			break;
		}
	}

	private void changeState(State toState)
	{
		if (state != toState)
		{
			// The hook runs while the old state is still set. Nothing runs when the state would
			// not change.
			notifyBeforeStateChangeInternal(toState);
			state = toState;
		}
	}

	/**
	 * Called before the state changes, so that a subclass can act on the change.
	 */
	protected void notifyBeforeStateChangeInternal(State toState)
	{
	}

	/**
	 * The sequence is not compared with the copy's: nothing read from a server says at which sequence a copy was
	 * read, so any change reported after a copy was read makes it stale.
	 */
	public void invalidate(long sequence)
	{
		// New objects and copies not IN_SYNC are left alone: a MODIFIED copy keeps its changes,
		// and UNRESOLVED or NOT_IN_SYNC ones are already to be read.
		if (state == State.IN_SYNC && !isNew())
			notifyEvent(Event.FOUND_NEWER_ON_SERVER);
	}

	/**
	 * A later version of this object on the server makes the copy stale.
	 */
	public void notifyServerGuid(Guid serverGuid)
	{
		// A guid of another object, or one not later, is ignored. A TempGuid never counts as
		// later, so a temporary guid is never taken here.
		if (guid.isEqualId(serverGuid) && serverGuid.isLaterThan(guid))
		{
			// The guid is taken even for a MODIFIED copy; only the state change is then skipped.
			guid = serverGuid;
			notifyEvent(Event.FOUND_NEWER_ON_SERVER);
		}
	}

	public void resetLocalData()
	{
	}
}
