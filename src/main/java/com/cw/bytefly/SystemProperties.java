package com.cw.bytefly;

import java.lang.reflect.Method;

/**
 * Reads Android system properties through the hidden android.os.SystemProperties, by reflection.
 */
public class SystemProperties {

    /**
     * Returns the property's value, or def when it is unset or cannot be read.
     */
    public static String get(String key, String def) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            // The method is static, so the receiver is null; a missing class or method ends in the
            // catch and yields def.
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }
}
