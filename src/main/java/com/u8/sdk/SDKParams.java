/*
 * Typed lookups over the Properties object that the constructor keeps by reference, so later
 * changes to that object show through.
 */
package com.u8.sdk;

import java.util.Properties;

/**
 * The SDK's settings, as loaded from developer_config.properties.
 */
public class SDKParams {

    private final Properties configs;

    public SDKParams(Properties configs) {
        this.configs = configs;
    }

    public String getString(String key) {
        return configs.getProperty(key);
    }

    public int getInt(String key) {
        String value = getString(key);
        // A missing key gives 0 and surrounding spaces are trimmed, but text such as "abc" throws
        // NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }
}
