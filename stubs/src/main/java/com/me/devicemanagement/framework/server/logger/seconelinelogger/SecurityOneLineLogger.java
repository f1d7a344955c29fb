// Stand-in for the host server's class: writes one audit log line per operation.
package com.me.devicemanagement.framework.server.logger.seconelinelogger;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class SecurityOneLineLogger {
    private static final Logger LOGGER = Logger.getLogger("SecurityOneLineLogger");

    public static void log(String module, String operation, JSONObject data, Level level) {
        LOGGER.log(level, "{0} {1} {2}", new Object[]{module, operation, data.toJSONString()});
    }
}
