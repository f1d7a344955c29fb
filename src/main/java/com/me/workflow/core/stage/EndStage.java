/*
 * Defines the END stage as a terminal no-op: it stores no input parameters and no child links, so
 * both insert methods return the workflow DataObject unchanged. Its getters return an empty
 * parameter list, empty metadata JSON and an empty child list. Each call creates a new empty
 * collection, so callers may add to it.
 */
package com.me.workflow.core.stage;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.workflow.core.factory.WorkflowStageAPI;
import com.me.workflow.core.models.InputParameter;
import com.me.workflow.core.models.Stage;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EndStage implements WorkflowStageAPI {
    @Override
    public DataObject insertInputParams(Stage stageMeta, DataObject workflowDO, Map<Long, Row> stageRowMap) throws Exception {
        return workflowDO;
    }

    @Override
    public List<InputParameter> getInputParams(DataObject workflowDO, Long stageID) throws Exception {
        return new ArrayList<InputParameter>();
    }

    @Override
    public JSONObject getInputJSONForMeta(DataObject workflowDO, Long stageID) throws Exception {
        return new JSONObject();
    }

    /**
     * No child links are written here, unlike StartStage and SwitchStage.
     */
    @Override
    public DataObject insertChildStages(Stage stage, Map<Long, Row> stageRowMap, DataObject workflowDO) throws Exception {
        return workflowDO;
    }

    @Override
    public LinkedList getChildStages(DataObject workflowDO, Long stageID) throws Exception {
        return new LinkedList();
    }
}
