// Stand-in for the host server's class: one group event: its members, who reported, its timeout.
package com.adventnet.sym.server.devicemanagement.framework.groupevent;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;

public class GroupEventProperties {
    private Long groupEventId;
    private Properties customProperties = new Properties();
    private long timeOut;
    String action;
    final List<Object> membersList = new ArrayList<>();
    final List<Object> completedMembers = new ArrayList<>();
    ScheduledFuture<?> timer;

    public void setCustomProperties(Properties customProperties) {
        this.customProperties = customProperties;
    }

    public Properties getProperties() {
        return customProperties;
    }

    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }

    long getTimeOut() {
        return timeOut;
    }

    Long getGroupEventId() {
        return groupEventId;
    }

    void setGroupEventId(Long groupEventId) {
        this.groupEventId = groupEventId;
    }

    public List<Object> getMembersList() {
        return membersList;
    }

    public List<Object> getCompletedMembers() {
        return completedMembers;
    }
}
