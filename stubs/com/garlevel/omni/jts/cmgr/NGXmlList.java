package com.garlevel.omni.jts.cmgr;

/**
 * Stand-in for the transaction server library's list of XML items: the items' XML and a position
 * that walks over them.
 */
public class NGXmlList {
    private final String list;
    private final int size;
    private int position;

    NGXmlList(String list, int size) {
        this.list = list;
        this.size = size;
    }

    /** The XML of all the items, whatever the position. */
    public String getList() {
        return list;
    }

    public void reInitialize() {
        position = 0;
    }

    public boolean hasMoreElements() {
        return position < size;
    }

    public void skip() {
        position++;
    }
}
