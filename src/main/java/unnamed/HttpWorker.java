package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;

public final class HttpWorker implements Runnable {

    /**
     * Prefix for log tags, e.g. "HCRU" when the worker loop fails.
     */
    private String            tag   = "HC";

    private HttpConnection    connection;
    private InputStream       inputStream;
    private OutputStream      outputStream;
    private String            url;
    private byte[]            requestBody;
    private String            requestMethod;

    /**
     * Keeps the worker alive; it is cleared when the loop or a waiting method fails, and is
     * checked between reads so a transfer can be abandoned.
     */
    boolean                   running           = true;
    /**
     * True from submitPost until the worker has finished that request, whether it succeeded or
     * failed.
     */
    private boolean           requestPending;
    private boolean           requestQueued     = false;
    private byte[]            responseData;
    /**
     * Results of the last request, reset to -1, -1 and "" when it starts.
     */
    int                       responseCode;
    int                       responseLength;
    String                    errorMessage;

    private boolean           done              = false;
    private boolean           closed            = false;
    private boolean           aborted           = false;
    private boolean           started           = false;
    private String            status            = "";

    /**
     * Starts the worker at once; if the thread cannot start, running is cleared so awaitResponse
     * returns -1.
     */
    public HttpWorker() {
        try {
            new Thread(this).start();
        } catch (final Throwable t) {
            running = false;
            Log.error(tag + tag, t);
        }
    }
    
    public final void run() {
        try {
            while (running) {
                if (requestQueued) {
                    // Releases the streams and connection left open by the previous request.
                    closeConnection();
                    requestQueued = false;
                    responseLength = -1;
                    responseCode = -1;
                    errorMessage = "";
                    connection = null;
                    inputStream = null;
                    outputStream = null;
                    responseData = null;

                    // stage records how far the request got and appears in the warning log, e.g.
                    // "HCCO-1:-1:0" when opening fails.
                    int stage = 0;
                    // leaving this block early skips the remaining checks of the transfer
                    transfer: {
                        try {
                            connection = (HttpConnection) Connector.open(
                                    "http://" + url);
                            stage = 1;
                            stage = 2;
                            connection.setRequestMethod(requestMethod);
                            stage = 3;
                            connection.setRequestProperty("Connection", "Keep-Alive");
                            connection.setRequestProperty("Content-type",
                                    "application/octet-stream");
                            stage = 4;
                            // Compares by reference; submitPost assigns the literal "POST", and
                            // equal literals share one interned instance, so its requests match. A
                            // null body sends no body and no length header.
                            if ((requestMethod == "POST") && (requestBody != null)) {
                                connection.setRequestProperty("Content-Length",
                                        Integer.toString(requestBody.length));
                                outputStream = connection.openOutputStream();
                                outputStream.write(requestBody);
                                outputStream.flush();
                            }
                            stage = 5;
                            // Each running check lets a stopped worker skip the remaining steps;
                            // requestPending is still cleared after the block.
                            if (running) {
                                responseCode = connection.getResponseCode();
                                stage = 6;
                                if (running) {
                                    if (connection instanceof ContentConnection) {
                                        // getLength gives -1 when no length is sent, selecting the
                                        // read-to-end branch; a length of 0 takes neither branch
                                        // and leaves responseData null.
                                        responseLength = (int) ((ContentConnection) connection)
                                                .getLength();
                                    } else {
                                        responseLength = -1;
                                    }
                                    stage = 7;
                                    inputStream = connection.openInputStream();
                                    stage = 8;
                                    if (responseLength > 0) {
                                        int bytesReceived = 0;
                                        // grow the buffer as data arrives, up to the announced length
                                        responseData = new byte[Math.min(responseLength, 1024)];
                                        int bytesRead;
                                        do {
                                            if (bytesReceived == responseData.length) {
                                                // A full buffer doubles, or jumps straight to the
                                                // full length once it is past half of it: for 3000
                                                // bytes it goes 1024, 2048, then 3000.
                                                int newSize = (responseData.length > (responseLength >> 1))
                                                        ? responseLength
                                                        : (responseData.length << 1);
                                                byte[] temp = new byte[newSize];
                                                System.arraycopy(responseData, 0,
                                                        temp, 0, bytesReceived);
                                                responseData = temp;
                                            }
                                            bytesRead = inputStream.read(
                                                    responseData, bytesReceived,
                                                    responseData.length - bytesReceived);
                                            if (bytesRead > 0) {
                                                bytesReceived += bytesRead;
                                            }
                                            if (!running) {
                                                break transfer;
                                            }

                                        } while (bytesRead > 0
                                                && bytesReceived < responseLength);
                                        // The loop also stops when read returns -1 or 0 early; a
                                        // shortfall is thrown, so the catch discards the partial
                                        // data.
                                        if (bytesReceived != responseLength) {
                                            throw (new Exception(
                                                    "Not recv. all data"));
                                        }
                                    }
                                    // unknown length: read until end of stream, doubling the buffer when full
                                    if (responseLength < 0) {
                                        responseLength = 0;
                                        responseData = new byte[1024];
                                        do {
                                            // responseLength counts the bytes stored so far; the
                                            // buffer doubles each time it fills.
                                            int value = inputStream.read();
                                            if (value == -1) {
                                                break;
                                            }
                                            responseData[responseLength] = (byte) value;
                                            responseLength++;
                                            if (responseData.length == responseLength) {
                                                byte[] temp = new byte[responseData.length << 1];
                                                System.arraycopy(responseData, 0,
                                                        temp, 0, responseLength);
                                                responseData = temp;
                                            }
                                            if (!running) {
                                                break transfer;
                                            }
                                        } while (true);
                                        // Trims the buffer so that responseData.length equals
                                        // responseLength.
                                        byte[] temp = new byte[responseLength];
                                        System.arraycopy(responseData, 0, temp, 0, responseLength);
                                        responseData = temp;
                                    }
                                    stage = 9;
                                    stage = 10;
                                    // Checked only after the body is read; any code but 200
                                    // throws, so the body is dropped and only responseCode and
                                    // errorMessage remain.
                                    if (responseCode != 200) {
                                        throw (new Exception("Invalid response code"));
                                    }
                                    if ((responseCode == 301)
                                            || (responseCode == 302)) {

                                    }
                                }
                            }
                        } catch (final Throwable t) {
                            // The log line carries code, length and stage, e.g. "HCCO404:512:10"
                            // for a 404 with a 512-byte body.
                            responseData = null;
                            errorMessage = t.toString();
                            Log.warn(tag + "CO" + responseCode + ":" + responseLength
                                    + ":" + stage, t);
                        }
                    }
                    // Cleared after success, failure or abandonment alike, which releases a caller
                    // waiting in awaitResponse.
                    requestPending = false;
                } else {
                    Thread.sleep(250L);
                }
            }
        } catch (final Throwable t) {
            // An error outside a request, such as an interrupted sleep, stops the worker for good
            // before the connection is closed.
            running = false;
            Log.error(tag + "RU", t);
        }
        closeConnection();

    }

    /**
     * Fields are written before the flags, so the worker has the new url and body once it sees
     * requestQueued.
     */
    public final void submitPost(final String relativeUrl,
            final byte[] postBody) {
        url = relativeUrl;
        requestBody = postBody;
        requestMethod = "POST";
        requestQueued = true;
        requestPending = true;
    }

    /**
     * Waits in 100 ms steps, at most maxWaitMs / 100 of them: 30000 gives 300 steps, and under 100
     * it does not wait. Returns -1 if the worker stopped, 1 if still pending at the timeout, 0
     * when done.
     */
    public final byte awaitResponse(final int maxWaitMs) {
        try {
            int sleepStep = 100;
            int maxIterations = (maxWaitMs / sleepStep);
            for (int i = 0; running && requestPending && i < maxIterations; i++) {
                Thread.sleep(sleepStep);
            }
            if (!running) {
                return -1;
            }
            return (byte) (requestPending ? 1 : 0);
        } catch (final Throwable t) {
            running = false;
            Log.error(tag + "RS", t);
        }
        return -1;
    }

    /**
     * Returns null on timeout, a stopped worker, a failed request or an empty body.
     */
    public final byte[] getResponseData() {
        try {
            if (awaitResponse(30000) != 0) {
                return null;
            }
            if (responseLength <= 0) {
                return null;
            }
            return responseData;
        } catch (final Throwable t) {
            running = false;
            Log.error(tag + "RD", t);
        }
        return null;
    }

    /**
     * Does not wait; decodes responseData with the platform default encoding, or returns "" when
     * there is none.
     */
    public final String getResponseText() {
        try {
            if (responseData == null) {
                return "";
            }
            return new String(responseData, 0, responseLength);
        } catch (final Throwable t) {
            running = false;
            Log.error(tag + "RT", t);
        }
        return null;
    }

    /**
     * Each close has its own try, so one failure does not skip the others; all three fields end up
     * null.
     */
    private void closeConnection() {
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (final Throwable ignored) {
        }
        outputStream = null;
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (final Throwable ignored) {
        }
        inputStream = null;
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (final Throwable ignored) {
        }
        connection = null;
    }

}
