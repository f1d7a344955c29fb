// Stand-in for the host server's class: the sensor and remote-action modules' record of the workflows using an action.
package com.me.eafw.factory.sensors;

import java.util.List;

public interface SensorsAPI {
    void addOrUpdateModuleMapping(Long workflowID, List<Long> actionIDs, int moduleType) throws Exception;

    void removeModuleMapping(Long workflowID) throws Exception;
}
