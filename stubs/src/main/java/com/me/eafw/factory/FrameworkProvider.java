// Stand-in for the host server's class: hands out the agent meta API with the tree's root.
package com.me.eafw.factory;

import com.me.eafw.meta.AgentMeta;

import java.io.File;

public class FrameworkProvider {
    private static final AgentMetaDataAPI AGENT_META_DATA_API = new AgentMetaDataAPI();

    public static AgentMetaDataAPI getAgentMetaDataAPI() {
        return AGENT_META_DATA_API;
    }

    public static class AgentMetaDataAPI {
        private static final String META_FOLDER = "agent-meta" + File.separator;
        private static final String ROOT_META_KEY = "root";
        private final AgentMeta rootMeta = new AgentMeta(ROOT_META_KEY, null, META_FOLDER + "root-meta.json", null);

        /** Relative to the client data folder; ends with a separator. */
        public String getMetaFolderPath() {
            return META_FOLDER;
        }

        public String getRootMetaKey() {
            return ROOT_META_KEY;
        }

        public AgentMeta getRootMeta() {
            return rootMeta;
        }
    }
}
