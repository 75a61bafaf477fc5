package com.garlevel.omni.jts.cmgr;

/**
 * Stand-in for the transaction server library's reply writer: a reply of service X is
 * {@code <?xml version="1.0"?><X_Output>...</X_Output>}.
 */
public class XMLGenerator {

    public String createOutputFile(String name) {
        return "<?xml version=\"1.0\"?><" + name + "_Output>";
    }

    /** The kind of caller ('A' for the admin port) changes nothing in the stand-in. */
    public String createOutputFile(String name, char caller) {
        return createOutputFile(name);
    }

    public String writeValueOf(String tag, String value) {
        return "<" + tag + ">" + value + "</" + tag + ">";
    }

    public String closeOutputFile(String name) {
        return "</" + name + "_Output>";
    }
}
