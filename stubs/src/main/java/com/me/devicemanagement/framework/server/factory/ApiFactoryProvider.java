// Stand-in for the host server's class: creates registered classes and hands out the host's APIs.
package com.me.devicemanagement.framework.server.factory;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApiFactoryProvider {
    private static final Logger LOGGER = Logger.getLogger(ApiFactoryProvider.class.getName());
    private static final Properties REGISTRATIONS = new Properties();
    private static final UtilAccessAPI UTIL_ACCESS_API = new UtilAccessAPI();
    private static final SchedulerAPI SCHEDULER_API = new SchedulerAPI();
    private static final FileAccessAPI FILE_ACCESS_API = new FileAccessAPI();

    static {
        for (String file : new String[]{"workflow-registrations.properties", "host-registrations.properties"}) {
            try (InputStream in = ApiFactoryProvider.class.getClassLoader().getResourceAsStream(file)) {
                if (in != null) {
                    REGISTRATIONS.load(in);
                }
            } catch (Exception e) {
                throw new ExceptionInInitializerError(e);
            }
        }
    }

    /** The class name registered under a key, or null. */
    public static String getRegistration(String key) {
        return REGISTRATIONS.getProperty(key);
    }

    /** A new instance of the class registered under the key; null when none is registered. */
    public static Object getImplClassInstance(String key) {
        String className = getRegistration(key);
        if (className == null) {
            LOGGER.log(Level.WARNING, "No class registered for {0}", key);
            return null;
        }
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    public static UtilAccessAPI getUtilAccessAPI() {
        return UTIL_ACCESS_API;
    }

    public static SchedulerAPI getSchedulerAPI() {
        return SCHEDULER_API;
    }

    public static FileAccessAPI getFileAccessAPI() {
        return FILE_ACCESS_API;
    }

    public static class UtilAccessAPI {
        /** The setting "server.home", by default the working folder. */
        public String getServerHome() {
            return System.getProperty("server.home", System.getProperty("user.dir"));
        }
    }

    public static class SchedulerAPI {
        private final ExecutorService executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "scheduler");
            thread.setDaemon(true);
            return thread;
        });

        /** Runs the task class's executeTask on a background thread. */
        public void executeAsynchronously(String className, HashMap taskInfo, Properties taskProps, Object schedulerProps) {
            executor.submit(() -> {
                try {
                    ((SchedulerExecutionInterface) Class.forName(className).getDeclaredConstructor().newInstance()).executeTask(taskProps);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Task " + taskInfo.get("taskName") + " failed", e);
                }
            });
        }
    }

    public static class FileAccessAPI {
        public void writeFile(String path, byte[] content) throws Exception {
            File file = new File(path);
            file.getAbsoluteFile().getParentFile().mkdirs();
            Files.write(file.toPath(), content);
        }

        public boolean isFileExists(String path) {
            return new File(path).exists();
        }
    }
}
