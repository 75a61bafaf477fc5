/*
 * Serves one client socket on its own thread, exchanging length-prefixed text messages until the
 * client asks to close or the stream fails. The constructor wraps the socket in buffered data
 * streams. run then loops: it reads a request with readData, routes it through the call broker and
 * sends the reply with writeData. Both directions encode text in the charset from NGOWrapperProp.
 * The close request and each caught exception lower this client's connection count in NGEjbClient,
 * and the finally block closes the streams and socket.
 */
package com.garlevel.wrapper;

import com.garlevel.omni.jts.client.NGOXMLCallBroker;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

public final class NGClientThread extends Thread {
    NGOXMLCallBroker xmlCallBroker = new NGOXMLCallBroker();
    static final int CHUNK_SIZE = 512;
    DataInputStream xmlDataInputStream;
    DataOutputStream xmlDataOutputStream;

    Socket clientSocket;

    /**
     * Client IP as text, used as the key for this address's connection count in NGEjbClient.
     */
    String RemoteHostAddress;

    /**
     * The thread is created in the given group and named by the client ID, so stopServer can reach
     * it through the group. A stream failure here surfaces as JTSException -94008, and the thread
     * is never started.
     */
    NGClientThread(ThreadGroup threadGroup, Socket clientSocket, String strClientId) throws IOException, JTSException {
        super(threadGroup, strClientId);

        this.clientSocket = clientSocket;

        RemoteHostAddress = this.clientSocket.getInetAddress().getHostAddress();

        try {
            xmlDataInputStream = new DataInputStream(new BufferedInputStream(clientSocket.getInputStream()));
            xmlDataOutputStream = new DataOutputStream(new BufferedOutputStream(clientSocket.getOutputStream()));
        }
        catch(IOException ioex) {
            throw new JTSException(-94008, ioex.getMessage());
        }
    }//Constructor

    /**
     * Reads one message: a 4-byte big-endian length from readInt, then exactly that many bytes,
     * decoded with the configured charset. A zero length yields an empty string; a negative one
     * passes the size check and then fails at the array allocation.
     */
    public String readData() throws IOException, JTSException {
        int dataRead = xmlDataInputStream.readInt();

        // Reject length prefixes above 5 MB
        if(dataRead > 5242880) {
            throw new JTSException(-1037, "Corrupted data found in socket stream. Terminating socket connection.");
        }

        byte input_buffer[] = new byte[dataRead];

        if(dataRead > 0) {
            int bytes_received = -1;
            int off = 0;

            // read may return fewer bytes than asked for, so keep reading at the next offset until
            // the announced length is filled. A stream that ends first ends the connection.
            do {
                bytes_received = xmlDataInputStream.read(input_buffer, off, dataRead);
                if(bytes_received == -1) {
                    throw new EOFException();
                }
                off += bytes_received;
                dataRead -= bytes_received;
            }
            while(dataRead > 0);
        }

        return new String(input_buffer, NGOWrapperProp.getReference().getCharacterSet());
    }//readData

    /**
     * The prefix is the encoded byte count, not the character count, so two characters that take
     * two bytes each in the charset send a prefix of 4. flush pushes the buffered prefix and body
     * out together.
     */
    public void writeData(String strOutputXml) throws IOException {

        byte output_buffer[] = null;

        output_buffer = strOutputXml.getBytes(NGOWrapperProp.getReference().getCharacterSet());

        int buffer_length = output_buffer.length;

        xmlDataOutputStream.writeInt(buffer_length);
        xmlDataOutputStream.write(output_buffer, 0, buffer_length);
        xmlDataOutputStream.flush();

    }//writeData

    /**
     * Each pass handles one request and replies before reading the next, so a client gets replies
     * in the order it sent requests.
     */
    public void run() {
        try {
            while (true) {
                int error = 0;
                String strOutputXml = "";

                String strInputXml = readData();

                String strDebug = NGOWrapperProp.getReference().getDebugMode();

                if (strDebug.equalsIgnoreCase("Y")) {
                    DatabaseTransactionServer.connectionLog.debug("Request:: " + strInputXml);
                }
                // The text between the first <Option> and </Option> picks the action, where 8 is
                // the length of the opening tag. A request missing either tag makes substring
                // throw, which ends the connection through the general catch.
                String strOption = strInputXml.substring(strInputXml.indexOf("<Option>") + 8, strInputXml.indexOf("</Option>"));

                // An empty option sets -1010 but leaves strOutputXml as "", so the client gets a
                // zero-length reply.
                if (strOption.equals("")) {
                    error = -1010;
                } else {
                    // The close request leaves the loop without sending a reply; the finally block
                    // then closes the streams and socket.
                    if (strOption.equalsIgnoreCase("NGOCloseConnection")) {
                        NGEjbClient.getReference().decrement(RemoteHostAddress);
                        break;
                    }
                    if (error == 0) {
                        strOutputXml = xmlCallBroker.jumpToFunction(strInputXml.trim());
                    }
                }

                // A null result from the broker sends nothing, and the loop goes on to wait for
                // the next request.
                if (strOutputXml != null) {
                    writeData(strOutputXml);
                }

                if (strDebug.equalsIgnoreCase("Y")) {
                    DatabaseTransactionServer.connectionLog.debug("Reply:: " + strOutputXml);
                }

                Thread.yield();
            } //End of while(true)

        } //End of try
        catch (EOFException e) {
            // End of stream is how a client that simply disconnects leaves, so it is counted down
            // without being logged.
            NGEjbClient.getReference().decrement(RemoteHostAddress);
        } catch (IOException e) {
            DatabaseTransactionServer.clientExceptionLog.debug("IOException:: ", e);
            NGEjbClient.getReference().decrement(RemoteHostAddress);
        } catch (Exception e) {
            DatabaseTransactionServer.clientExceptionLog.debug("Exception:: ", e);
            NGEjbClient.getReference().decrement(RemoteHostAddress);
        } finally {
            // A failure while closing is dropped and ends the cleanup at that step.
            try {
                if (xmlDataInputStream != null) {
                    xmlDataInputStream.close();
                    xmlDataInputStream = null;
                }

                if (xmlDataOutputStream != null) {
                    xmlDataOutputStream.close();
                    xmlDataOutputStream = null;
                }

                if (clientSocket != null) {
                    clientSocket.close();
                    clientSocket = null;
                }
            } catch (IOException e) {
            } catch (Exception e) {
            }
        }
    }

}
