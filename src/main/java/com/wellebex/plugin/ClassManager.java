package com.wellebex.plugin;

/**
 * Loads the optional modules by class name.
 */
public class ClassManager {

    /** null when the module is not in the app. */
    public static Class<?> getClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
