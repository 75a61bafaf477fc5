/*
 * Runs the wrapper's socket front end: a single instance opens the client listener, an optional
 * admin listener and a timeout thread, and hands each accepted client to its own thread. Accepted
 * clients are counted per IP in a shared static table, where acceptAndInc gates new connections
 * and client threads call decrement as they leave. startServer and stopServer restart and tear
 * down the client listener and its thread group. The static admin methods coordinate a single
 * active admin session. The instance exists only after main has run, and getReference returns null
 * before that.
 */
package com.garlevel.wrapper;

import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;

public final class NGEjbClient {
    private static NGEjbClient ejbClient = null;
    private ServerSocket adminSocket, serverSocket;
    private short srvrPort, adminPort;
    private JTSServerSocket jtsSrvrSocket;
    private JTSAdminSocket jtsAdminSocket;
    private int socketTimeout;

    private ThreadGroup ngjtsThreadGroup;

    /**
     * Built with the initial thread group; the new group that startServer later creates is not
     * passed to it.
     */
    private NGTimeOut timeout;

    /**
     * AdminThreadStarted marks the single admin slot as taken, and AdminThreadBusy marks whether
     * its holder is working; the synchronized static methods below change them together.
     */
    public static boolean AdminThreadStarted = false;

    public static boolean AdminThreadBusy = false;

    /**
     * The socket and thread of the admin session that holds the slot, kept so a newer session can
     * close and replace it.
     */
    private static Socket AdminSocketRun;
    private static Thread AdminSocketThread;

    // Connection count per client IP
    private static Hashtable ClientSocketInfo = null;

    /**
     * Read once at construction and used only in the refusal log message; acceptAndInc fetches the
     * limit again on each call.
     */
    int AllowedNoOfConn;

    /**
     * Builds the single instance; the listener threads it starts keep the process running after
     * main returns.
     */
    public static void main(String args[]) throws IOException {
        ejbClient = new NGEjbClient();
    }

    /**
     * The admin listener opens first, then the client listener, then the timeout thread. A port
     * failure is logged and rethrown, so main fails, while a failure to start the timeout thread
     * is only logged.
     */
    private NGEjbClient() throws IOException {
        String admStart = NGOWrapperProp.getReference().getAdminStart();
        socketTimeout = NGOWrapperProp.getReference().getSocketTimeOut();

        AllowedNoOfConn = NGOWrapperProp.getReference().getClientMaxConnAllowed();

        ngjtsThreadGroup = new ThreadGroup("EjbThreadGroupClient");

        if (admStart.equalsIgnoreCase("Y")) {
            adminPort = NGOWrapperProp.getReference().getAdminPort();
            try {
                adminSocket = new ServerSocket(adminPort);
            } catch (IOException ex) {
                DatabaseTransactionServer.clientExceptionLog.debug("", ex);
                throw ex;
            }

            jtsAdminSocket = new JTSAdminSocket();
            jtsAdminSocket.start();

        }

        srvrPort = NGOWrapperProp.getReference().getWrapperPort();

        try {
            serverSocket = new ServerSocket(srvrPort);
        } catch (IOException ex) {
            DatabaseTransactionServer.clientExceptionLog.debug("", ex);
            // The admin listener started above is ended too, as stopServer ends the acceptor.
            if (adminSocket != null) {
                jtsAdminSocket.interrupt();
                adminSocket.close();
            }
            throw ex;
        }

        jtsSrvrSocket = new JTSServerSocket();
        jtsSrvrSocket.start();

        try {
            timeout = new NGTimeOut(ngjtsThreadGroup);
            timeout.start();
        } catch (Exception ex) {
            DatabaseTransactionServer.clientExceptionLog.debug("", ex);
        }
    }// Constructor

    public static NGEjbClient getReference() {
        return ejbClient;
    }

    /**
     * Valid only after stopServer has cleared jtsSrvrSocket. It opens a new listener on the same
     * port and a fresh thread group for clients accepted from then on. The new acceptor also
     * replaces the per-IP table, so earlier counts are dropped.
     */
    public void startServer() throws JTSException {
        if (jtsSrvrSocket == null) {
            try {

                serverSocket = new ServerSocket(srvrPort);
            } catch (IOException ex) {
                throw new JTSException(-1001, "Error in opening server.");
            }

            ngjtsThreadGroup = new ThreadGroup("EjbThreadGroupClient");

            jtsSrvrSocket = new JTSServerSocket();
            jtsSrvrSocket.start();
        } else {
            throw new JTSException(-1016, "Server already running.");
        }
    }

    /**
     * Interrupts the client threads, then drops the group, stops the acceptor and closes the
     * listening socket. Closing the socket is what unblocks accept; the acceptor then sees its
     * interrupt and leaves its loop.
     */
    public void stopServer() throws JTSException {
        int iactiveCount;
        Thread threadList[];
        if (ngjtsThreadGroup != null) {
            // activeCount is only an estimate, while enumerate returns how many threads it
            // actually stored, and that number bounds the loop below.
            iactiveCount = ngjtsThreadGroup.activeCount();
            ngjtsThreadGroup.interrupt();
            if (iactiveCount > 0) {
                threadList = new Thread[iactiveCount];
                iactiveCount = ngjtsThreadGroup.enumerate(threadList);

                while (iactiveCount-- > 0) {
                    threadList[iactiveCount].interrupt();
                }

                threadList = null;
            }
            try {
                // destroy throws IllegalThreadStateException while any thread in the group is
                // still alive; the exception is logged, the group field keeps its value, and the
                // rest of the shutdown still runs.
                ngjtsThreadGroup.destroy();
                ngjtsThreadGroup = null;
            } catch (IllegalThreadStateException ex) {
                DatabaseTransactionServer.clientExceptionLog.debug("", ex);
            }
            if (jtsSrvrSocket != null) {
                jtsSrvrSocket.interrupt();
                jtsSrvrSocket = null;
            }
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                    serverSocket = null;
                } catch (IOException ex) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", ex);
                }
            }
        } else {
            // Raised once a stopServer has destroyed the group and startServer has not run since.
            throw new JTSException(-1007, "Transaction server is not running.");
        }
    }

    /**
     * Accept loop for client connections; it runs until interrupted, then closes the socket it was
     * started on.
     */
    class JTSServerSocket extends Thread {
        // The socket this acceptor was started on. stopServer clears the field, and startServer
        // may open a new one before this thread ends.
        private final ServerSocket ownServerSocket = serverSocket;

        public void run() {
            try {
                Socket clientSocket = null;
                String clientID = null;
                // The per-IP table is created here, so counts start empty each time an acceptor
                // starts, and acceptAndInc and decrement work on this table.
                ClientSocketInfo = new Hashtable();
                String RemoteHostAddress = null;

                while (!isInterrupted()) {
                    try {
                        clientSocket = ownServerSocket.accept();
                        RemoteHostAddress = clientSocket.getInetAddress().getHostAddress();
                        // The client ID, the IP plus the remote port, names the client thread and
                        // tells apart several connections from one address in the logs.
                        clientID = RemoteHostAddress.trim() + ":" + clientSocket.getPort();
                        NGEjbClient.ConnLogFile("Connection Requested By Client :: " + RemoteHostAddress + " ::");

                        // Over the per-IP limit, the socket is closed at once and nothing is sent
                        // to the client.
                        if (!acceptAndInc(RemoteHostAddress)) {
                            NGEjbClient.ConnLogFile("The number of connections for client :: " + RemoteHostAddress + " :: has exceeded the specified limit of ::" + AllowedNoOfConn);
                            clientSocket.close();
                            clientSocket = null;
                        } else {
                            // socketTimeout is in minutes, while setSoTimeout takes milliseconds,
                            // so 20 becomes 1,200,000. The default of 15 minutes is also stored
                            // back into the field.
                            socketTimeout = (socketTimeout == 0 ? 15 : socketTimeout);
                            clientSocket.setSoTimeout(socketTimeout * 60 * 1000);

                            (new NGClientThread(ngjtsThreadGroup, clientSocket, clientID)).start();
                            // The client thread owns the socket now.
                            clientSocket = null;
                        }
                    } catch (SocketException ex) {
                        // A failure for one client closes only that client's socket, and the loop
                        // goes on. If that close itself throws IOException, it reaches the outer
                        // catch and the acceptor ends.
                        DatabaseTransactionServer.clientExceptionLog.debug("", ex);
                        if (clientSocket != null) {
                            clientSocket.close();
                            clientSocket = null;
                        }
                    } catch (IOException ex) {
                        DatabaseTransactionServer.clientExceptionLog.debug("", ex);
                        if (clientSocket != null) {
                            clientSocket.close();
                            clientSocket = null;
                        }
                    } catch (Exception ex) {
                        DatabaseTransactionServer.clientExceptionLog.debug("", ex);
                        if (clientSocket != null) {
                            clientSocket.close();
                            clientSocket = null;
                        }
                    }

                }//while

                ownServerSocket.close();

                if (clientSocket != null) {
                    clientSocket.close();
                }

            } catch (SocketException ex) {
                DatabaseTransactionServer.clientExceptionLog.debug("", ex);
            } catch (IOException ex) {
                DatabaseTransactionServer.clientExceptionLog.debug("", ex);
            } catch (Exception ex) {
                DatabaseTransactionServer.clientExceptionLog.debug("", ex);
            }

        }
    } //JTSServerSocket - Nested Class

    /**
     * Accepts admin connections and starts an NGAdminManager for each one, with a fixed read
     * timeout of 30 minutes (1,800,000 ms).
     */
    class JTSAdminSocket extends Thread {

        public void run() {

            try {
                Socket clientSocket = null;

                while (!isInterrupted()) {
                    try {
                        clientSocket = adminSocket.accept();

                        clientSocket.setSoTimeout(30 * 60 * 1000);
                        (new NGAdminManager(clientSocket)).start();
                    } catch (Exception ex) {
                        DatabaseTransactionServer.clientExceptionLog.debug("", ex);
                        if (clientSocket != null) {
                            clientSocket.close();
                            clientSocket = null;
                        }
                    } catch (Error ex) {
                        // Errors are caught here as well, so an Error raised while handling one
                        // admin connection leaves the admin listener running.
                        DatabaseTransactionServer.clientExceptionLog.debug("", ex);
                        if (clientSocket != null) {
                            clientSocket.close();
                            clientSocket = null;
                        }
                    }
                }

                adminSocket.close();

                if (clientSocket != null) {
                    clientSocket.close();
                }
            } catch (SocketException ex) {
                DatabaseTransactionServer.clientExceptionLog.debug("", ex);
            } catch (IOException ex) {
                DatabaseTransactionServer.clientExceptionLog.debug("", ex);
            } catch (Exception ex) {
                DatabaseTransactionServer.clientExceptionLog.debug("", ex);
            }
        }
    } //JTSAdminSocket - Nested Class

    /**
     * Claims the admin slot only when no session holds it. The first caller wins, and later
     * callers get false until the slot is freed or taken over.
     */
    public static synchronized boolean isAssignAdmin(Socket clientSocket, Thread adminTh) {
        if (AdminThreadStarted)
            return false;
        AdminThreadStarted = true;
        AdminThreadBusy = true;
        AdminSocketRun = clientSocket;
        AdminSocketThread = adminTh;
        return true;
    }

    /**
     * Takes over the slot when its holder is idle. The old socket is closed, and its thread is
     * interrupted and joined, so this call waits for that thread to end before the new socket and
     * thread are recorded. A failure in any of these steps is logged and the takeover continues.
     * When the holder is busy, nothing changes and false is returned.
     */
    public static synchronized boolean ifAdminNotBusyThenSet(Socket clientSocket, Thread adminTh) {
        if (!AdminThreadBusy) {
            try {
                AdminSocketRun.close();
            } catch (Exception ex) {
                DatabaseTransactionServer.clientExceptionLog.debug("", ex);
            }
            try {
                AdminSocketThread.interrupt();
            } catch (Exception ex) {
                DatabaseTransactionServer.clientExceptionLog.debug("", ex);
            }
            try {
                AdminSocketThread.join();
            } catch (Exception ex) {
                DatabaseTransactionServer.clientExceptionLog.debug("", ex);
            }
            AdminThreadStarted = true;
            AdminThreadBusy = true;
            AdminSocketRun = clientSocket;
            AdminSocketThread = adminTh;
            return true;
        } else
            return false;
    }

    /**
     * Frees the slot entirely, so the next isAssignAdmin call succeeds.
     */
    public static synchronized void setAdminThreadStartedBusyFalse() {
        AdminThreadStarted = false;
        AdminThreadBusy = false;
    }

    /**
     * Lets the holder mark itself idle, which allows ifAdminNotBusyThenSet to replace it.
     */
    public static synchronized void setAdminThreadBusy(boolean busy) {
        AdminThreadBusy = busy;
    }

    // Counts the connections from one IP
    public static synchronized boolean acceptAndInc(String RemoteHostAddress) {

        // The limit is fetched on every call, and zero or a negative value means no limit. With a
        // limit of 3, an IP already holding 3 connections is refused, one holding 2 goes to 3, and
        // an unseen IP starts at 1.
        int AllowedNoOfConn = NGOWrapperProp.getReference().getClientMaxConnAllowed();
        int NoOfConnNow = 0;

        if (ClientSocketInfo.containsKey(RemoteHostAddress)) {
            NoOfConnNow = (Integer) ClientSocketInfo.get(RemoteHostAddress);
            if (AllowedNoOfConn > 0 && NoOfConnNow >= AllowedNoOfConn) // Limit reached: the connection is refused
            {
                return false;
            }
        }
        ClientSocketInfo.put(RemoteHostAddress, new Integer(++NoOfConnNow));
        NGEjbClient.ConnLogFile("\nConnected:: Present no of connections from IP:" + RemoteHostAddress + " are: " + NoOfConnNow + "::");
        return true;
    }

    // This is for Decrementing the active connections for one Client
    public static synchronized void decrement(String RemoteHostAddress) {
        // An unknown IP is ignored without logging, and a count already at 0 stays there, so extra
        // calls cannot drive it negative.
        if (ClientSocketInfo.containsKey(RemoteHostAddress)) {
            int NoOfConnNow = (Integer) ClientSocketInfo.get(RemoteHostAddress);
            if (NoOfConnNow > 0) {
                ClientSocketInfo.put(RemoteHostAddress, new Integer(--NoOfConnNow));
            }
            NGEjbClient.ConnLogFile("\nDisconnected:: Present no of connections from IP :" + RemoteHostAddress + " are:  " + NoOfConnNow + "::");
        }
    }

    /**
     * Logging failures go to the exception log instead of reaching the caller, such as the accept
     * loop.
     */
    private static void ConnLogFile(String DataToDump) {
        try {

            DatabaseTransactionServer.connectionLog.debug(DataToDump);

        } catch (Exception ioe) {
            DatabaseTransactionServer.clientExceptionLog.debug("", ioe);
        }
    }

}
