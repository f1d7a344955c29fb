/*
 * Supplies the module name, field keys and operation names used to build single-line workflow log
 * entries.
 */
package com.me.workflow.core.constants;

public class WorkflowOneLineLoggerConstants {

	public static final String UEMS_WORKFLOW = "UEMSWorkflow";

	/**
	 * Keys for the fields of an entry. ERROR_CODE's value is camel case unlike the rest, so it
	 * must be matched as written.
	 */
	public static final String REMARKS = "REMARKS";
	public static final String DATA = "DATA";
	public static final String CUSTOMER_ID = "CUSTOMER_ID";
	public static final String USER_ID = "USER_ID";
	public static final String RESOURCE_ID = "RESOURCE_ID";
	public static final String RESOURCE_IDS = "RESOURCE_IDS";
	public static final String STATUS = "STATUS";
	public static final String ERROR_CODE = "errorCode";

	/**
	 * Operation names that record which workflow action an entry describes.
	 */
	public static final String SAVE_WORKFLOW = "SAVE_WORKFLOW";
	public static final String MOVE_TO_TRASH = "MOVE_TO_TRASH";
	public static final String RESTORE_WORKFLOW = "RESTORE_WORKFLOW";
	public static final String DELETE_WORKFLOW = "DELETE_WORKFLOW";
	public static final String EXECUTE_WORKFLOW = "EXECUTE_WORKFLOW";
	public static final String EXTENSION_WORKFLOW = "EXTENSION_WORKFLOW";
}
