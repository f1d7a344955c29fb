/*
 * Implements a stage whose input is a module action. Storing and reading its parameters go through
 * the WorkflowDBUtil helpers for WFModuleActionMapping, and child stages go through the shared
 * helpers. getInputJSONForMeta uses the stage's TYPE to pick a ModuleActionAPI from
 * WorkflowFactoryProvider and asks it for the data of the mapped action.
 */
package com.me.workflow.core.stage;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.eafw.factory.workflow.ModuleActionAPI;
import com.me.workflow.core.dao.WorkflowDBUtil;
import com.me.workflow.core.factory.WorkflowFactoryProvider;
import com.me.workflow.core.factory.WorkflowStageAPI;
import com.me.workflow.core.models.InputParameter;
import com.me.workflow.core.models.Stage;
import com.me.workflow.core.util.WorkflowCommonUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ModuleActionMappingStage implements WorkflowStageAPI {
    @Override
    public DataObject insertInputParams(Stage stageMeta, DataObject workflowDO, Map<Long, Row> stageRowMap) throws Exception {
        return WorkflowDBUtil.insertIntoModuleActionMappingTable(stageMeta, workflowDO,stageRowMap);
    }

    @Override
    public List<InputParameter> getInputParams(DataObject workflowDO, Long stageID) throws Exception {
        return WorkflowDBUtil.getIDFromModuleActionMappingTable(workflowDO, stageID);
    }

    @Override
    public JSONObject getInputJSONForMeta(DataObject workflowDO, Long stageID) throws Exception {
        // The Stage row must already be in workflowDO; its TYPE decides which module action
        // implementation answers.
        Row stageRow = workflowDO.getRow("Stage",new Criteria(new Column("Stage", "STAGE_ID"), stageID, QueryConstants.EQUAL));
        String stageType = stageRow.getString("TYPE");
        ModuleActionAPI moduleActionAPI = WorkflowFactoryProvider.getModuleActionAPI(stageType);
        // The mapping row is matched on Stage.STAGE_ID, so workflowDO must hold
        // WFModuleActionMapping rows together with their Stage rows; the ACTION_ID read from it is
        // the key passed to the module API.
        Row moduleActionMappingRow= workflowDO.getRow("WFModuleActionMapping",new Criteria(new Column("Stage","STAGE_ID"),stageID,QueryConstants.EQUAL));
        Long moduleActionID = moduleActionMappingRow.getLong("ACTION_ID");
        return moduleActionAPI.getModuleActionData(moduleActionID);
    }

    @Override
    public DataObject insertChildStages(Stage stage, Map<Long, Row> stageRowMap, DataObject workflowDO) throws Exception {
        return WorkflowDBUtil.insertChildStages(stage, stageRowMap, workflowDO);
    }

    @Override
    public LinkedList getChildStages(DataObject workflowDO, Long stageID) throws Exception {
        return WorkflowCommonUtil.getChildStages(workflowDO, stageID);
    }
}
