// Stand-in for the host server's class: messages from the module's and the host's bundles.
package com.adventnet.i18n;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

public class I18N {
    private static final Properties MESSAGES = new Properties();

    static {
        for (String bundle : new String[]{"workflow-messages.properties", "host-messages.properties"}) {
            try (InputStream in = I18N.class.getClassLoader().getResourceAsStream(bundle)) {
                if (in != null) {
                    MESSAGES.load(in);
                }
            } catch (Exception e) {
                throw new ExceptionInInitializerError(e);
            }
        }
    }

    /** The message of a key with its arguments filled in; a text that is no key comes back unchanged. */
    public static String getMsg(String key, Object... args) {
        String message = MESSAGES.getProperty(key);
        if (message == null) {
            return key;
        }
        return args.length == 0 ? message : MessageFormat.format(message, args);
    }
}
