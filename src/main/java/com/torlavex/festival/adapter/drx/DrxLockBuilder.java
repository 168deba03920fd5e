/*
 * Reads the lock section of a server reply and pushes what it finds into the object manager. Both
 * public methods hand the reply to updateLocks, which walks its children and sends acquired,
 * released and failed groups to their own handlers. Each lock element in those groups is read by
 * processLock or processFailedLock, and processExistingLock fills a LockInfo from an existing-lock
 * child. Every lock, parent and container guid seen is reported through notifyServerGuid, and
 * acquisitions and releases are reported as they are read. Failures are gathered and turned into
 * an exception only after the whole section has been walked.
 */
package com.torlavex.festival.adapter.drx;

import com.torlavex.festival.datamodel.api.FailedLock;
import com.torlavex.festival.datamodel.api.LockInfo;
import com.torlavex.festival.datamodel.api.exception.ObjectLockFailedException;
import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Has only static methods and no fields, so it keeps no state between calls; the iterator and
 * object manager passed in carry all state.
 */
@ThreadSafe
@Immutable
public abstract class DrxLockBuilder implements DrxConstants {

	//
	// Lock processing
	//

	private static FailedLock processFailedLock(XmlResultIterator iterator, ObjectManager objectManager, TypeSystemAccesser typeSystemManager) {
		// Builds a FailedLock from a lock element; the first FailedLock argument is always null
		// here.
		iterator.assertElement(Element.LOCK);
		Guid thisGuid = DrxXmlUtils.getAttributeGuid(iterator);
		objectManager.notifyServerGuid(thisGuid);
		XmlResultIterator lockChildren = iterator.getChildIterator();
		// Only the first child is looked at; if it is not an existing lock, the result keeps just
		// the lock element's own guid, with null owner and date.
		if(Element.getElement(lockChildren.getElementName()) != Element.EXISTING_LOCK) {
			LogSystem.warn(DrxLockBuilder.class, "Expected an Existing lock section in a failed lock");
			return new FailedLock(null, thisGuid, null, null);
		}
		LockInfo lock = new LockInfo();
		processExistingLock(lockChildren, lock);
		// The guid passed on comes from the existing-lock element and replaces the guid of the
		// outer lock element read above.
		return new FailedLock(null, lock.getGuid(), lock.getOwner(), lock.getDate());
	}

	/**
	 * Reads one lock element into a new LockInfo. Object children are handed to
	 * DrxHierarchyObjectBuilder.updateObject, and containers only have their guid reported. This
	 * method never calls getNext on the iterator it is given, so the calling loops step past the
	 * lock element themselves.
	 */
	private static LockInfo processLock(XmlResultIterator iterator, ObjectManager objectManager, TypeSystemAccesser typeSystemManager) {
		iterator.assertElement(Element.LOCK);
		LockInfo lock = new LockInfo();
		Guid thisGuid = DrxXmlUtils.getAttributeGuid(iterator);
		lock.setGuid(thisGuid);
		objectManager.notifyServerGuid(thisGuid);
		// The parent id is only reported to the object manager; it is not stored in the LockInfo.
		if(iterator.hasAttribute(Attribute.PARENT_ID)) {
			Guid parentGuid = DrxXmlUtils.getAttributeGuid(iterator, Attribute.PARENT_ID);
			objectManager.notifyServerGuid(parentGuid);
		}
		if(iterator.hasAttribute(Attribute.TYPE)) {
			lock.setType(DrxXmlUtils.getAttributeLockType(iterator, Attribute.TYPE.getXmlTag()));
		}
		XmlResultIterator lockChildren = iterator.getChildIterator();
		while(lockChildren.hasElement()) {
			Element theElement = Element.getElement(lockChildren.getElementName());
			if(theElement.isObjectTag()) {
				DrxHierarchyObjectBuilder.updateObject(lockChildren, objectManager, typeSystemManager);
			} else {
				switch(theElement) {
				case CONTAINER:
					objectManager.notifyServerGuid(DrxXmlUtils.getAttributeGuid(lockChildren));
					break;
				case EXISTING_LOCK: 
					// An existing-lock child sets the guid again, so when both are present the
					// guid later passed to notifyLockAcquired or notifyLockReleased is the
					// existing lock's, not the outer element's.
					processExistingLock(lockChildren, lock);
					objectManager.notifyServerGuid(lock.getGuid());
					break;
				default:
					LogSystem.warn(DrxLockBuilder.class, "unhandled element: {0} in processLock", lockChildren.getElementName());
					break;
				}
			}
			// getNext runs once per child whichever branch ran, including the warning branch, so
			// unknown elements are stepped over.
			lockChildren.getNext();
		}
		return lock;
	}

	/**
	 * Copies the existing-lock element's attributes into the given LockInfo. The guid is always
	 * read; type, date, owner, reason and expiry are set only when present, so absent ones leave
	 * earlier values in place.
	 */
	private static void processExistingLock(XmlResultIterator iterator, LockInfo lock) {
		iterator.assertElement(Element.EXISTING_LOCK);
		lock.setGuid(DrxXmlUtils.getAttributeGuid(iterator));		
		if(iterator.hasAttribute(Attribute.TYPE)) {
			lock.setType(DrxXmlUtils.getAttributeLockType(iterator, Attribute.TYPE.getXmlTag()));
		}
		if(iterator.hasAttribute(Attribute.DATE)) {
			lock.setDate(iterator.getAttribute(Attribute.DATE));
		}
		if(iterator.hasAttribute(Attribute.OWNER)) {
			lock.setOwner(iterator.getAttribute(Attribute.OWNER));
		}
		if(iterator.hasAttribute(Attribute.REASON)) {
			lock.setReason(iterator.getAttribute(Attribute.REASON));
		}
		if(iterator.hasAttribute(Attribute.EXPIRY_MINS)) {
			lock.setExpiryMins(iterator.getAttribute(Attribute.EXPIRY_MINS));
		}
	}

	/**
	 * Each LOCK child is read by processLock and then reported as acquired with its guid and type,
	 * with null as the third argument. Other children only log a warning.
	 */
	private static void processAquiredLocks(XmlResultIterator iterator, ObjectManager objectManager, TypeSystemAccesser typeSystemManager) {
		iterator.assertElement(Element.ACQUIRED);
		XmlResultIterator aquiredLocks = iterator.getChildIterator();
		while(aquiredLocks.hasElement()) {
			switch(Element.getElement(aquiredLocks.getElementName())) {
			case LOCK:
				LockInfo li = processLock(aquiredLocks, objectManager, typeSystemManager);
				objectManager.notifyLockAcquired(li.getGuid(), li.getType(), null);
				break;
			default:
				LogSystem.warn(DrxLockBuilder.class, "Unexpeted element in lock section {0}", aquiredLocks.getElementName());
				break;
			}
			aquiredLocks.getNext();
		}
	}

	/**
	 * Same walk as the acquired section, but each lock is reported to notifyLockReleased by guid
	 * alone.
	 */
	private static void processReleasedLocks(XmlResultIterator iterator, ObjectManager objectManager, TypeSystemAccesser typeSystemManager) {
		iterator.assertElement(Element.RELEASED);
		XmlResultIterator releasedLocks = iterator.getChildIterator();
		while(releasedLocks.hasElement()) {
			switch(Element.getElement(releasedLocks.getElementName())) {
			case LOCK:
				LockInfo li = processLock(releasedLocks, objectManager, typeSystemManager);
				objectManager.notifyLockReleased(li.getGuid());
				break;
			default:
				LogSystem.warn(DrxLockBuilder.class, "Unexpeted element in lock section {0}", releasedLocks.getElementName());
				break;
			}
			releasedLocks.getNext();
		}
	}

	/**
	 * Each LOCK child overwrites fl, so with several failed locks only the last one read is
	 * returned. The result is null when the section has no LOCK child.
	 */
	private static FailedLock processFailedLocks(XmlResultIterator iterator, ObjectManager objectManager, TypeSystemAccesser typeSystemManager) {
		iterator.assertElement(Element.FAILED);
		FailedLock fl= null;
		XmlResultIterator releasedLocks = iterator.getChildIterator();
		while(releasedLocks.hasElement()) {
			switch(Element.getElement(releasedLocks.getElementName())) {
			case LOCK:
				fl = processFailedLock(releasedLocks, objectManager, typeSystemManager);
				break;
			default:
				LogSystem.warn(DrxLockBuilder.class, "Unexpeted element in lock section {0}", releasedLocks.getElementName());
				break;
			}
			releasedLocks.getNext();
		}
		return fl;
	}

	/**
	 * Dispatches the top-level children in document order; elements other than ACQUIRED, FAILED
	 * and RELEASED are skipped without a warning. The failure list is created lazily, so the
	 * result is null rather than empty when no failed lock was found. For example, an ACQUIRED
	 * section followed by a FAILED section holding one lock reports the acquisition first and then
	 * returns a one-element list.
	 */
	private static Collection<FailedLock> updateLocks(XmlResultIterator dataIterator, ObjectManager objectManager, TypeSystemAccesser typeSystemManager) {
		ArrayList<FailedLock> failureList = null;
		XmlResultIterator iterator = dataIterator.getChildIterator();
		while(iterator.hasElement()) {
			switch(Element.getElement(iterator.getElementName())) {
			case ACQUIRED:
				processAquiredLocks(iterator, objectManager, typeSystemManager);
				break;
			case FAILED:
				FailedLock fl = processFailedLocks(iterator, objectManager, typeSystemManager);
				if(fl != null) {
					if(failureList == null) {
						failureList = new ArrayList<FailedLock>();
					}
					failureList.add(fl);
				}
				break;
			case RELEASED:
				processReleasedLocks(iterator, objectManager, typeSystemManager);
				break;
			default:
				break;
			}
			iterator.getNext();
		}
		return failureList;
	}

	/**
	 * The whole section is processed first, so acquisitions and releases read before a failure are
	 * already reported. Then ObjectLockFailedException is thrown for the first collected failure
	 * only, and the method returns normally when there was none.
	 */
	public static void updateReleaseLocks(XmlResultIterator dataIterator, ObjectManager objectManager, TypeSystemAccesser typeSystemManager) {
		Collection<FailedLock> failedLocks = updateLocks(dataIterator, objectManager, typeSystemManager);
		if(failedLocks != null) {
			Iterator<FailedLock> failedLockIterator = failedLocks.iterator();
			if(failedLockIterator.hasNext()) {
				FailedLock fl = failedLockIterator.next();
				throw new ObjectLockFailedException(fl);
			}
		}
	}

	/**
	 * Same walk as updateReleaseLocks: the first failure, if any, is thrown after every section
	 * has been processed.
	 */
	public static void updateAquireLocks(XmlResultIterator dataIterator, ObjectManager objectManager, TypeSystemAccesser typeSystemManager) {
		Collection<FailedLock> failedLocks = updateLocks(dataIterator, objectManager, typeSystemManager);
		if(failedLocks != null) {
			Iterator<FailedLock> failedLockIterator = failedLocks.iterator();
			if(failedLockIterator.hasNext()) {
				FailedLock fl = failedLockIterator.next();
				throw new ObjectLockFailedException(fl);
			}
		}
	}

}
