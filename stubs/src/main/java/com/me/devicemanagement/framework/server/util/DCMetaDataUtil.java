// Stand-in for the host server's class: the client data folder under the server home.
package com.me.devicemanagement.framework.server.util;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;

public class DCMetaDataUtil {
    private static final DCMetaDataUtil INSTANCE = new DCMetaDataUtil();

    public static DCMetaDataUtil getInstance() {
        return INSTANCE;
    }

    public String getClientDataDir() {
        return ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "client-data";
    }
}
