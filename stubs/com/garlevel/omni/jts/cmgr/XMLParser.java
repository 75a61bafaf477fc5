package com.garlevel.omni.jts.cmgr;

import com.garlevel.omni.jts.excp.JTSException;

/**
 * Stand-in for the transaction server library's XML parser. It finds tags in the text of a call,
 * a reply or a settings file; a tag is taken to hold no tag of the same name.
 */
public class XMLParser {
    private String inputXML;
    // Where getNextValueOf searches from: just past the value read last.
    private int nextFrom;

    public XMLParser(String inputXML) {
        this.inputXML = inputXML;
    }

    public void setInputXML(String inputXML) {
        this.inputXML = inputXML;
        nextFrom = 0;
    }

    /**
     * The call's Option. A call without one throws StringIndexOutOfBoundsException. The kind of
     * caller ('A' for the admin port) changes nothing in the stand-in.
     */
    public String getServiceName(char caller) {
        return inputXML.substring(getStartIndex("Option", 0, 0), getEndIndex("Option", 0, 0));
    }

    /** The index just past the first {@code <tag>} at or after from, or -1. The last argument is not used by the stand-in. */
    public int getStartIndex(String tag, int from, int unused) {
        int index = inputXML.indexOf("<" + tag + ">", from);
        return index < 0 ? -1 : index + tag.length() + 2;
    }

    /** The index of the first {@code </tag>} at or after from, or -1. The last argument is not used by the stand-in. */
    public int getEndIndex(String tag, int from, int unused) {
        return inputXML.indexOf("</" + tag + ">", from);
    }

    /** The first value of the tag, "" when the tag is absent. */
    public String getValueOf(String tag) {
        return valueFrom(tag, 0);
    }

    /** The first value of the tag, trimmed, or the default when the tag is absent or empty. The flag is not used by the stand-in. */
    public String getValueOf(String tag, String defaultValue, boolean unused) {
        String value = getValueOf(tag).trim();
        return value.isEmpty() ? defaultValue : value;
    }

    public int getIntOf(String tag, int defaultValue, boolean unused) throws JTSException {
        String value = getValueOf(tag, null, unused);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new JTSException(-1040, tag + " is not a number: " + value);
        }
    }

    public short getShortOf(String tag, short defaultValue, boolean unused) throws JTSException {
        int value = getIntOf(tag, defaultValue, unused);
        if (value != (short) value) {
            throw new JTSException(-1040, tag + " is out of range: " + value);
        }
        return (short) value;
    }

    public int getNoOfFields(String tag) {
        int count = 0;
        for (int index = getStartIndex(tag, 0, 0); index >= 0; index = getStartIndex(tag, index, 0)) {
            count++;
        }
        return count;
    }

    public String getFirstValueOf(String tag) {
        return valueFrom(tag, 0);
    }

    /** The value of the tag after the one read last, "" when there is none. */
    public String getNextValueOf(String tag) {
        return valueFrom(tag, nextFrom);
    }

    /** The items of itemTag inside listTag. */
    public NGXmlList createList(String listTag, String itemTag) {
        String list = getValueOf(listTag);
        return new NGXmlList(list, new XMLParser(list).getNoOfFields(itemTag));
    }

    private String valueFrom(String tag, int from) {
        int start = getStartIndex(tag, from, 0);
        int end = start < 0 ? -1 : getEndIndex(tag, start, 0);
        nextFrom = end < 0 ? inputXML.length() : end;
        return end < 0 ? "" : inputXML.substring(start, end);
    }
}
