/*
 * Keeps a process-wide count of handlers per document key, which admin commands and
 * JustSayFalseExpression change and HasHandlerExpression reads to tag messages. Every access goes
 * through static methods that guard the one map with a read-write lock, so lookups can run
 * together while changes run alone.
 */
package com.torlavex.festival.camel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class RoutingTable {

    private static Log log = LogFactory.getLog(RoutingTable.class);
    
    // Routing Table contains document guid handler counts
    // { String[doc guid] = Integer[num readers/writers] }
    private static Map<String,Integer> table = new HashMap<String,Integer>();
    private static ReadWriteLock mutex = new ReentrantReadWriteLock();
    
    public static Integer getHandlerCount(String key) {
        Integer result = null;
        try {
            mutex.readLock().lock();
            if (null == key) return null;
            result = table.get(key);
        }
        finally {
            mutex.readLock().unlock();
        }
        return result;
    }
    
    public static void addHandler(String key) {
        try {
            mutex.writeLock().lock();
            // The write lock is already held, and ReentrantReadWriteLock lets its holder also take
            // the read lock, so this nested call does not block.
            Integer count = getHandlerCount(key);
            if (count != null) {
                table.put(key, count + 1);
            } else {
                table.put(key, new Integer(1));
            }
        }
        finally {
            mutex.writeLock().unlock();
        }
    }
    
    public static void dropRoute(String key) {
        try {
            mutex.writeLock().lock();
            Integer count = getHandlerCount(key);            
            if (null != count) {
                // Counts stay at 1 or more. For example, two addHandler calls give 2, one
                // dropRoute gives 1, and the next removes the entry, so getHandlerCount then
                // returns null.
                if (count.compareTo(1) > 0) {
                    table.put(key, count - 1);
                } else {
                    table.remove(key);
                }
            }
        }
        finally {
            mutex.writeLock().unlock();
        }
    }
    
    public static void flushRoute(String key) {
        try {
            mutex.writeLock().lock();
            // Removes the document whatever its count, unlike dropRoute.
            table.remove(key);
        } finally {
            mutex.writeLock().unlock();
        }
    }
    
    public static void flushTable() {
        try {
            mutex.writeLock().lock();
            // Readers touch table only while holding the read lock, so none can see the old map
            // during the swap.
            table = new HashMap<String,Integer>();
        } finally {
            mutex.writeLock().unlock();
        }
    }
    
    public static void logTable() {
        // Takes the lock only when debug logging is on. Iteration holds the read lock, so writers
        // wait until the listing ends.
        if (log.isDebugEnabled()) {
            log.debug("======Routing Table Contents======");
            try {
                mutex.readLock().lock();
                Iterator<Map.Entry<String,Integer>> iter = table.entrySet().iterator();
                Map.Entry<String,Integer> entry = null;
                while (iter.hasNext()) {
                    entry = iter.next();
                    log.debug("Doc: " + entry.getKey() + " has " + entry.getValue() + " handlers");
                }
            }
            finally {
                mutex.readLock().unlock();
            }
            log.debug("==================================");
        }
    }
}
