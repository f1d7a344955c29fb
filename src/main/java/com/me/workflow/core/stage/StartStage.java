/*
 * Defines the START stage, which takes no input parameters. Inserting parameters returns the
 * DataObject unchanged and the parameter and metadata getters return empty results. Child stages
 * are still written and read through the shared WorkflowDBUtil and WorkflowCommonUtil helpers.
 * This keeps the links from the entry stage to the stages that follow it, and the queue processor
 * resolves a reported stage "0" to this stage's ID.
 */
package com.me.workflow.core.stage;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.workflow.core.dao.WorkflowDBUtil;
import com.me.workflow.core.factory.WorkflowStageAPI;
import com.me.workflow.core.models.InputParameter;
import com.me.workflow.core.models.Stage;
import com.me.workflow.core.util.WorkflowCommonUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StartStage implements WorkflowStageAPI {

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
     * Unlike EndStage, child links are stored, since the following stages attach here.
     */
    @Override
    public DataObject insertChildStages(Stage stage, Map<Long, Row> stageRowMap, DataObject workflowDO) throws Exception {
        return WorkflowDBUtil.insertChildStages(stage, stageRowMap, workflowDO);
    }

    @Override
    public LinkedList getChildStages(DataObject workflowDO, Long stageID) throws Exception {
        return WorkflowCommonUtil.getChildStages(workflowDO, stageID);
    }
}
