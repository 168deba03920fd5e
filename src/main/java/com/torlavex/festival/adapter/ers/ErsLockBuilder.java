package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.datamodel.api.FailedLock;
import com.torlavex.festival.datamodel.api.LockInfo;
import com.torlavex.festival.datamodel.api.exception.ObjectLockFailedException;
import com.torlavex.festival.datamodel.impl.data.LockId;
import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.XmlException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * A simple state machine extracted from the ER Server that knows how to update a single object
 */
@ThreadSafe
@Immutable
abstract class ErsLockBuilder implements ErsConstants
{
    /**
     * Lock status values are matched against the upper-cased lockStatus attribute, so these names
     * must spell the server's values exactly.
     */
    private enum LockStatus
    {
        GRANTED,
        DENIED,
        RELEASED
    }

    /**
     * Could populate a LockIntention as a byproduct as well.
     * <p/>
     * <drx><result_set>
     * <lock
     * lockStatus="DENIED"
     * lockScope="OBJECT"
     * type="document"
     * name="Export"
     * gAlmanac="444448:TPR:2121ql32sw0UP"
     * lockedBy=" "
     * lockedAt="Sun Apr 29 12:26:58 2007"/>
     * </result_set></drx>
     */
    private static FailedLock processDeniedLock(final XmlResultIterator iterator,
                                                final ObjectManager objectManager,
                                                final TypeSystemAccesser typeSystemManager)
    {
        // Each handler expects the iterator to sit on a lock element; any other element fails here
        // before anything is read.
        iterator.assertElement(ErsConstants.Element.LOCK);
        final Guid attemptedLockGuid = ErsXmlUtils.getMandatoryAttributeGuid(iterator);
        // The server guid is reported to the object manager before any lock state is recorded
        // against it.
        objectManager.notifyServerGuid(attemptedLockGuid);

        final String lockedBy = iterator.getAttribute(ErsConstants.Attribute.LOCKED_BY);
        final String lockedAt = iterator.getAttribute(ErsConstants.Attribute.LOCKED_AT);
        final String lockScopeStr = iterator.getAttribute(ErsConstants.Attribute.LOCK_SCOPE);
        // The scope string goes straight to FailedLock.Scope.fromString, with no null check here.
        final FailedLock.Scope lockScope = FailedLock.Scope.fromString(lockScopeStr);

        return new FailedLock(lockScope, attemptedLockGuid, lockedBy, lockedAt);
    }

    private static void processGrantedLock(final XmlResultIterator iterator,
                                           final ObjectManager objectManager,
                                           final TypeSystemAccesser typeSystemManager)
    {
        iterator.assertElement(ErsConstants.Element.LOCK);
        final Guid attemptedLockGuid = ErsXmlUtils.getMandatoryAttributeGuid(iterator);
        objectManager.notifyServerGuid(attemptedLockGuid);

        // get the lock ID
        final String lockIdStr = iterator.getAttribute(ErsConstants.Attribute.LOCK_ID);
        // The lockId attribute is passed on without a null check, so a granted lock with no lockId
        // depends on how LockId handles null.
        final LockId lockId = new LockId(lockIdStr);

        // Now we want to update what we know about the lock in the data model
        objectManager.notifyLockAcquired(attemptedLockGuid, LockInfo.LockType.NODE, lockId);
    }

    private static void processReleasedLock(final XmlResultIterator iterator,
                                            final ObjectManager objectManager,
                                            final TypeSystemAccesser typeSystemManager)
    {
        iterator.assertElement(ErsConstants.Element.LOCK);
        final Guid attemptedLockGuid = ErsXmlUtils.getMandatoryAttributeGuid(iterator);
        objectManager.notifyServerGuid(attemptedLockGuid);

        // Now we want to update what we know about the lock in the data model
        objectManager.notifyLockReleased(attemptedLockGuid);
    }

    /**
     * Returns the failed lock for a DENIED status and null for GRANTED or RELEASED.
     */
    static FailedLock processLockElement(final XmlResultIterator lockIterator,
                                         final ObjectManager objectManager,
                                         final TypeSystemAccesser typeSystemManager)
    {
        FailedLock failure = null;

        // get the lock status which switches us into the correct processor
        final String lockStatusStr = lockIterator.getAttribute(ErsConstants.Attribute.LOCK_STATUS);
        // A missing lockStatus is an XML format error, reported separately from an unknown value
        // below.
        if (null == lockStatusStr)
        {
            throw new XmlException(XmlException.Reason.XML_ATTRIBUTE_NOT_FOUND,
                    Attribute.LOCK_STATUS.getXmlTag());
        }

        // TODO - update LockInfo DM object with information from the XML - waiting/denied
        final LockStatus lockStatus;

        try
        {
            // Upper-casing makes the match case-insensitive, so "granted" and "GRANTED" both map
            // to GRANTED.
            lockStatus = LockStatus.valueOf(lockStatusStr.toUpperCase());
        }
        catch (IllegalArgumentException iae)
        {
           // The original IllegalArgumentException is not chained; only the attribute name is
           // reported.
           throw new ErsAdapterException(ErsAdapterException.Reason.INVALID_MESSAGE_RECEIVED,
                   "Invalid value for attribute: " +  ErsConstants.Attribute.LOCK_STATUS.getXmlTag());
        }


        switch (lockStatus)
        {
            case GRANTED:
                processGrantedLock(lockIterator, objectManager, typeSystemManager);
                break;

            case DENIED:
                failure = processDeniedLock(lockIterator, objectManager, typeSystemManager);
                break;

            case RELEASED:
                processReleasedLock(lockIterator, objectManager, typeSystemManager);
                break;

            // Reached only if LockStatus gains a constant that has no case here.
            default:
                throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION);
        }
        return failure;
    }

    /**
     * Returns the inheritors list from the response, or GuidList.EMPTY_LIST if none was sent;
     * throws ObjectLockFailedException if any lock was denied.
     */
    public static GuidList updateLock(final XmlResultIterator dataIterator,
                                      final ObjectManager objectManager,
                                      final TypeSystemAccesser typeSystemManager)
    {
        // Only the last DENIED lock is kept, so with several denials the exception reports the
        // last one.
        FailedLock failure = null;
        // this is the set of inheritors that need to be subscribed to
        GuidList inheritors = GuidList.EMPTY_LIST;

        // loop over the <lock> and <obj> elements
        XmlResultIterator iterator = dataIterator.getChildIterator();
        while (iterator.hasElement())
        {
            final ErsConstants.Element element = ErsConstants.Element.getElement(iterator.getElementName());
            switch (element)
            {
                case LOCK:
                    // A granted or released lock gives null, which leaves an earlier denial in place.
                    final FailedLock lockFailure = processLockElement(iterator, objectManager, typeSystemManager);
                    if (null != lockFailure)
                    {
                        failure = lockFailure;
                    }
                    break;
                // There is no break here, so an inheritors element also reaches the isObjectTag
                // check in default.
                case INHERITORS:
                    inheritors = ErsXmlUtils.getGuidList(iterator);
                default:
                    if (element.isObjectTag())
                    {
                        ErsHierarchyObjectBuilder.updateObject(iterator, objectManager, typeSystemManager);
                    }
                    break;
            }
            // Every element is stepped past, including unknown ones, so the loop always moves
            // forward.
            iterator.getNext();
        }

        // if we have a failed lock then we need to throw an exception
        if (null != failure)
        {
            // The throw comes only after the loop, so granted locks and object updates in the same
            // response are already applied.
            throw new ObjectLockFailedException(failure);
        }
        return inheritors;
    }
}
