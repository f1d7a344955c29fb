// Stand-in for the host server's class: keeps the actions a workflow uses in the stand-in table WorkflowModuleMapping.
package com.me.eafw.factory.sensors;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.List;

public class SensorsAPIImpl implements SensorsAPI {
    private static final String TABLE = "WorkflowModuleMapping";

    @Override
    public void addOrUpdateModuleMapping(Long workflowID, List<Long> actionIDs, int moduleType) throws Exception {
        DataObject mappings = SyMUtil.getPersistence().get(TABLE, new Criteria(new Column(TABLE, "WORKFLOW_ID"), workflowID, 0));
        for (Long actionID : actionIDs) {
            if (mappings.getRow(TABLE, new Criteria(new Column(TABLE, "ACTION_ID"), actionID, 0)) == null) {
                Row row = new Row(TABLE);
                row.set("WORKFLOW_ID", workflowID);
                row.set("ACTION_ID", actionID);
                row.set("MODULE_TYPE", moduleType);
                mappings.addRow(row);
            }
        }
        SyMUtil.getPersistence().update(mappings);
    }

    @Override
    public void removeModuleMapping(Long workflowID) throws Exception {
        DataAccess.delete(new Criteria(new Column(TABLE, "WORKFLOW_ID"), workflowID, 0));
    }
}
