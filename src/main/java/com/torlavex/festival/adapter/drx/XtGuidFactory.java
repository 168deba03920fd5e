package com.torlavex.festival.adapter.drx;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.identity.Urn;

/** Factory for creating and manipulating Xt GUIDs. */
public class XtGuidFactory extends GuidFactory
{
  /**
   * Decides whether this factory accepts a string form. This is a prefix test only; the rest of
   * the string is not validated.
   */
  protected boolean canCreate( final String guidAsString )
  {
    // A null string is rejected here rather than throwing, so callers can probe this factory with
    // any input.
    if( guidAsString == null ) {
      return false;
    }
    // Only strings beginning with the exact uppercase prefix "AA" are claimed by this factory. The
    // check is case-sensitive, so "aa..." is rejected, and a string of just "AA" is accepted.
    return guidAsString.startsWith("AA");
  }

  /**
   * Called for strings that canCreate accepts. Any further checks on the string happen in the
   * XtGuid constructor, not here.
   */
  protected Guid makeGuidImpl( final String guidAsString )
  {
    return new XtGuid(guidAsString);
  }

  /**
   * One helper instance is shared by every Xt GUID and every caller. It is built once when the
   * class loads, so it must hold no per-GUID state.
   */
  private static GuidHelper helper;
  static {
    helper = new XtGuidHelper();
  }
  /**
   * The same shared helper is returned whatever guid is passed. The argument is not inspected, not
   * even for null.
   */
  protected GuidHelper getGuidTypeHelperImpl( final Guid guid )
  {
    return helper;
  }

  protected boolean canMake(final Guid guid)
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }

  protected boolean canMake(final Urn urn)
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }

  protected Guid deriveVersionAmendedGuidImpl(final Guid moduleGuid, final long version)
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }

  protected Guid createCommentGuidImpl(final Guid discussionsObjectSetGuid )
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }

  protected Guid createDiscussionGuidImpl(final Guid discussionsObjectSetGuid )
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }

  protected Guid createDiscussionsObjectSetGuidImpl(final Guid objectSetGuid )
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }

  protected Guid deriveCommentSetGuidImpl(final Guid objectSetGuid )
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }

  protected Guid deriveDiscussionIndicatorMapGuidImpl(final Guid guid)
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }

  protected Guid deriveDiscussionsObjectSetGuidImpl(final Guid discussionsObjectSetLocatorGuid)
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }

  protected Guid deriveDiscussionsObjectSetLocatorGuidImpl(final Guid  objectSetGuid)
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }

  protected Guid makeCommentGuidImpl(final Urn folderDrxUrn, final String moduleVersion, final String objectNumber, final String commentNumber)
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }

  protected Guid makeDiscussionGuidImpl(final Urn folderDrxUrn, final String moduleVersion, final String objectNumber, final String discussionNumber)
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }

  protected Guid makeObjectGuidImpl(final Guid moduleGuid, final String moduleVersion, final String objectNumber)
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }

  protected Guid makeObjectGuidImpl(final Guid moduleGuid, final Integer objectAbsoluteNumber ) {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }

  protected Guid makeModuleGuidImpl( final Guid databaseGuid )
  {
    //TODO: Implement this or indicate what Xt needs
    throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED);
  }
}
