package com.garlevel.wrapper;

import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The wrapper as NGEjbClient.main starts it, once for all tests, on settings of the tests' own
 * (CharacterSet left out, SocketTimeOut 0 for its default), and a client of its wire format.
 */
final class Wrapper {
    static final int CLIENT_PORT = 23331, ADMIN_PORT = 23332, MAX_CONN = 2, TIMEOUT = 0;
    static final List<String> LOG = new CopyOnWriteArrayList<>();
    static Path settings;

    static synchronized void start() throws IOException {
        if (settings != null) {
            return;
        }
        Path dir = Files.createTempDirectory("wrapper");
        settings = Files.createDirectory(dir.resolve("ngdbini")).resolve("NGOWrapper.xml");
        Files.writeString(settings, "<?xml version=\"1.0\"?><WrapperInfo><SocketTimeOut>" + TIMEOUT + "</SocketTimeOut>"
                + "<WrapperIP>127.0.0.1</WrapperIP><AdminPort>" + ADMIN_PORT + "</AdminPort><WrapperPort>" + CLIENT_PORT
                + "</WrapperPort><AdminStart>Y</AdminStart><Debug>Y</Debug><ClientMaxConnAllowed>" + MAX_CONN
                + "</ClientMaxConnAllowed></WrapperInfo>");
        System.setProperty("Omni_Config_Location", dir.toString());
        NGEjbClient.main(new String[0]);
        AbstractAppender appender = new AbstractAppender("test", null, null, true, Property.EMPTY_ARRAY) {
            public void append(LogEvent event) {
                LOG.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        ((Logger) DatabaseTransactionServer.connectionLog).addAppender(appender);
    }

    static String call(String option, String values) {
        return "<?xml version=\"1.0\"?><" + option + "_Input><Option>" + option + "</Option>" + values + "</" + option + "_Input>";
    }

    static String value(String xml, String tag) {
        return new XMLParser(xml).getValueOf(tag);
    }

    /** A connection to one of the wrapper's ports: 4-byte length, then the XML in ISO8859_1. */
    static final class Client implements AutoCloseable {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;

        Client(int port) throws IOException {
            socket = new Socket("127.0.0.1", port);
            socket.setSoTimeout(10000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }

        void send(String xml) throws IOException {
            byte[] bytes = xml.getBytes("ISO8859_1");
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }

        String call(String xml) throws IOException {
            send(xml);
            byte[] reply = new byte[in.readInt()];
            in.readFully(reply);
            return new String(reply, "ISO8859_1");
        }

        /** Reads past all the wrapper still sends; true when it then closes its side. */
        boolean closedByWrapper() {
            try {
                while (in.read() != -1) {
                }
                return true;
            } catch (SocketTimeoutException e) {
                return false;
            } catch (IOException e) {
                return true;
            }
        }

        /** Ends the input and waits for the wrapper to close, so its thread has let go of the connection. */
        public void close() throws IOException {
            try {
                socket.shutdownOutput();
                closedByWrapper();
            } catch (IOException e) {
                // already closed by the wrapper
            } finally {
                socket.close();
            }
        }
    }
}
