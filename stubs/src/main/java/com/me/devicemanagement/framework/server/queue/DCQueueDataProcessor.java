// Stand-in for the host server's class: processes the items of one data queue.
package com.me.devicemanagement.framework.server.queue;

public abstract class DCQueueDataProcessor {
    /** Whether the item is processed; by default every item is. */
    public boolean preProcessQueueData(DCQueueData qData) {
        return true;
    }

    public abstract void processData(DCQueueData qData);
}
