/*
 * Sends one command, given as hex text, to a server over TCP and returns the reply, also as hex
 * text, in a SocketResponseResult. sendMessage first calls searchForCorrectServer to fix the host.
 * That method returns at once when a host was passed in, and otherwise probes each configured host
 * in turn and keeps the first one that accepts a connection. sendMessage then opens a new
 * connection to that host, writes the bytes in 1024-byte chunks and reads until the stream ends.
 * It sets success and either the result or errorCode: 1 for no reachable host, 2 for too many
 * empty reads, and 4 for any exception. The stream fields out and in are shared by both methods,
 * and the mRun flag is set by sendMessage and can be cleared by stopClient.
 */
package com.lorletor.cashbox.ofd_data.ofd;

import com.lorletor.cashbox.ofd_data.ofd.model.SocketResponseResult;
import com.lorletor.cashbox.ofd_data.sam_card.ByteUtils;
import com.lorletor.cashbox.utils.LogManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TCPClient {

    private static final String TAG = TCPClient.class.getSimpleName();
    private static final String URL_1 = "ofd1.yt.uz";
    private static final String URL_2 = "ofd2.yt.uz";
    private static final String URL_3 = "ofd3.yt.uz";
    private static final int PORT = 3447;
    // The servers as "host,...:port"; the system property "cashbox.ofd.server" points the app elsewhere.
    private static final String SERVERS = System.getProperty("cashbox.ofd.server", URL_1 + "," + URL_2 + "," + URL_3 + ":" + PORT);
    /**
     * The port is the text after the last ':' in SERVERS, so the default list yields 3447. If the
     * property value has no ':', the whole string is parsed as the port and class initialisation
     * throws.
     */
    private static final int SERVER_PORT = Integer.parseInt(SERVERS.substring(SERVERS.lastIndexOf(':') + 1));

    private static final int BUFFER_SIZE = 512;
    /**
     * More than five reads that return 0 bytes end the read loop as a failure with errorCode 2.
     */
    private static final int MAX_ZERO_READ_COUNT = 5;

    private DataOutputStream out;
    private DataInputStream in;

    private boolean mRun = false;
    private String command;
    private String ipNumber;
    private String incomingMessage;

    /**
     * 10 seconds, which is 10000 ms. It is used both as the connect timeout and as the read
     * timeout, so a read that waits longer throws SocketTimeoutException and ends with errorCode
     * 4.
     */
    private static final int SOCKET_CONNECT_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(10L);

    /**
     * ipNumber may be null, in which case a host is chosen from SERVERS on the first send.
     */
    public TCPClient(String command, String ipNumber) {
        this.command = command;
        this.ipNumber = ipNumber;
        this.ipNumber = ipNumber;
    }

    public SocketResponseResult sendMessage() {

        String message = this.command;
        SocketResponseResult socketResponseResult = new SocketResponseResult();

        // A non-null ipNumber skips probing, so a wrong host given here only fails later, at
        // connect, with errorCode 4.
        if (!searchForCorrectServer()) {
            // no reachable server
            socketResponseResult.success = false;
            socketResponseResult.errorCode = 1;
            return socketResponseResult;
        }

        mRun = true;

        Socket socket = null;

        try {

            InetSocketAddress socketAddress = new InetSocketAddress(ipNumber, SERVER_PORT);
            LogManager.printLog(TAG, "Connecting to " + socketAddress.getHostString() + " ...");
            try {
                socket = new Socket();
                socket.setKeepAlive(false);
                socket.connect(socketAddress, SOCKET_CONNECT_TIMEOUT);
                socket.setSoTimeout(SOCKET_CONNECT_TIMEOUT);
                LogManager.printLog(TAG, "socketTimeout -> " + socket.getSoTimeout());
                LogManager.printLog(TAG, "socketAddress -> " + socket.getInetAddress());
                LogManager.printLog(TAG, "socketPort -> " + socket.getPort());
                LogManager.printLog(TAG, "socket info -> " + socket.toString());

                //send the message to the server
                out = new DataOutputStream(socket.getOutputStream());

                //receive the message which the server sends back
                in = new DataInputStream(socket.getInputStream());

                LogManager.printLog(TAG, "In/Out created");

                /**
                 * Sending the message to the server
                 */
                if (out != null) {

                    // The command is trimmed and converted from hex text to raw bytes by
                    // ByteUtils.
                    byte[] data = ByteUtils.hexStringToByteArray(message.trim());
                    LogManager.printLog(TAG, "data to send -> " + data.length);
                    OfdResultParser.parseAndPrintSendData(data);

                    int chunkSize = 1024;
                    // For example, 2500 bytes gives countToSend = 2, so two full 1024-byte chunks
                    // are sent here and the remaining 452 bytes go out below.
                    int countToSend = data.length / chunkSize;
                    try {
                        for (int i = 0; i < countToSend; i++) {
                            byte[] chunkToSend = new byte[chunkSize];
                            System.arraycopy(data, i * chunkSize, chunkToSend, 0, chunkSize);
                            LogManager.printLog(TAG, "chunkToSend -> " + Arrays.toString(chunkToSend));
                            LogManager.printLog(TAG, "chunkSizeToSend -> " + chunkSize);
                            out.write(chunkToSend, 0, chunkSize);
                        }

                        // This is the tail shorter than one chunk; it is 0 when the length is an
                        // exact multiple of 1024, and then nothing more is written.
                        int remainChunkSizeToSend = data.length - countToSend * chunkSize;

                        if (remainChunkSizeToSend > 0) {
                            byte[] remainChunkToSend = new byte[remainChunkSizeToSend];
                            System.arraycopy(data, countToSend * chunkSize, remainChunkToSend, 0, remainChunkSizeToSend);
                            out.write(remainChunkToSend);
                            LogManager.printLog(TAG, "remainChunkToSend -> " + Arrays.toString(remainChunkToSend));
                            LogManager.printLog(TAG, "remainChunkSizeToSend -> " + remainChunkSizeToSend);
                        }

                        // Flushing pushes all written bytes to the socket before the code starts
                        // blocking on the reply.
                        out.flush();
                    } catch (IOException ioException) {
                        // A failed write is logged and rethrown, so no reply is awaited.
                        LogManager.printLog(TAG, ioException.getMessage());
                        throw ioException;
                    }

                    LogManager.printLog(TAG, "Sent Message: " + message);
                }

                LogManager.printLog(TAG, "waiting for message to send");
                // The body runs at most once, because mRun is cleared after the first reply is
                // read; stopClient only prevents reading if it clears mRun before this check.
                while (mRun) {
                    /**
                     * Read the server's reply until the stream ends
                     * or too many empty reads occur
                     */
                    List<Byte> arrayList = new ArrayList<>();
                    boolean zeroReadLimitReached = false;
                    int zeroReadCount = 0;
                    byte[] buffer = new byte[BUFFER_SIZE];
                    while (true) {
                        // The read blocks until data arrives, the peer closes the stream (-1), or
                        // the 10-second read timeout throws.
                        int count = in.read(buffer);
                        if (count < 0) {
                            LogManager.printLog(TAG, "end of stream detected -> " + arrayList.size());
                            break;
                        } else if (count == 0) {
                            ++zeroReadCount;
                            if (zeroReadCount > MAX_ZERO_READ_COUNT) {
                                LogManager.printLog(TAG, "end of stream detected -> " + arrayList.size());
                                zeroReadLimitReached = true;
                                break;
                            }
                        }
                        // A count of 0 adds nothing here, and -1 never reaches this loop because
                        // of the break above.
                        for (int i = 0; i < count; i++) {
                            arrayList.add(buffer[i]);
                        }
                    }
                    mRun = false;

                    // The reply is complete only when the stream ended. An empty reply still
                    // counts as success, with the hex of an empty array as its result.
                    if (!zeroReadLimitReached) {

                        // The boxed bytes are copied back into a primitive array so that they can
                        // be hex-encoded.
                        byte[] data = new byte[arrayList.size()];
                        for (int i = 0; i < arrayList.size(); i++) {
                            data[i] = arrayList.get(i);
                        }

                        incomingMessage = ByteUtils.bytesToHexString(data);
                        LogManager.printLog(TAG, "message from server -> " + incomingMessage);
                        OfdResultParser.parseAndPrintReceivedData(incomingMessage);

                        socketResponseResult.success = true;
                        socketResponseResult.result = incomingMessage;
                    } else {
                        socketResponseResult.errorCode = 2;
                        socketResponseResult.success = false;
                    }
                }
                LogManager.printLog(TAG, "Received Message: " + incomingMessage);

            } catch (Exception e) {

                // This catches connect failures, read timeouts and the rethrown write error, and
                // all of them report errorCode 4.
                e.printStackTrace();
                LogManager.printLog(TAG, "Error -> " + e.getLocalizedMessage());
                socketResponseResult.errorCode = 4;
                socketResponseResult.success = false;

            } finally {

                // Closing the socket's streams also closes the socket, so no separate socket close
                // is needed.
                if (out != null) {
                    out.flush();
                }

                if (out != null) {
                    out.close();
                }

                if (in != null) {
                    in.close();
                }

                LogManager.printLog(TAG, "Socket Closed");
            }

        } catch (Exception e) {
            // IOExceptions from flush or close in the finally block land here. They also set
            // errorCode 4 and success to false, even when a reply had already been read.
            LogManager.printLog(TAG, "Error -> " + e.getLocalizedMessage());
            LogManager.printLog(TAG, "message -> " + incomingMessage);
            socketResponseResult.errorCode = 4;
            socketResponseResult.success = false;
        }

        return socketResponseResult;
    }

    /**
     * Clearing the flag does not interrupt a read that is already blocking; it only affects the
     * loop check in sendMessage.
     */
    public void stopClient() {
        LogManager.printLog(TAG, "Client stopped!");
        mRun = false;
    }

    /**
     * Returns true once ipNumber holds a host. Each candidate is tried in list order, and the
     * first successful connection wins.
     */
    private boolean searchForCorrectServer() {
        if (ipNumber != null) {
            return true;
        }
        // The host list is the text before the last ':', split on commas. The default yields three
        // host names.
        String[] urls = SERVERS.substring(0, SERVERS.lastIndexOf(':')).split(",");
        for (String url : Arrays.asList(urls)) {
            InetSocketAddress socketAddress = new InetSocketAddress(url, SERVER_PORT);
            LogManager.printLog(TAG, "Connecting to " + socketAddress.getHostString() + " ...");
            try {
                Socket socket = new Socket();
                socket.setKeepAlive(false);
                // The connection is only a reachability probe; its streams are closed in the
                // finally block and not reused by sendMessage.
                socket.connect(socketAddress, SOCKET_CONNECT_TIMEOUT);
                socket.setSoTimeout(SOCKET_CONNECT_TIMEOUT);
                LogManager.printLog(TAG, "socketTimeout -> " + socket.getSoTimeout());
                LogManager.printLog(TAG, "socketAddress -> " + socket.getInetAddress());
                LogManager.printLog(TAG, "socketPort -> " + socket.getPort());
                LogManager.printLog(TAG, "socket info -> " + socket.toString());

                //send the message to the server
                out = new DataOutputStream(socket.getOutputStream());

                //receive the message which the server sends back
                in = new DataInputStream(socket.getInputStream());

                LogManager.printLog(TAG, "In/Out created");
                ipNumber = url;
            } catch (Exception e) {
                LogManager.printLog(TAG, "Error -> " + e.getMessage());
                // The host is reset on failure so that the check below moves on to the next
                // candidate.
                ipNumber = null;
            } finally {
                LogManager.printLog(TAG, "Socket Closed");
                try {
                    // Errors while closing the probe streams are logged and swallowed, so they do
                    // not stop the search.
                    if (out != null) {
                        out.flush();
                    }
                    if (out != null) {
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ioException) {
                    LogManager.printLog(TAG, ioException.getMessage());
                }
            }
            // The search stops at the first host that connected; if every host fails, the loop
            // ends and false is returned.
            if (ipNumber != null) {
                return true;
            }
        }
        return false;
    }
}
