// Stand-in for the host server's class: the REST classes of a provider, from the method registered under its name.
package com.me.ems.framework.common.core;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.Set;

public class JerseyControllerLoader {
    private static final JerseyControllerLoader INSTANCE = new JerseyControllerLoader();

    public interface Provider {
        String name();
    }

    public static JerseyControllerLoader getInstance() {
        return INSTANCE;
    }

    /** The registration reads "class#static method" and the method returns the set. */
    public Set<Class<?>> getAllControllersForProvider(Provider provider) {
        String[] registration = ApiFactoryProvider.getRegistration(provider.name()).split("#");
        try {
            return (Set<Class<?>>) Class.forName(registration[0]).getMethod(registration[1]).invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the controllers of " + provider.name(), e);
        }
    }
}
