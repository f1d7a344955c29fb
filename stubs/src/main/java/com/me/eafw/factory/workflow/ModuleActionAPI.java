// Stand-in for the host server's class: a module's data for one of its actions.
package com.me.eafw.factory.workflow;

import org.json.JSONObject;

public interface ModuleActionAPI {
    JSONObject getModuleActionData(Long moduleActionID) throws Exception;
}
