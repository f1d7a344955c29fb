// Stand-in for the host server's class: formats a time in milliseconds for display.
package com.me.devicemanagement.framework.server.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
    public static String getTime(Long timeInMillis) {
        return timeInMillis == null ? "--" : new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(new Date(timeInMillis));
    }
}
