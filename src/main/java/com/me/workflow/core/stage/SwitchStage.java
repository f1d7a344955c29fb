/*
 * Defines the switch stage, whose first input parameter holds a list of cases. Each case is a
 * criteria pattern over indexed key/comparator/value expressions, plus an optional target stage.
 * insertInputParams turns each case into one EIExpressionGroup row, one WFSwitchStage row linking
 * source stage, group and target, and one EIExpression row per expression, all added to the
 * workflow DataObject. getInputParams rebuilds the same case objects from those rows,
 * getInputJSONForMeta serialises the result, and child stages use the shared helpers.
 */
package com.me.workflow.core.stage;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.workflow.core.dao.WorkflowDBUtil;
import com.me.workflow.core.factory.WorkflowStageAPI;
import com.me.workflow.core.models.InputParameter;
import com.me.workflow.core.models.Stage;
import com.me.workflow.core.util.WorkflowCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SwitchStage implements WorkflowStageAPI {
    private static final Logger LOGGER = Logger.getLogger(SwitchStage.class.getName());
    @Override
    public DataObject insertInputParams(Stage stage, DataObject workflowDO,
                                        Map<Long, Row> stageRowMap) throws Exception {
        // stageRowMap maps model stage IDs to the new Stage rows, whose STAGE_ID is the stored ID;
        // only the first input parameter is read.
        Row stageRow = stageRowMap.get(stage.getStageID());
        InputParameter inputParameters = stage.getInputParameters().get(0);
        ArrayList<InputParameter.SwitchCase> switchCases = inputParameters.getSwitchCases();
        // The stage row must exist and at least one case is required, otherwise the method throws.
        if(switchCases!=null && !switchCases.isEmpty() && stageRow !=null){
            for(InputParameter.SwitchCase switchCase : switchCases){
                Row expressionGroup = new Row("EIExpressionGroup");
                String criteriaPattern = switchCase.getCriteria_pattern();
                expressionGroup.set("CRITERIA_PATTERN", criteriaPattern);
                // Each group records the logged-in user and the current time as its creator.
                Long currentUserLoginId= DMUserHandler.getLoginId();
                expressionGroup.set("CREATED_BY", currentUserLoginId);
                expressionGroup.set("CREATED_TIME", SyMUtil.getCurrentTime());
                workflowDO.addRow(expressionGroup);

                Row wfSwitchStageRow = new Row("WFSwitchStage");
                wfSwitchStageRow.set("SOURCE_STAGE_ID", stageRow.get("STAGE_ID"));
                // The switch row and expression rows take EXPRESSION_GROUP_ID straight from the
                // unsaved group row object, which ties all three tables to the same group.
                wfSwitchStageRow.set("EXPRESSION_GROUP_ID", expressionGroup.get("EXPRESSION_GROUP_ID"));
                wfSwitchStageRow.set("CASE_NAME",switchCase.getCaseName());
                wfSwitchStageRow.set("DESCRIPTION",switchCase.getDescription());
                // A case without a target stores no TARGET_STAGE_ID; otherwise its model ID
                // string, e.g. "3", is parsed and mapped to the STAGE_ID of entry 3 in
                // stageRowMap.
                if(switchCase.getTargetStageID()!=null){
                    wfSwitchStageRow.set("TARGET_STAGE_ID", stageRowMap.get(Long.parseLong(switchCase.getTargetStageID())).get("STAGE_ID"));
                }
                workflowDO.addRow(wfSwitchStageRow);

                Map<String,InputParameter.SwitchCase.Expression> expressions =switchCase.getExpressions();
                Iterator<String> expressionKeysIterator = expressions.keySet().iterator();
                while(expressionKeysIterator.hasNext()){
                    String expressionIndex = expressionKeysIterator.next();
                    Row expressionRow = new Row("EIExpression");
                    InputParameter.SwitchCase.Expression expression = expressions.get(expressionIndex);
                    expressionRow.set("KEY",expression.getKey());
                    expressionRow.set("COMPARATOR",expression.getComparator());
                    expressionRow.set("VALUE", expression.getValue());
                    // The map key is stored as EXPRESSION_INDEX, and getInputParams uses it as the
                    // key again.
                    expressionRow.set("EXPRESSION_INDEX",expressionIndex);
                    expressionRow.set("EXPRESSION_GROUP_ID", expressionGroup.get("EXPRESSION_GROUP_ID"));
                    workflowDO.addRow(expressionRow);
                }
                LOGGER.log(Level.INFO, "Switch Stage inserted for Criteria Pattern : {0} ", new Object[]{expressionGroup.get("CRITERIA_PATTERN")});
            }
        }
        else{
            throw new Exception("switchCases is empty or not null");
        }
        return workflowDO;
    }

    @Override
    public List<InputParameter> getInputParams(DataObject workflowDO, Long stageID) throws Exception {
        // Always returns exactly one parameter of type "switch"; when workflowDO is null or empty,
        // its case list is never set.
        List<InputParameter> inputParamArray = new ArrayList<InputParameter>();
        InputParameter inputParameter = new InputParameter();
        if(workflowDO!=null && !workflowDO.isEmpty()){
            Join join = new Join("WFSwitchStage", "EIExpressionGroup", new String[] {"EXPRESSION_GROUP_ID"}, new String[] {"EXPRESSION_GROUP_ID"}, Join.INNER_JOIN);
            Criteria expressionGroupCriteria = new Criteria(new Column("WFSwitchStage", "SOURCE_STAGE_ID"), stageID, QueryConstants.EQUAL);
            ArrayList caseMap = new ArrayList();

            // Each WFSwitchStage row whose SOURCE_STAGE_ID is this stage becomes one case, in the
            // order the stream yields them.
            workflowDO.getRowsAsStream("WFSwitchStage", expressionGroupCriteria, join).forEach(switchCasesRow -> {
                try {
                    Long expressionGroupID = switchCasesRow.getLong("EXPRESSION_GROUP_ID");
                    String caseName = switchCasesRow.getString("CASE_NAME");
                    String description = switchCasesRow.getString("DESCRIPTION");
                    // A missing target comes back as an empty string, not null.
                    String targetStageID =switchCasesRow.get("TARGET_STAGE_ID")!=null ? switchCasesRow.get("TARGET_STAGE_ID").toString():"";

                    Criteria expressionGroupCri = new Criteria(new Column("EIExpressionGroup", "EXPRESSION_GROUP_ID"), expressionGroupID, QueryConstants.EQUAL);
                    Row expressionGroupRow = workflowDO.getRow("EIExpressionGroup", expressionGroupCri);
                    String criteriaPattern = expressionGroupRow.getString("CRITERIA_PATTERN");

                    Criteria expressionCriteria = new Criteria(new Column("EIExpression", "EXPRESSION_GROUP_ID"), expressionGroupID, QueryConstants.EQUAL);
                    Iterator expressionRows = workflowDO.getRows("EIExpression",expressionCriteria);
                    Map expressionsMap = new HashMap();

                    while(expressionRows.hasNext()){
                        Row expressionRow = (Row) expressionRows.next();
                        InputParameter.SwitchCase.Expression expression = new InputParameter.SwitchCase.Expression();
                        expression.setKey(expressionRow.getString("KEY"));
                        expression.setValue(expressionRow.getString("VALUE"));
                        expression.setComparator(expressionRow.getString("COMPARATOR"));
                        expressionsMap.put(expressionRow.get("EXPRESSION_INDEX").toString(), expression);
                    }

                    InputParameter.SwitchCase switchCase = new InputParameter.SwitchCase();
                    switchCase.setCaseName(caseName);
                    // The cast relies on expressionsMap having been created as a HashMap above.
                    switchCase.setExpressions((HashMap) expressionsMap);
                    switchCase.setCriteria_pattern(criteriaPattern);
                    switchCase.setDescription(description);
                    switchCase.setTargetStageID(targetStageID);

                    caseMap.add(switchCase);
                } catch (Exception e) {
                    // Checked exceptions cannot leave the lambda, so they are wrapped, which ends
                    // the whole stream.
                    throw new RuntimeException("Error processing row", e);
                }
            });

            inputParameter.setSwitchCases(caseMap);
        }
        inputParameter.setInputParamType("switch");
        inputParamArray.add(inputParameter);
        return inputParamArray;
    }

    @Override
    public JSONObject getInputJSONForMeta(DataObject workflowDO, Long stageID) throws Exception {
        // org.json's bean constructor reads the public getters of the single parameter, so the
        // JSON carries its type and switch cases.
        return new JSONObject(this.getInputParams(workflowDO, stageID).get(0));
    }

    @Override
    public DataObject insertChildStages(Stage stage, Map<Long, Row> stageRowMap,
                                        DataObject workflowDO) throws Exception {
        return WorkflowDBUtil.insertChildStages(stage, stageRowMap, workflowDO);
    }

    @Override
    public LinkedList getChildStages(DataObject workflowDO, Long stageID)
            throws Exception {
        return WorkflowCommonUtil.getChildStages(workflowDO, stageID);
    }
}
