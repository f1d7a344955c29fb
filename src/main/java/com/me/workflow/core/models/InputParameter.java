/*
 * Holds the JSON-mapped input of one workflow stage: either a module action id, or, for a switch
 * stage, a list of cases. Each case has named comparison expressions and the stage to go to.
 * Jackson reads and writes the private fields directly, skips unknown properties and leaves out
 * any field that is null, so an input with no switch cases set carries no switchCases in output.
 * The three nested classes go from stage input to case to expression, and hold no logic beyond
 * getters and setters.
 */
package com.me.workflow.core.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One input of a stage: a module action id for SENSOR and REMOTE_ACTION stages, or the switch
 * cases of a SWITCH stage.
 */
@JsonIgnoreProperties(
    ignoreUnknown = true
)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY
)
public class InputParameter {

    private String inputParamType;
    /**
     * Kept as a string, so an action id such as 101 is read back as "101" from the definition API.
     */
    private String moduleActionID;
    private ArrayList<SwitchCase> switchCases;

    public String getInputParamType() {
        return inputParamType;
    }

    public void setInputParamType(String inputParamType) {
        this.inputParamType = inputParamType;
    }

    public String getModuleActionID() {
        return moduleActionID;
    }

    public void setModuleActionId(String moduleActionID) {
        this.moduleActionID = moduleActionID;
    }

    public ArrayList<SwitchCase> getSwitchCases() {
        return switchCases;
    }

    public void setSwitchCases(ArrayList<SwitchCase> switchCases) {
        this.switchCases = switchCases;
    }

    /**
     * A branch of a switch stage: its expressions are combined by the criteria pattern, and a
     * match leads to the target stage.
     */
    @JsonIgnoreProperties(
        ignoreUnknown = true
    )
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY
    )
    public static class SwitchCase {

        private String caseName;
        private String description;
        private String criteria_pattern;
        /**
         * Id of the stage a matching case leads to, held as a string like the stage keys in the
         * JSON; the definition tests expect it to name the stored id of the REMOTE_ACTION stage
         * after a save.
         */
        private String targetStageID;
        /**
         * Keyed by expression id, such as "1"; a HashMap keeps no order, so expressions may be
         * written out in a different order than they were read.
         */
        private HashMap<String, Expression> expressions;

        public String getCaseName() {
            return caseName;
        }

        public void setCaseName(String caseName) {
            this.caseName = caseName;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getCriteria_pattern() {
            return criteria_pattern;
        }

        public void setCriteria_pattern(String criteria_pattern) {
            this.criteria_pattern = criteria_pattern;
        }

        public String getTargetStageID() {
            return targetStageID;
        }

        public void setTargetStageID(String targetStageID) {
            this.targetStageID = targetStageID;
        }

        public HashMap<String, Expression> getExpressions() {
            return expressions;
        }

        public void setExpressions(HashMap<String, Expression> expressions) {
            this.expressions = expressions;
        }

        /**
         * One comparison, such as key "${2.freeSpace}", comparator "<" and value "10".
         */
        @JsonIgnoreProperties(
            ignoreUnknown = true
        )
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonAutoDetect(
            fieldVisibility = JsonAutoDetect.Visibility.ANY
        )
        public static class Expression {

            /**
             * A reference of the form ${stageID.field}, e.g. ${2.freeSpace} for the freeSpace
             * output of stage 2; after a save the stage id part holds the stored stage id, not the
             * id used in the request.
             */
            private String key;
            private String comparator;
            /**
             * Compared with the key by the comparator; it may itself hold stage references, as in
             * "${2.freeSpace} - ${1.reserved}".
             */
            private String value;

            public String getKey() {
                return key;
            }

            public void setKey(String key) {
                this.key = key;
            }

            public String getComparator() {
                return comparator;
            }

            public void setComparator(String comparator) {
                this.comparator = comparator;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }
        }
    }
}
