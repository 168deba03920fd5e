package com.torlavex.festival.adapter.drx;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidHelper;

/**
 * Implementation of the GUID helper for Xt GUIDs.
 * 
 * @see GuidHelper
 */
public class XtGuidHelper implements GuidHelper
{
  /**
   * Only the database id comes from the Xt GUID itself; this helper reads nothing else from the
   * GUID.
   */
  public String getDatabaseId( final Guid guid )
  {
    // The cast means every guid passed in must be an XtGuid. Any other Guid type throws
    // ClassCastException, and a null guid throws NullPointerException when getDatabaseId is called
    // on it.
    return ((XtGuid)guid).getDatabaseId();
  }

  public boolean areBothInSameModule( final Guid guid1, final Guid guid2 )
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }

  public boolean isGuidALinkModule( final Guid guid )
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }

  public boolean isGuidADatabaseRoot( final Guid guid )
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }

  public Guid deriveVersionAmendedGuidImpl(final Guid moduleGuid, final long version)
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }

  public int getLinkSourceAbsoluteNumber( Guid linkGuid)
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }


  public Guid getLinkSourceModuleGuid( Guid linkGuid)
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }


  public int getLinkTargetAbsoluteNumber( Guid linkGuid)
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }


  public Guid getLinkTargetModuleGuid( Guid linkGuid)
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }

  public boolean isGuidABaseline(final Guid guid)
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }

  public boolean isGuidADiscussion(final Guid guid)
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }

  public boolean isGuidAModule( final Guid guid )
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }

  public boolean isGuidAContainer(final Guid guid)
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }

  public boolean isGuidAnObject(final Guid guid)
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }

  public boolean isGuidAFolder( final Guid guid )
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }

  public String getViewId( final Guid viewGuid )
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }
}
