/*
 * Checks input for the workflow API. It resolves the customer ID from a supplied string or from
 * the default customer, and it reports whether a workflow's extension is installed.
 */
package com.me.workflow.core.api.v1.utils;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.workflow.core.template.ExtensionsFactoryImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class WFAPIUtil {
    private static final Logger LOGGER = Logger.getLogger(WFAPIUtil.class.getName());
    /**
     * Outside MSP mode the default customer is the fallback. A supplied string other than null,
     * empty or "all" overrides it. For example, in MSP mode "all" leaves the ID null, which raises
     * BAD_REQUEST naming X-Customer. A non-numeric string throws NumberFormatException, which is
     * logged and rethrown.
     */
    public Long validateCustomer(String customerIdStr) throws APIException {
        try{
            Long customerID = null;
            //Get the CustomerID of the User Logged in
            if(!CustomerInfoUtil.getInstance().isMSP()){
                customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
            }
            if (customerIdStr != null && !customerIdStr.isEmpty() && !customerIdStr.equalsIgnoreCase("all")) {
                customerID = Long.parseLong(customerIdStr);
            }
            if (customerID == null) {
                APIException error = new APIException(Response.Status.BAD_REQUEST, "GENERIC0004", "dc.rest.api_header_missing", new String[]{"X-Customer"});
                throw error;
            }
            return customerID;
        }
        catch(Exception e){
        	LOGGER.log(Level.SEVERE, "Exception in validateCustomer", e);
        	throw e;
        }
    }
    /**
     * A null ID returns false without calling the extensions factory. Any other ID returns whether
     * that workflow is installed.
     */
    public Boolean validateExtensionEdit( Long workFlowID){
    	if( workFlowID != null ){
    		return new ExtensionsFactoryImpl().checkWorkFlowInstalled(workFlowID);
    	}
    	return false;
    }
    
    
    
}
