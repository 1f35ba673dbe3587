/*
 * Reads single build settings through WrapperConfig.read on every call, with no caching; numeric
 * settings parse to int and fall back to 0.
 */
package com.mileren.wrapper;

import helpers.WrapperConfig;

/**
 * Build settings of this wrapper (assets/wrapper.properties, read by WrapperConfig).
 */
public class FeatureFlags {

    /**
     * Whether the game starts before the workflow, unless the "startApkFirst" preference says
     * otherwise.
     */
    public static boolean isStartApkFirstDefault() {
        // Only the text true, in any letter case, gives true; a null or any other value gives
        // false.
        return "true".equalsIgnoreCase(WrapperConfig.read("start_apk_first"));
    }

    public static int getProjectId() {
        return readInt("project_id");
    }

    public static int getContentId() {
        return readInt("content_id");
    }

    public static String getCountry() {
        return WrapperConfig.read("country");
    }

    public static String getDefaultUserId() {
        return WrapperConfig.read("default_user_id");
    }

    public static String getWorkflowVersion() {
        return WrapperConfig.read("workflow_version");
    }

    private static int readInt(String key) {
        try {
            // A missing, empty or non-numeric value, or one past int range such as 3000000000,
            // makes parseInt throw and yields 0.
            return Integer.parseInt(WrapperConfig.read(key));
        } catch (Exception e) {
            return 0;
        }
    }
}
