// Stand-in for the host server's class: a module's side of the extensions framework.
package com.me.eafw.factory;

import com.adventnet.persistence.DataAccessException;

import org.json.JSONObject;

public interface ExtensionsFactory {
    JSONObject insertExtensionsIntoCustomerSpace(JSONObject extensions, String extensionsName, Long extensionsVersion, Boolean addAsNew, String displayVersion) throws Exception;

    Long getExtensionVersion(String extensionID);

    Boolean checkExtensionEdited(String extensionID);

    void addTemplateID(Long workFlowID, String extensionsID, Long extensionsVersion);

    Long getExtensionInstalledID(String extensionID, Long extensionVersion);

    void removeExtensionRel(Long workFlowID);

    void updateExtensionStatus(Long workFlowID, String status) throws DataAccessException;

    Boolean checkWorkFlowInstalled(Long workFlowID);
}
