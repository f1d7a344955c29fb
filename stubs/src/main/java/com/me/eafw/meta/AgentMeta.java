// Stand-in for the host server's class: a node of the agent meta tree: key, parent, file path, children.
package com.me.eafw.meta;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class AgentMeta {
    final String key;
    final String parentKey;
    final String path;
    final JSONObject customMeta;
    final Map<String, AgentMeta> children = new LinkedHashMap<>();

    public AgentMeta(String key, String parentKey, String path, JSONObject customMeta) {
        this.key = key;
        this.parentKey = parentKey;
        this.path = path;
        this.customMeta = customMeta;
    }
}
