package com.garlevel.wrapper;

import com.garlevel.omni.jts.cmgr.XMLParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static com.garlevel.wrapper.Wrapper.ADMIN_PORT;
import static com.garlevel.wrapper.Wrapper.CLIENT_PORT;
import static com.garlevel.wrapper.Wrapper.LOG;
import static com.garlevel.wrapper.Wrapper.call;
import static com.garlevel.wrapper.Wrapper.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The start, client calls, the per-client limit, the connection refresh and the Debug log. */
class NGEjbClientTest {
    static final String LIST = call("NGOGetListOfCabinets", "");

    @BeforeAll
    static void start() throws IOException {
        Wrapper.start();
    }

    @Test
    void startOpensBothPortsAndRefresherAndDefaultsMissingTag() throws Exception {
        try (Wrapper.Client client = new Wrapper.Client(CLIENT_PORT); Wrapper.Client admin = new Wrapper.Client(ADMIN_PORT)) {
            assertEquals("0", value(client.call(LIST), "Status"));
        }
        // The charset falls back to ISO8859_1 because the test settings leave CharacterSet out.
        assertEquals("ISO8859_1", NGOWrapperProp.getReference().getCharacterSet());
        // Starting the wrapper also starts a refresher thread named NGTimeOut.
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("NGTimeOut")));
        // Without a settings file every setting takes its default.
        Path empty = Files.createTempDirectory("empty");
        // setProperty returns the old location, which the finally block restores so later reads
        // find the test settings again.
        String location = System.setProperty("Omni_Config_Location", empty.toString());
        try {
            NGOWrapperProp defaults = new NGOWrapperProp();
            assertEquals(3333, defaults.getWrapperPort());
            assertEquals("N", defaults.getAdminStart());
        } finally {
            System.setProperty("Omni_Config_Location", location);
        }
        // A start whose wrapper port is taken ends, closing the admin port it opened first.
        Files.writeString(Files.createDirectory(empty.resolve("ngdbini")).resolve("NGOWrapper.xml"), "<WrapperInfo><AdminPort>"
                + (ADMIN_PORT + 1) + "</AdminPort><WrapperPort>" + CLIENT_PORT + "</WrapperPort><AdminStart>Y</AdminStart></WrapperInfo>");
        // Runs NGEjbClient's main in a separate JVM with the same classpath and discards its
        // output. The test passes only if that JVM exits within 30 s; destroyForcibly ends it if
        // it hangs, so it cannot keep holding a port.
        Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "-DOmni_Config_Location=" + empty, NGEjbClient.class.getName())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            assertTrue(start.waitFor(30, TimeUnit.SECONDS));
        } finally {
            start.destroyForcibly();
        }
    }

    @Test
    void callsOnOneConnectionGetServerAnswersAndEmptyOptionGetsEmptyReply() throws IOException {
        try (Wrapper.Client client = new Wrapper.Client(CLIENT_PORT)) {
            // One connection serves several calls in turn. An empty Option gets a zero-length
            // reply, and the cabinets stay connected for the later list.
            assertEquals("0", value(client.call(call("NGOConnectCabinet", "<CabinetName>alpha</CabinetName>")), "Status"));
            assertEquals("", client.call(call("", "")));
            assertEquals("beta", value(client.call(call("NGOConnectCabinet", "<CabinetName>beta</CabinetName>")), "CabinetName"));
            String list = client.call(LIST);
            assertTrue(list.contains("<CabinetName>alpha</CabinetName>") && list.contains("<CabinetName>beta</CabinetName>"), list);
            // NGOCloseConnection gets no reply; the wrapper ends the connection instead.
            client.send(call("NGOCloseConnection", ""));
            assertTrue(client.closedByWrapper());
        }
    }

    @Test
    void connectionOverLimitIsClosedAndClosingOneFreesItsPlace() throws IOException {
        // These two connections fill the limit of MAX_CONN = 2, so the third is closed at once and
        // the limit is logged.
        try (Wrapper.Client first = new Wrapper.Client(CLIENT_PORT); Wrapper.Client second = new Wrapper.Client(CLIENT_PORT)) {
            assertEquals("0", value(first.call(LIST), "Status"));
            assertEquals("0", value(second.call(LIST), "Status"));
            try (Wrapper.Client over = new Wrapper.Client(CLIENT_PORT)) {
                assertTrue(over.closedByWrapper());
            }
            assertTrue(LOG.stream().anyMatch(line -> line.contains("has exceeded the specified limit of ::" + Wrapper.MAX_CONN)));
            // Once the wrapper has closed the first connection, a new one is served.
            first.close();
            try (Wrapper.Client next = new Wrapper.Client(CLIENT_PORT)) {
                assertEquals("0", value(next.call(LIST), "Status"));
            }
        }
    }

    @Test
    void refreshUpdatesEveryConnectedCabinet() throws Exception {
        try (Wrapper.Client client = new Wrapper.Client(CLIENT_PORT)) {
            client.call(call("NGOConnectCabinet", "<CabinetName>gamma</CabinetName>"));
            client.call(call("NGOConnectCabinet", "<CabinetName>delta</CabinetName>"));
            // Refreshes every connected cabinet in the list, including those from other tests, by
            // calling UpdateConnection directly on a new NGTimeOut.
            new NGTimeOut(null).UpdateConnection(new XMLParser(client.call(LIST)).createList("Cabinets", "CabinetStructure"));
            String list = client.call(LIST);
            String duration = "<Duration>15</Duration>"; // SocketTimeOut 0 is taken as 15 minutes
            // Each CabinetStructure must now hold the refreshed Duration. With the -1 limit, split
            // gives one piece more than there are matches, for example 3 pieces for 2 cabinets.
            assertEquals(new XMLParser(list).getNoOfFields("CabinetStructure"), list.split(duration, -1).length - 1, list);
        }
    }

    @Test
    void debugLogsEachRequestAndReply() throws IOException {
        try (Wrapper.Client client = new Wrapper.Client(CLIENT_PORT); Wrapper.Client admin = new Wrapper.Client(ADMIN_PORT)) {
            String reply = client.call(LIST);
            // The admin login needs the slot to be free, which holds because every other test
            // closes its session.
            String adminReply = admin.call(NGAdminManagerTest.LOGIN);
            // Both ports log each request and reply word for word, with the admin port's lines
            // marked "Admin".
            assertTrue(LOG.contains("Request:: " + LIST) && LOG.contains("Reply:: " + reply));
            assertTrue(LOG.contains("Admin request:: " + NGAdminManagerTest.LOGIN) && LOG.contains("Admin reply:: " + adminReply));
        }
    }
}
