package com.garlevel.omni.jts.srvr;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in for the transaction server: only its two logs, which stubs/log4j2.xml prints at debug
 * level to the console.
 */
public class DatabaseTransactionServer {
    public static final Logger clientExceptionLog = LogManager.getLogger("clientExceptionLog");
    public static final Logger connectionLog = LogManager.getLogger("connectionLog");
}
