// Stand-in for the host server's class: hands queued items, in order, to the queue's registered processor.
package com.me.devicemanagement.framework.server.queue;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCQueueHandler {
    private static final Logger LOGGER = Logger.getLogger(DCQueueHandler.class.getName());
    private static final Map<String, ExecutorService> QUEUES = new ConcurrentHashMap<>();

    public static void addToQueue(String queueName, DCQueueData queueData) throws Exception {
        DCQueueDataProcessor processor = (DCQueueDataProcessor) ApiFactoryProvider.getImplClassInstance(queueName);
        if (processor == null) {
            throw new IllegalArgumentException("No processor for queue " + queueName);
        }
        QUEUES.computeIfAbsent(queueName, name -> Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        })).submit(() -> {
            try {
                if (processor.preProcessQueueData(queueData)) {
                    processor.processData(queueData);
                }
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "Queue " + queueName + " failed on an item", e);
            }
        });
    }
}
