package com.garlevel.omni.jts.srvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the transaction server's service lookup: names the server serving this wrapper,
 * which is the stand-in on this machine.
 */
public class NGOFindService {

    public String getServiceInfo() throws UnknownHostException {
        XMLGenerator generator = new XMLGenerator();
        return generator.writeValueOf("ServerName", "Transaction server stand-in")
                + generator.writeValueOf("HostName", InetAddress.getLocalHost().getHostName());
    }
}
