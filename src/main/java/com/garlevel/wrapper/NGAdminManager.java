/*
 * Serves one administrative connection on its own thread by exchanging length-prefixed XML
 * messages over a socket. run first tries to claim the admin slot through NGEjbClient and answers
 * the opening request with a handshake reply that reports whether the claim worked. If the claim
 * held, run then calls readOption in a loop, and each call reads one request. StopServer,
 * StartServer and TestClientSocket are handled here, the two server-property requests are edited
 * or prepared here, and every other request goes to a shared NGOAdminClient. readData and
 * writeData frame each message as a four-byte length followed by bytes in the configured character
 * set; the first exception out of readOption ends the loop, frees the slot and closes the streams
 * and socket.
 */
package com.garlevel.wrapper;

import com.garlevel.omni.jts.client.NGOAdminClient;
import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.NGOFindService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Locale;

/**
 * Each instance owns one accepted socket, and the constructor opens both streams before the thread
 * starts, because readData and writeData use them directly.
 */
public final class NGAdminManager extends Thread {

    /**
     * Set by the constructor and passed to NGEjbClient when claiming the admin slot; run nulls it
     * once the socket is closed.
     */
    Socket adminSocket = null;
    static final int CHUNK_SIZE = 512;
    /**
     * Static, so every admin thread forwards its requests through this one client instance.
     */
    static NGOAdminClient adminClient = new NGOAdminClient();

    /**
     * Wraps both socket streams in buffered data streams. Any failure, even an Error, is logged
     * and rethrown as JTSException -94008, so the caller sees one error code.
     */
    NGAdminManager(Socket admSocket) throws IOException, JTSException {
        adminSocket = admSocket;
        try {
            xmlDataInputStream = new DataInputStream(new BufferedInputStream(adminSocket.getInputStream()));
            xmlDataOutputStream = new DataOutputStream(new BufferedOutputStream(adminSocket.getOutputStream()));
        } catch (IOException ioex) {
            DatabaseTransactionServer.clientExceptionLog.debug("", ioex);
            throw new JTSException(-94008, ioex.getMessage());
        } catch (Exception e) {
            DatabaseTransactionServer.clientExceptionLog.debug("", e);
            throw new JTSException(-94008, e.getMessage());
        } catch (Error e) {
            DatabaseTransactionServer.clientExceptionLog.debug("", e);
            throw new JTSException(-94008, e.getMessage());
        }
    }

    /**
     * Handles exactly one request. The busy flag is cleared only while blocked in readData and set
     * again once a request has arrived. Read or parse failures clear both slot flags and throw.
     * StopServer, StartServer and TestClientSocket report their failures in the reply and return,
     * so the session goes on; the other services throw, which ends the session in run.
     */
    public void readOption() throws JTSException {

        String inputXML = null;
        XMLParser parser = null;
        String serviceName = null;
        String outputXML = null;
        try {
            NGEjbClient.setAdminThreadBusy(false);
            inputXML = readData();
            NGEjbClient.setAdminThreadBusy(true);
            parser = new XMLParser(inputXML);
            serviceName = parser.getServiceName('A');
        } catch (IOException e) {
            NGEjbClient.AdminThreadStarted = false;
            NGEjbClient.AdminThreadBusy = false;
            throw new JTSException(-1001, e.getMessage());
        } catch (StringIndexOutOfBoundsException e) {
            NGEjbClient.AdminThreadStarted = false;
            NGEjbClient.AdminThreadBusy = false;
            throw new JTSException(-1028, "Service is not supported.");
        } catch (Exception e) {
            NGEjbClient.AdminThreadStarted = false;
            NGEjbClient.AdminThreadBusy = false;
            throw new JTSException(-1001, e.getMessage());
        } catch (Error e) {
            NGEjbClient.AdminThreadStarted = false;
            NGEjbClient.AdminThreadBusy = false;
            throw new JTSException(-1001, e.getMessage());
        }

        // Matching below is case-insensitive after trimming, so " stopserver " selects the
        // StopServer branch; a blank name is rejected just like an unparsable one.
        serviceName = serviceName.trim();
        if (serviceName.equals("")) {
            NGEjbClient.AdminThreadStarted = false;
            NGEjbClient.AdminThreadBusy = false;
            throw new JTSException(-1028, "Service is not supported.");
        } else if (serviceName.equalsIgnoreCase("StopServer")) {
            // The reply is Status 0 on success, the JTSException's own code if stopServer throws
            // one, and -1001 for anything else. An IOException while sending the error reply is
            // logged, and readOption then returns normally.
            try {
                NGEjbClient.getReference().stopServer();
                writeData(generateXML("StopServer"));
            } catch (JTSException e) {
                try {
                    writeData(generateXML("StopServer", e.getErrorCode()+""));
                } catch (IOException ex) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", ex);
                } catch (Exception ex) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", ex);
                } catch (Error ex) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", ex);
                }
            } catch (IOException ex) {
                DatabaseTransactionServer.clientExceptionLog.debug("", ex);
                try {
                    writeData(generateXML("StopServer", "-1001"));
                } catch (IOException e) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", e);
                }
            } catch (Exception ex) {
                DatabaseTransactionServer.clientExceptionLog.debug("", ex);
                try {
                    writeData(generateXML("StopServer", "-1001"));
                } catch (IOException e) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", e);
                } catch (Exception e) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", e);
                } catch (Error e) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", e);
                }
            } catch (Error ex) {
                DatabaseTransactionServer.clientExceptionLog.debug("", ex);
                try {
                    writeData(generateXML("StopServer", "-1001"));
                } catch (IOException e) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", e);
                } catch (Exception e) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", e);
                } catch (Error e) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", e);
                }
            }
        } else if (serviceName.equalsIgnoreCase("StartServer")) {
            // Same reply rules as StopServer: Status 0, the JTSException's code, or -1001.
            try {
                NGEjbClient.getReference().startServer();
                writeData(generateXML("StartServer"));
            } catch (JTSException e) {
                try {
                    writeData(generateXML("StartServer", e.getErrorCode()+""));
                } catch (IOException ex) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", ex);
                } catch (Exception ex) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", ex);
                } catch (Error ex) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", ex);
                }
            } catch (IOException ex) {
                try {
                    writeData(generateXML("StartServer", "-1001"));
                } catch (IOException e) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", e);
                } catch (Exception e) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", e);
                } catch (Error e) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", e);
                }
            } catch (Exception ex) {
                try {
                    writeData(generateXML("StartServer", "-1001"));
                } catch (IOException e) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", e);
                } catch (Exception e) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", e);
                } catch (Error e) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", e);
                }
            } catch (Error ex) {
                try {
                    writeData(generateXML("StartServer", "-1001"));
                } catch (IOException e) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", e);
                } catch (Exception e) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", e);
                } catch (Error e) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", e);
                }
            }
        } else if (serviceName.equalsIgnoreCase("TestClientSocket")) {
            // Checks that the wrapper's client port accepts connections by connecting to it from
            // this host and closing the socket at once.
            Socket client = null;
            int error = 0;
            try {
                client = new Socket(InetAddress.getLocalHost().getHostAddress(), NGOWrapperProp.getReference().getWrapperPort());
                client.close();
                writeData(generateXML("TestClientSocket"));
            } catch (IOException e) {
                error = -1001;
                DatabaseTransactionServer.clientExceptionLog.debug("", e);
            } catch (Exception e) {
                error = -1001;
                DatabaseTransactionServer.clientExceptionLog.debug("", e);
            } catch (Error e) {
                error = -1001;
                DatabaseTransactionServer.clientExceptionLog.debug("", e);
            } finally {
                client = null;
                try {
                    if (error != 0) {
                        writeData(generateXML("TestClientSocket", error+""));
                    }
                } catch (IOException e) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", e);
                } catch (Exception e) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", e);
                } catch (Error e) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", e);
                }
            }
        } else if (serviceName.equalsIgnoreCase("GetServerProperty")) {
            // The property list comes from the forwarded call, but the AdminPort and ServerPort
            // values are replaced with this wrapper's own admin and wrapper ports before the reply
            // is sent.
            try {
                outputXML = adminClient.ngoExecuteCall(inputXML);
                XMLParser toParse = new XMLParser(outputXML);
                int startIndex = toParse.getStartIndex("AdminPort", 0, 0);
                int endIndex = toParse.getEndIndex("AdminPort", startIndex, 0);
                // 11 and 12 are the lengths of "<AdminPort>" and "</AdminPort>". startIndex less
                // 11 keeps the text before the opening tag, and endIndex plus 12 resumes after the
                // closing tag, given a startIndex just past the opening tag and an endIndex at the
                // closing tag. For "<A><AdminPort>80</AdminPort></A>", startIndex 14 gives the
                // prefix "<A>" and endIndex 16 gives the suffix "</A>".
                outputXML = outputXML.substring(0, startIndex - 11).trim()
                        + "<AdminPort>"
                        + NGOWrapperProp.getReference().getAdminPort()
                        + "</AdminPort>"
                        + outputXML.substring(endIndex + 12).trim();
                // The parser is pointed at the text already edited, since the AdminPort splice
                // shifted every later offset.
                toParse.setInputXML(outputXML);
                startIndex = toParse.getStartIndex("ServerPort", 0, 0);
                endIndex = toParse.getEndIndex("ServerPort", startIndex, 0);
                // Same splice for ServerPort, whose tags are 12 and 13 characters long.
                outputXML = outputXML.substring(0, startIndex - 12).trim()
                        + "<ServerPort>"
                        + NGOWrapperProp.getReference().getWrapperPort()
                        + "</ServerPort>"
                        + outputXML.substring(endIndex + 13).trim();
                writeData(outputXML);
                toParse.setInputXML(null);
                toParse = null;
            } catch (IOException ex) {
                DatabaseTransactionServer.clientExceptionLog.debug("", ex);
                throw new JTSException(-1005, "Connection has been Closed.");
            } catch (Exception e) {
                DatabaseTransactionServer.clientExceptionLog.debug("", e);
                throw new JTSException(-1001, e.getMessage());
            } catch (Error e) {
                DatabaseTransactionServer.clientExceptionLog.debug("", e);
                throw new JTSException(-1001, e.getMessage());
            }
        } else if (serviceName.equalsIgnoreCase("ChangeServerProperty")) {
            try {
                // The wrapper's own SocketTimeout and ServerPort change before the request is
                // forwarded, so a later failure in the forward or the reply leaves the local
                // change in place.
                NGOWrapperProp.getReference().changeWrapProp(parser.getValueOf("SocketTimeout"), parser.getValueOf("ServerPort"));
                outputXML = adminClient.ngoExecuteCall(inputXML);
                writeData(outputXML);
            } catch (IOException ex) {
                DatabaseTransactionServer.clientExceptionLog.debug("", ex);
                throw new JTSException(-1005, "Connection has been Closed.");
            } catch (Exception e) {
                DatabaseTransactionServer.clientExceptionLog.debug("", e);
                throw new JTSException(-1001, e.getMessage());
            } catch (Error e) {
                DatabaseTransactionServer.clientExceptionLog.debug("", e);
                throw new JTSException(-1001, e.getMessage());
            }
        } else {
            // Every other service is forwarded unchanged. This call sits outside the try, so
            // anything it throws leaves readOption as it is and ends the session in run.
            outputXML = adminClient.ngoExecuteCall(inputXML);
            try {
                writeData(outputXML);
            } catch (IOException ex) {
                DatabaseTransactionServer.clientExceptionLog.debug("", ex);
                throw new JTSException(-1005, "Connection has been Closed.");
            } catch (Exception e) {
                DatabaseTransactionServer.clientExceptionLog.debug("", e);
                throw new JTSException(-1001, e.getMessage());
            } catch (Error e) {
                DatabaseTransactionServer.clientExceptionLog.debug("", e);
                throw new JTSException(-1001, e.getMessage());
            }
        }
    }
    /**
     * Opened by the constructor; run closes and nulls both when the session ends.
     */
    DataInputStream xmlDataInputStream;
    DataOutputStream xmlDataOutputStream;

    /**
     * Reads one frame: a four-byte big-endian length, then that many bytes, decoded with the
     * configured character set. A length over 1048576 is rejected with -1037 before any buffer is
     * allocated, and a length of 0 gives an empty string.
     */
    public String readData() throws IOException, JTSException {

         int dataRead = xmlDataInputStream.readInt();
         
         if(dataRead > 1024 * 1024){
             throw new JTSException(-1037,"Corrupted data found in socket stream. Terminating socket connection.");
         }
         byte input_buffer[] = new byte[dataRead];
         
         if(dataRead > 0){
              int bytes_received = -1;
              int off = 0;
              // read may return fewer bytes than asked, so the loop moves off forward and asks
              // only for what remains. With a length of 300 and a first read of 200, the second
              // call reads up to 100 bytes at offset 200. A -1 before the frame is complete
              // becomes an EOFException.
              do{
                bytes_received = xmlDataInputStream.read(input_buffer,off, dataRead);
                if(bytes_received == -1) 
                    throw new EOFException();
                off += bytes_received;
                dataRead -= bytes_received;
              }while(dataRead > 0);
              
         }
        
        String strDebug = NGOWrapperProp.getReference().getDebugMode();
        String strInputXml = new String(input_buffer, NGOWrapperProp.getReference().getCharacterSet());
        // The full request is logged only when the debug mode is Y, in any case.
        if (strDebug.equalsIgnoreCase("Y")) {
            DatabaseTransactionServer.connectionLog.debug("Admin request:: " + strInputXml);
        }

        return strInputXml;
    }

    /**
     * Writes the matching frame. The length is the encoded byte count from getBytes, not the
     * string length, so with a multi-byte character set a 10-character reply can be framed as more
     * than 10 bytes.
     */
    public void writeData(String strOutputXml) throws IOException {

        byte[] output_buffer = null;
     
        output_buffer = strOutputXml.getBytes(NGOWrapperProp.getReference().getCharacterSet());
          
       int buffer_length = output_buffer.length;
       xmlDataOutputStream.writeInt(buffer_length);
       xmlDataOutputStream.write(output_buffer, 0, buffer_length);
        String strDebug = NGOWrapperProp.getReference().getDebugMode();
        if (strDebug.equalsIgnoreCase("Y")) {
            DatabaseTransactionServer.connectionLog.debug("Admin reply:: " + strOutputXml);
        }
        // The stream is buffered, so the whole frame goes out on this flush, after the optional
        // log.
        xmlDataOutputStream.flush();

    }

    /**
     * Runs the whole session: claims the admin slot, answers the handshake, serves requests, then
     * releases the slot and closes everything.
     */
    @Override
    public void run() {

        String serviceName = null;
        StringBuffer strOutputBuffer = new StringBuffer();
        String inputXML = null;
        boolean adminConnected = false;
        boolean isValid = true;
        XMLGenerator generator = null;
        XMLParser parser = null;


        // isAssignAdmin decides whether this connection gets the admin slot. When it does not, the
        // handshake is still answered, either with an error status or with a forceful takeover.
        if (!NGEjbClient.isAssignAdmin(adminSocket, this)) {
            isValid = false;
        } else {
            adminConnected = true;
        }

        try {
            inputXML = readData();
            parser = new XMLParser(inputXML);
            serviceName = parser.getServiceName('A');
            // ForcefulLogin defaults to N, and only its first letter, upper-cased in the English
            // locale, is checked. An empty value makes charAt throw
            // StringIndexOutOfBoundsException, and that also counts as N.
            char ForcefulLoginFlag = 'N';
            try {
                ForcefulLoginFlag = (parser.getValueOf("ForcefulLogin").trim().toUpperCase(Locale.ENGLISH)).charAt(0);
            } catch (StringIndexOutOfBoundsException e) {
                ForcefulLoginFlag = 'N';
            }
            generator = new XMLGenerator();
            // The handshake reply carries the server's service info, the literal port name Admin,
            // the wrapper's client port and the character set in use, followed by a Status chosen
            // below.
            strOutputBuffer.append(generator.createOutputFile(serviceName));
            NGOFindService findService = new NGOFindService();
            strOutputBuffer.append(findService.getServiceInfo());
            strOutputBuffer.append("<Port>Admin</Port>");
            strOutputBuffer.append("<ClientPort>");
            strOutputBuffer.append(NGOWrapperProp.getReference().getWrapperPort());
            strOutputBuffer.append("</ClientPort>");
            strOutputBuffer.append("<Charset>");
            strOutputBuffer.append(NGOWrapperProp.getReference().getCharacterSet());
            strOutputBuffer.append("</Charset>");
            findService = null;
            if (isValid) {
                strOutputBuffer.append(generator.writeValueOf("Status", "0"));
            } else {
                // Without the slot, a forceful login can still take it if ifAdminNotBusyThenSet
                // succeeds, which gives Status 0. Otherwise the reply is -1034 when forcing fails
                // and -1032 when no force was asked. In both error cases isValid stays false, so
                // the loop below never runs and the connection closes after the reply.
                if (ForcefulLoginFlag == 'Y') {
                    if (!NGEjbClient.ifAdminNotBusyThenSet(adminSocket, this)) {
                        strOutputBuffer.append(generator.writeValueOf("Status", "-1034"));
                        strOutputBuffer.append(generator.writeValueOf("Error", "The other Client is Busy. Try After some Time."));
                    } else {
                        adminConnected = true;
                        isValid = true;
                        strOutputBuffer.append(generator.writeValueOf("Status", "0"));
                    }
                } else {
                    strOutputBuffer.append(generator.writeValueOf("Status", "-1032"));
                    strOutputBuffer.append(generator.writeValueOf("Error", "Another Client is already connected. Try After some Time."));
                }
            }

            strOutputBuffer.append(generator.closeOutputFile(serviceName));
            writeData(strOutputBuffer.toString());
        } catch (Exception e) {
            DatabaseTransactionServer.clientExceptionLog.debug("", e);
            if (adminConnected) {
                NGEjbClient.setAdminThreadStartedBusyFalse();
            }
            isValid = false;
            try {
                writeData(generateXML(serviceName, "-1001"));
            } catch (IOException f) {
                DatabaseTransactionServer.clientExceptionLog.debug("", f);
            } catch (Exception f) {
                DatabaseTransactionServer.clientExceptionLog.debug("", f);
            } catch (Error f) {
                DatabaseTransactionServer.clientExceptionLog.debug("", f);
            }
        } catch (Error e) {
            DatabaseTransactionServer.clientExceptionLog.debug("", e);
            if (adminConnected) {
                NGEjbClient.setAdminThreadStartedBusyFalse();
            }
            isValid = false;
            try {
                writeData(generateXML(serviceName, "-1001"));
            } catch (IOException f) {
                DatabaseTransactionServer.clientExceptionLog.debug("", f);
            } catch (Exception f) {
                DatabaseTransactionServer.clientExceptionLog.debug("", f);
            } catch (Error f) {
                DatabaseTransactionServer.clientExceptionLog.debug("", f);
            }
        }

        // Serve requests until the first failure, then close the connection
        while (true) {
            if (isValid) {
                try {
                    readOption();
                    // Yields between requests so other threads get a turn; continue loops back, so
                    // the break is reached only after an exception or when isValid is false.
                    Thread.yield();
                    continue;
                } catch (JTSException e) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", e);
                } catch (Exception e) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", e);
                } catch (Error e) {
                    DatabaseTransactionServer.clientExceptionLog.debug("", e);
                }
            }
            break;
        }
        // A session that ends on a failure frees the admin slot, as a failed read does. The
        // fields are set directly, as there: a forceful login holds the lock while it joins this
        // thread.
        if (adminConnected) {
            NGEjbClient.AdminThreadStarted = false;
            NGEjbClient.AdminThreadBusy = false;
        }
        // Streams are closed before the socket, and each field is nulled once closed. After an
        // exception, the finally block therefore retries only what the first pass left open.
        try {
            if (xmlDataInputStream != null) {
                xmlDataInputStream.close();
            
                xmlDataInputStream = null;
            }
            if (xmlDataOutputStream !=null) {
                xmlDataOutputStream.close();
                xmlDataOutputStream = null;
            }

         
            if (adminSocket != null) {
                adminSocket.close();
                adminSocket = null;
            }

        } catch (IOException e) {
            DatabaseTransactionServer.clientExceptionLog.debug("", e);
        } catch (Exception e) {
            DatabaseTransactionServer.clientExceptionLog.debug("", e);
        } catch (Error e) {
            DatabaseTransactionServer.clientExceptionLog.debug("", e);
        } finally {
            try {
                if (xmlDataInputStream != null) {
                    xmlDataInputStream.close();
              
                    xmlDataInputStream = null;
                }

                if (xmlDataOutputStream !=null) {
                    xmlDataOutputStream.close();
                    xmlDataOutputStream = null;
                }

                if (adminSocket != null) {
                    adminSocket.close();
                    adminSocket = null;
                }

            } catch (IOException e) {
                DatabaseTransactionServer.clientExceptionLog.debug("", e);
            } catch (Exception e) {
                DatabaseTransactionServer.clientExceptionLog.debug("", e);
            } catch (Error e) {
                DatabaseTransactionServer.clientExceptionLog.debug("", e);
            }
        }
    }

    /**
     * Builds the success reply: the service's opening element for type A, Status 0, and the
     * closing element. If XMLGenerator throws, the exception is logged and whatever was built so
     * far is returned, which may be empty.
     */
    public String generateXML(String serviceName) {
        StringBuffer outputXML = new StringBuffer();
        XMLGenerator generator = null;
        try {
            generator = new XMLGenerator();
            outputXML.append(generator.createOutputFile(serviceName, 'A'));
            outputXML.append(generator.writeValueOf("Status", String.valueOf(0)));
            outputXML.append(generator.closeOutputFile(serviceName));
        } catch (Exception e) {
            DatabaseTransactionServer.clientExceptionLog.debug("", e);
        } finally {
            generator = null;
        }
        return outputXML.toString();
    }

    /**
     * Works like the one-argument form but writes the given status string, such as -1001 or a
     * JTSException's code, instead of 0.
     */
    private String generateXML(String serviceName, String sStatus) {
        StringBuffer outputXML = new StringBuffer();
        XMLGenerator generator = null;
        try {
            generator = new XMLGenerator();
            outputXML.append(generator.createOutputFile(serviceName, 'A'));
            outputXML.append(generator.writeValueOf("Status", sStatus));
            outputXML.append(generator.closeOutputFile(serviceName));
        } catch (Exception e) {
            DatabaseTransactionServer.clientExceptionLog.debug("", e);
        } finally {
            generator = null;
        }
        return outputXML.toString();
    }
}
