/*
 * Contract for persisting a workflow in three ordered steps: check or prepare, write and return
 * the stored object, then follow-up work.
 */
package com.me.workflow.core.api.v1.service;

import com.adventnet.persistence.DataObject;
import com.me.workflow.core.models.Workflow;

public interface WFPersistenceHandler {
	
	public void preSave(Workflow workflow) throws Exception ;
	
	public DataObject save(Workflow workflow) throws Exception ;
	
	public void postSave(DataObject workflowDO) throws Exception ;

}
