/*
 * Loads workflow-general.properties from the server's conf folder once, at class initialization,
 * into a static table that getProperty reads. A missing or unreadable file is logged, leaving the
 * table empty or partly filled, so lookups then return null.
 */
package com.me.workflow.core.util;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkflowCommonPropertiesUtil {
    private static final Logger LOGGER = Logger.getLogger(WorkflowCommonPropertiesUtil.class.getName());

    /**
     * Built during class initialization before the static block runs, since static initializers
     * run in textual order.
     */
    public static final String WF_GENERAL_PROPERTIES_FILE = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "conf" + File.separator + WorkflowCommonConstants.ENDPOINT_INTELLIGENCE + File.separator + WorkflowCommonConstants.UEMSWORKFLOW + File.separator + "workflow-general.properties";

    private static Properties properties = new Properties();

    static {
        // Only a failure while closing the stream reaches here; logging it keeps class
        // initialization from failing.
        try {
            loadProperties();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while loading properties file", e);
        }
    }

    private static void loadProperties() throws Exception {
        FileInputStream fileInputStream = null;
        try {

            fileInputStream = new FileInputStream(WF_GENERAL_PROPERTIES_FILE);
            properties.load(fileInputStream);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while parsing properties file", e);
        } finally {
            // Closes the stream even after a failed load; it stays null when opening the file
            // failed.
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }
    }

    public static String getProperty(String key) {
        // There is no reload, so changes to the file after class initialization are not seen.
        return properties.getProperty(key);
    }
}
