package com.garlevel.omni.jts.client;

/**
 * Stand-in for the transaction server library's client settings: the wrapper only declares a
 * field of it.
 */
public class NGODBClientProp {
}
