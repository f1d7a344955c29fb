// Stand-in for the host server's class: work run while holding a fair lock.
package com.me.devicemanagement.framework.server.orglock;

public interface FairLockImpAPI {
    Object execute(Object lockKey) throws Exception;
}
