// Stand-in for the host server's class: the persistence handle and the clock.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.persistence.Persistence;

public class SyMUtil {
    public static Persistence getPersistence() {
        return Persistence.getInstance();
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static long getCurrentTimeInMillis() {
        return System.currentTimeMillis();
    }
}
