/*
 * Runs each callback under the shared or exclusive side of one reentrant read-write lock, and
 * releases the lock even when the callback throws.
 */
package com.torlavex.festival.concurrency;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Runs operations under a read-write lock: many readers at once, or one writer.
 */
public class ReadWriteLockManager {

    public interface ReadLockOperation<T> {
        T doOperation() throws Throwable;
    }

    public interface WriteLockOperation<T> {
        T doOperation() throws Throwable;
    }

    /**
     * A read-lock holder cannot upgrade: asking for the write lock then blocks forever, so a read
     * operation must not call doOperationUnderWriteLock here.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public <T> T doOperationUnderReadLock(ReadLockOperation<T> operation) throws Throwable {
        lock.readLock().lock();
        try {
            return operation.doOperation();
        } finally {
            lock.readLock().unlock();
        }
    }

    public <T> T doOperationUnderWriteLock(WriteLockOperation<T> operation) throws Throwable {
        lock.writeLock().lock();
        try {
            return operation.doOperation();
        } finally {
            lock.writeLock().unlock();
        }
    }
}
