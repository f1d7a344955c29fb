// Stand-in for the host server's class: an action's stored JSON from the stand-in table ModuleAction.
package com.me.eafw.factory.workflow;

import com.me.devicemanagement.framework.server.util.DBUtil;

import org.json.JSONObject;

public class ModuleActionAPIImpl implements ModuleActionAPI {
    @Override
    public JSONObject getModuleActionData(Long moduleActionID) throws Exception {
        Object data = DBUtil.getValueFromDB("ModuleAction", "ACTION_ID", moduleActionID, "DATA");
        return data == null ? new JSONObject() : new JSONObject(data.toString());
    }
}
