package com.garlevel.omni.jts.client;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the transaction server's call interface. Every broker reaches the one server in
 * this process, which keeps the cabinets the wrapper is connected to, each with the Duration of the
 * last NGOUpdateConnection it got ("" until one comes).
 */
public class NGOXMLCallBroker {
    private static final Map<String, String> cabinets = new LinkedHashMap<>();
    private static final XMLGenerator generator = new XMLGenerator();

    public String jumpToFunction(String inputXML) {
        XMLParser parser = new XMLParser(inputXML);
        String option = parser.getValueOf("Option");
        String cabinet = parser.getValueOf("CabinetName");
        synchronized (cabinets) {
            if (option.equals("NGOConnectCabinet")) {
                if (cabinet.isEmpty()) {
                    return error(option, -1011, "CabinetName is empty.");
                }
                cabinets.putIfAbsent(cabinet, "");
                return reply(option, 0, generator.writeValueOf("CabinetName", cabinet));
            }
            if (option.equals("NGOGetListOfCabinets")) {
                StringBuilder list = new StringBuilder();
                cabinets.forEach((name, duration) -> list.append(generator.writeValueOf("CabinetStructure",
                        generator.writeValueOf("CabinetName", name) + generator.writeValueOf("Duration", duration))));
                return reply(option, 0, generator.writeValueOf("Cabinets", list.toString()));
            }
            if (option.equals("NGOUpdateConnection")) {
                if (!cabinets.containsKey(cabinet)) {
                    return error(option, -1012, "Cabinet " + cabinet + " is not connected.");
                }
                String duration = parser.getValueOf("Duration");
                cabinets.put(cabinet, duration);
                return reply(option, 0, generator.writeValueOf("CabinetName", cabinet) + generator.writeValueOf("Duration", duration));
            }
        }
        return error(option, -1028, option + " is not served by this server.");
    }

    /** A reply: Option, Status and then the call's values, in {@code <Option_Output>}. */
    static String reply(String option, int status, String values) {
        return generator.createOutputFile(option) + generator.writeValueOf("Option", option)
                + generator.writeValueOf("Status", String.valueOf(status)) + values + generator.closeOutputFile(option);
    }

    static String error(String option, int status, String text) {
        return reply(option, status, generator.writeValueOf("Error", text));
    }
}
