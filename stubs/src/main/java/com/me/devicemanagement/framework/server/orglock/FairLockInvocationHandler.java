// Stand-in for the host server's class: runs work holding a fair lock on a key.
package com.me.devicemanagement.framework.server.orglock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class FairLockInvocationHandler {
    private static final Map<Object, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    public static Object execute(Object lockKey, FairLockImpAPI api) throws Exception {
        ReentrantLock lock = LOCKS.computeIfAbsent(lockKey, key -> new ReentrantLock(true));
        lock.lock();
        try {
            return api.execute(lockKey);
        } finally {
            lock.unlock();
        }
    }
}
