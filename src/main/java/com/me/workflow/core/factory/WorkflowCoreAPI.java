/*
 * Contract for reading a workflow property value by its string key.
 */
package com.me.workflow.core.factory;

public interface WorkflowCoreAPI {
    String fetchProperty(String key);
}
