package com.garlevel.omni.jts.client;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the transaction server's admin interface, with replies of the same form as
 * NGOXMLCallBroker's. The server's properties are AdminPort and ServerPort, both empty since the
 * stand-in listens on no port of its own, and SocketTimeout.
 */
public class NGOAdminClient {
    private static final Map<String, String> properties = new TreeMap<>(Map.of("AdminPort", "", "ServerPort", "", "SocketTimeout", ""));

    public String ngoExecuteCall(String inputXML) {
        XMLParser parser = new XMLParser(inputXML);
        String option = parser.getValueOf("Option");
        synchronized (properties) {
            if (option.equals("GetServerProperty")) {
                XMLGenerator generator = new XMLGenerator();
                StringBuilder values = new StringBuilder();
                properties.forEach((name, value) -> values.append(generator.writeValueOf(name, value)));
                return NGOXMLCallBroker.reply(option, 0, values.toString());
            }
            if (option.equals("ChangeServerProperty")) {
                properties.put("SocketTimeout", parser.getValueOf("SocketTimeout"));
                properties.put("ServerPort", parser.getValueOf("ServerPort"));
                return NGOXMLCallBroker.reply(option, 0, "");
            }
        }
        return NGOXMLCallBroker.error(option, -1028, "Service is not supported.");
    }
}
