package com.garlevel.omni.jts.srvr;

/**
 * Stand-in for the transaction server's configuration locator. The locations are JVM system
 * properties, such as -DOmni_Config_Location=DIR; with that one unset the status is false.
 */
public class OmniConfigLocator {
    private static final OmniConfigLocator instance = new OmniConfigLocator();
    private static boolean status;

    public static OmniConfigLocator getInstance() {
        return instance;
    }

    public static void loadProperty() {
        status = System.getProperty("Omni_Config_Location") != null;
    }

    public boolean getStatus() {
        return status;
    }

    public String getLocation(String name) {
        return System.getProperty(name);
    }
}
