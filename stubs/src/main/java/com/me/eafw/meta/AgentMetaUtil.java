// Stand-in for the host server's class: builds the agent meta tree and writes each parent's file.
package com.me.eafw.meta;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class AgentMetaUtil {
    private static final AgentMetaUtil INSTANCE = new AgentMetaUtil();
    private final Map<String, AgentMeta> agentMetaTable = new ConcurrentHashMap<>();

    public static AgentMetaUtil getInstance() {
        return INSTANCE;
    }

    public static AgentMeta generateParentMeta(String key, String parentKey, String path) {
        return new AgentMeta(key, parentKey, path, null);
    }

    public static AgentMeta generateChildMetaWithoutCustomMeta(String key, String parentKey, String path) {
        return new AgentMeta(key, parentKey, path, null);
    }

    public static AgentMeta generateChildMetaWithCustomMeta(String key, String parentKey, String path, JSONObject customMeta) {
        return new AgentMeta(key, parentKey, path, customMeta);
    }

    public void addOrUpdateAgentMetaTable(AgentMeta agentMeta) {
        agentMetaTable.put(agentMeta.key, agentMeta);
    }

    /** A child whose key the parent has already replaces it. */
    public void addChildMetaToParentMeta(AgentMeta parent, AgentMeta child) {
        synchronized (parent.children) {
            parent.children.put(child.key, child);
        }
    }

    /** Writes, under the client data folder, each parent's file listing its children. */
    public void metaGenerationFlow(AgentMeta agentMeta) throws Exception {
        JSONObject childrenJSON = new JSONObject();
        synchronized (agentMeta.children) {
            for (AgentMeta child : agentMeta.children.values()) {
                JSONObject childJSON = child.customMeta != null ? new JSONObject(child.customMeta.toString()) : new JSONObject();
                childrenJSON.put(child.key, childJSON.put("path", child.path));
                if (!child.children.isEmpty()) {
                    metaGenerationFlow(child);
                }
            }
        }
        String file = DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + agentMeta.path;
        ApiFactoryProvider.getFileAccessAPI().writeFile(file, childrenJSON.toString().getBytes(StandardCharsets.UTF_8));
    }
}
