/*
 * Tests the wrapper's admin port against one wrapper that Wrapper.start launches once and shares
 * with the other test class. Each test opens a session through loggedIn and works on it with
 * status, which sends one service call and reads back its Status. A second session is refused
 * while one holds the slot, so every test closes its session before it ends. Client.close waits
 * for the wrapper to close its side, which frees the slot for the next test.
 */
package com.garlevel.wrapper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.IOException;
import java.io.StringReader;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import static com.garlevel.wrapper.Wrapper.ADMIN_PORT;
import static com.garlevel.wrapper.Wrapper.CLIENT_PORT;
import static com.garlevel.wrapper.Wrapper.call;
import static com.garlevel.wrapper.Wrapper.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The admin services: login, Stop/StartServer with TestClientSocket, Get/ChangeServerProperty and the rest. */
class NGAdminManagerTest {
    /**
     * An AdminLogin call with no values; NGEjbClientTest reuses it to check the admin log lines.
     */
    static final String LOGIN = call("AdminLogin", "");

    @BeforeAll
    static void start() throws IOException {
        Wrapper.start();
    }

    /**
     * Fails the test unless the login's Status is "0", so the caller holds the admin slot and must
     * close the client.
     */
    static Wrapper.Client loggedIn() throws IOException {
        Wrapper.Client admin = new Wrapper.Client(ADMIN_PORT);
        assertEquals("0", value(admin.call(LOGIN), "Status"));
        return admin;
    }

    /**
     * For example, status(admin, "StopServer", "") sends a StopServer_Input holding only its
     * Option and returns "" when the reply has no Status tag.
     */
    static String status(Wrapper.Client admin, String option, String values) throws IOException {
        return value(admin.call(call(option, values)), "Status");
    }

    /** A closed listener may still take a connection until the thread blocked in its accept wakes, so this tries a few times. */
    static boolean refused(int port) throws InterruptedException {
        // Makes at most 50 attempts, 20 ms apart, so it gives up after about a second of
        // connections that still succeed.
        for (int i = 0; i < 50; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                Thread.sleep(20);
            } catch (IOException e) {
                return true;
            }
        }
        return false;
    }

    @Test
    void firstAdminIsServedSecondRefusedAndForcefulLoginTakesOverIdleOne() throws Exception {
        // Each connects only once the one before has its answer: a session takes the slot when it connects.
        try (Wrapper.Client first = new Wrapper.Client(ADMIN_PORT)) {
            // The login reply names the session's kind, the client port and the charset, which is
            // ISO8859_1 because the test settings leave CharacterSet out.
            String reply = first.call(LOGIN);
            assertEquals("0", value(reply, "Status"));
            assertEquals("Admin", value(reply, "Port"));
            assertEquals(String.valueOf(CLIENT_PORT), value(reply, "ClientPort"));
            assertEquals("ISO8859_1", value(reply, "Charset"));
            try (Wrapper.Client second = new Wrapper.Client(ADMIN_PORT)) {
                // The wrapper refuses a second login while the first session is open, then closes
                // that connection.
                assertEquals("-1032", value(second.call(LOGIN), "Status"));
                assertTrue(second.closedByWrapper());
            }
            // The first session is idle once it waits for its next command.
            for (int i = 0; NGEjbClient.AdminThreadBusy && i < 500; i++) {
                Thread.sleep(10);
            }
            try (Wrapper.Client third = new Wrapper.Client(ADMIN_PORT)) {
                // ForcefulLogin Y takes the slot and closes the first session's connection.
                assertEquals("0", status(third, "AdminLogin", "<ForcefulLogin>Y</ForcefulLogin>"));
                assertTrue(first.closedByWrapper());
                assertEquals("0", status(third, "GetServerProperty", ""));
            }
        }
    }

    @Test
    void stopAndStartServerCloseAndReopenTheWrapperPort() throws Exception {
        try (Wrapper.Client admin = loggedIn()) {
            assertEquals("0", status(admin, "StopServer", ""));
            // Stopping the server must close the client port itself, not only refuse calls on it.
            assertTrue(refused(CLIENT_PORT));
            // With the port closed, TestClientSocket and a second StopServer return error statuses
            // instead of "0".
            assertEquals("-1001", status(admin, "TestClientSocket", ""));
            assertEquals("-1007", status(admin, "StopServer", ""));
            assertEquals("0", status(admin, "StartServer", ""));
            // A client call succeeds after StartServer, and starting a running server again gives
            // an error status.
            try (Wrapper.Client client = new Wrapper.Client(CLIENT_PORT)) {
                assertEquals("0", value(client.call(NGEjbClientTest.LIST), "Status"));
            }
            assertEquals("0", status(admin, "TestClientSocket", ""));
            assertEquals("-1016", status(admin, "StartServer", ""));
        }
    }

    @Test
    void changeServerPropertyRewritesSettingsAndGetServerPropertyShowsThem() throws Exception {
        try (Wrapper.Client admin = loggedIn()) {
            // The call's SocketTimeout and ServerPort are written to the settings file as
            // SocketTimeOut and WrapperPort, as the tags checked below show.
            assertEquals("0", status(admin, "ChangeServerProperty", "<SocketTimeout>45</SocketTimeout><ServerPort>23339</ServerPort>"));
            String settings = Files.readString(Wrapper.settings);
            // Besides the two changed values, each setting that Wrapper.start wrote must still be
            // in the rewritten file.
            for (String tag : List.of("<SocketTimeOut>45</", "<WrapperPort>23339</", "<AdminPort>" + ADMIN_PORT + "</",
                    "<WrapperIP>127.0.0.1</", "<AdminStart>Y</", "<Debug>Y</", "<ClientMaxConnAllowed>" + Wrapper.MAX_CONN + "</")) {
                assertTrue(settings.contains(tag), settings);
            }
            String reply = admin.call(call("GetServerProperty", ""));
            // Parsing the whole reply as a DOM also checks that it is well-formed XML.
            Document properties = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(reply)));
            assertEquals(String.valueOf(ADMIN_PORT), properties.getElementsByTagName("AdminPort").item(0).getTextContent());
            assertEquals("23339", properties.getElementsByTagName("ServerPort").item(0).getTextContent());
            assertEquals("45", properties.getElementsByTagName("SocketTimeout").item(0).getTextContent());
            // Puts the original timeout and port back, so later tests and the settings file see
            // them again; its status is not checked.
            status(admin, "ChangeServerProperty", "<SocketTimeout>" + Wrapper.TIMEOUT + "</SocketTimeout><ServerPort>" + CLIENT_PORT + "</ServerPort>");
            // A value that is not a number fails the call and ends the session, which frees the admin slot.
            admin.send(call("ChangeServerProperty", "<SocketTimeout>abc</SocketTimeout><ServerPort>" + CLIENT_PORT + "</ServerPort>"));
            assertTrue(admin.closedByWrapper());
        }
        // This login succeeds only if the failed call freed the admin slot.
        loggedIn().close();
    }

    @Test
    void otherServiceGetsTheServersAnswer() throws IOException {
        try (Wrapper.Client admin = loggedIn()) {
            String reply = admin.call(call("GetUserList", ""));
            assertEquals("GetUserList", value(reply, "Option"));
            assertEquals("-1028", value(reply, "Status"));
        }
    }
}
