// Stand-in for the host server's class: escapes a request value for use in SQL text.
package com.me.devicemanagement.framework.server.util;

public class DMIAMEncoder {
    public static String encodeSQL(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
