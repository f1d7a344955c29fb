// Stand-in for the host server's class: told of the progress of a group event.
package com.adventnet.sym.server.devicemanagement.framework.groupevent;

import java.util.List;

public interface GroupEventListener {
    void onGroupEventCompleted(GroupEventProperties groupEventProperties);

    void onGroupEventTimeOut(GroupEventProperties groupEventProperties);

    void onActionCompleted(GroupEventProperties groupEventProperties);

    void onActionCleaned(List<GroupEventProperties> list);
}
