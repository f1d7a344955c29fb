// Stand-in for the host server's class: the queue constants, none of which the module reads.
package com.me.devicemanagement.framework.server.queue;

public interface DCQueueConstants {
}
