// Stand-in for the host server's class: one customer (1); MSP mode is the setting "msp".
package com.me.devicemanagement.framework.server.customer;

public class CustomerInfoUtil {
    private static final Long DEFAULT_CUSTOMER = 1L;
    private static final CustomerInfoUtil INSTANCE = new CustomerInfoUtil();

    public static CustomerInfoUtil getInstance() {
        return INSTANCE;
    }

    public boolean isMSP() {
        return Boolean.getBoolean("msp");
    }

    public Long getDefaultCustomer() {
        return DEFAULT_CUSTOMER;
    }

    public Long getCustomerId() {
        return DEFAULT_CUSTOMER;
    }
}
