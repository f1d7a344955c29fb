// Stand-in for the host server's class: one item of a data queue.
package com.me.devicemanagement.framework.server.queue;

import java.util.Map;

public class DCQueueData {
    public long postTime;
    public Object queueData;
    public Map<String, Object> queueExtnTableData;
    public String operationValue;
    public String contentType;
    public String fileName;
}
