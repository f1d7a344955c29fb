/*
 * Contract for storing and reading a stage's input parameters and child stages inside a workflow
 * DataObject. The insert methods take the stage model and a map of stage rows keyed by ID, and
 * return a DataObject. The read methods take the DataObject and a stage ID. Implementations come
 * from WorkflowFactoryProvider.getWorkflowStageAPI.
 */
package com.me.workflow.core.factory;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.workflow.core.models.InputParameter;
import com.me.workflow.core.models.Stage;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface WorkflowStageAPI {

    public DataObject insertInputParams(Stage stage, DataObject workflowDO, Map<Long, Row> stageRows) throws Exception;

    public List<InputParameter> getInputParams(DataObject workflowDO, Long stageID) throws Exception;

    public JSONObject getInputJSONForMeta(DataObject workflowDO, Long stageID) throws Exception;

    /**
     * The parameter order differs from insertInputParams here, because the row map comes before
     * the DataObject.
     */
    public DataObject insertChildStages(Stage stage, Map<Long, Row> stageRows, DataObject workflowDO) throws Exception;

    public LinkedList getChildStages(DataObject workflowDO, Long stageID) throws Exception;

}
