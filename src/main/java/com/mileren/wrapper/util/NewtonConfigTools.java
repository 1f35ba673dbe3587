package com.mileren.wrapper.util;

import com.mileren.wrapper.WrapperUtils;

/** The name of the Newton configuration the app starts Newton with. */
public class NewtonConfigTools {

    public static String defaultConfigName = "newton_config";

    /** The build setting of that name (wrapper.properties) when set, else the name itself. */
    public static String loadConfig(String name) {
        String value = null;
        try {
            value = WrapperUtils.ConfigProvider.get(name);
        } catch (Exception ignored) {
        }
        // A null result, an empty result or a lookup that throws all give back the input name. For
        // example, an unset "newton_config" returns "newton_config".
        return (value == null || value.length() == 0) ? name : value;
    }
}
