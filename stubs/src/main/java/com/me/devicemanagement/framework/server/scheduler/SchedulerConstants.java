// Stand-in for the host server's class: the scheduler's constants, none of which the module reads.
package com.me.devicemanagement.framework.server.scheduler;

public class SchedulerConstants {
}
