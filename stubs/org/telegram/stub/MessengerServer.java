/*
 * Stand-in for the messenger's server: a small TCP server on 127.0.0.1 speaking the TL
 * serialization of TLRPC in ConnectionsManager's frames. It answers help.getAppConfig from its
 * settings (a JSON object: booleans, strings and numbers become the config's values) and
 * payments.assignBazaarTransaction (a receipt with a purchaseToken and a productId is assigned
 * once); anything else gets an error.
 * Run: java -cp <classes>:<android-all jar> org.telegram.stub.MessengerServer <port> <settings.json>
 */
package org.telegram.stub;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MessengerServer {

    private final int requestedPort;
    private final File settingsFile;
    private final String settingsJson;
    /**
     * Holds the tokens that assign has accepted. A second receipt with the same token is refused,
     * and nothing removes a token while the server runs.
     */
    private final Set<String> assignedTokens = new LinkedHashSet<>();
    private final Set<Socket> clients = new LinkedHashSet<>();
    private ServerSocket serverSocket;

    /** Settings read from the file at each getAppConfig. Port 0 takes any free port. */
    public MessengerServer(int port, File settingsFile) {
        this.requestedPort = port;
        this.settingsFile = settingsFile;
        this.settingsJson = null;
    }

    public MessengerServer(int port, String settingsJson) {
        this.requestedPort = port;
        this.settingsFile = null;
        this.settingsJson = settingsJson;
    }

    public static void main(String[] args) throws Exception {
        MessengerServer server = new MessengerServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("MessengerServer listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    public synchronized void start() throws IOException {
        // Binds to loopback only, with a backlog of 50. With port 0 the system picks the port,
        // which getPort then reports.
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
        ServerSocket listening = serverSocket;
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = listening.accept();
                    synchronized (this) {
                        clients.add(client);
                    }
                    Thread thread = new Thread(() -> serve(client), "messenger-server-client");
                    thread.setDaemon(true);
                    thread.start();
                }
            } catch (IOException e) {
                // stopped
            }
        }, "messenger-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public synchronized int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Closes the listening socket and every client connection. */
    public synchronized void stop() {
        closeQuietly(serverSocket);
        for (Socket client : clients) {
            closeQuietly(client);
        }
        clients.clear();
    }

    /** Purchase tokens of the receipts assigned so far, in order. */
    public synchronized List<String> assignedTokens() {
        return new ArrayList<>(assignedTokens);
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
            OutputStream out = new BufferedOutputStream(client.getOutputStream());
            while (true) {
                SerializedData frame = ConnectionsManager.readFrame(in);
                long requestId = frame.readInt64(true);
                TLObject answer;
                try {
                    // If deserializing or answering throws a RuntimeException, the client still
                    // gets a framed 400 reply under the same request id, and the loop keeps the
                    // connection open.
                    answer = answer(TLRPC.TLdeserialize(frame, frame.readInt32(true), true));
                } catch (RuntimeException e) {
                    answer = error(400, "INPUT_REQUEST_INVALID");
                }
                ConnectionsManager.writeFrame(out, requestId, answer);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            synchronized (this) {
                clients.remove(client);
            }
            closeQuietly(client);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignore) {
        }
    }

    private TLObject answer(TLObject request) {
        if (request instanceof TLRPC.TL_help_getAppConfig) {
            try {
                return appConfig();
            } catch (IOException | JSONException e) {
                return error(500, "CONFIG_UNAVAILABLE");
            }
        }
        if (request instanceof TLRPC.TL_payments_assignBazaarTransaction) {
            return assign(((TLRPC.TL_payments_assignBazaarTransaction) request).receipt.data);
        }
        return error(400, "METHOD_UNKNOWN");
    }

    private TLRPC.TL_help_appConfig appConfig() throws IOException, JSONException {
        String text = settingsJson != null ? settingsJson : new String(Files.readAllBytes(settingsFile.toPath()), StandardCharsets.UTF_8);
        JSONObject settings = new JSONObject(text);
        TLRPC.TL_jsonObject config = new TLRPC.TL_jsonObject();
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = settings.get(key);
            TLRPC.JSONValue json;
            if (value instanceof Boolean) {
                TLRPC.TL_jsonBool bool = new TLRPC.TL_jsonBool();
                bool.value = (Boolean) value;
                json = bool;
            } else if (value instanceof Number) {
                TLRPC.TL_jsonNumber number = new TLRPC.TL_jsonNumber();
                number.value = ((Number) value).doubleValue();
                json = number;
            } else if (value instanceof String) {
                TLRPC.TL_jsonString string = new TLRPC.TL_jsonString();
                string.value = (String) value;
                json = string;
            } else {
                continue;
            }
            TLRPC.TL_jsonObjectValue entry = new TLRPC.TL_jsonObjectValue();
            entry.key = key;
            entry.value = json;
            config.value.add(entry);
        }
        TLRPC.TL_help_appConfig appConfig = new TLRPC.TL_help_appConfig();
        // The hash is the settings text's hashCode, so it changes only when that text changes.
        appConfig.hash = text.hashCode();
        appConfig.config = config;
        return appConfig;
    }

    private TLObject assign(String receiptJson) {
        String token;
        try {
            JSONObject receipt = new JSONObject(receiptJson);
            token = receipt.optString("purchaseToken");
            // optString does not throw for a missing key, so a receipt that lacks purchaseToken or
            // productId is refused the same way as JSON that does not parse.
            if (token.isEmpty() || receipt.optString("productId").isEmpty()) {
                return error(400, "RECEIPT_INVALID");
            }
        } catch (JSONException e) {
            return error(400, "RECEIPT_INVALID");
        }
        synchronized (this) {
            if (!assignedTokens.add(token)) {
                return error(400, "RECEIPT_ALREADY_ASSIGNED");
            }
        }
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        updates.updates.add(new TLRPC.TL_updateConfig());
        updates.date = (int) (System.currentTimeMillis() / 1000);
        return updates;
    }

    private static TLRPC.TL_error error(int code, String text) {
        TLRPC.TL_error error = new TLRPC.TL_error();
        error.code = code;
        error.text = text;
        return error;
    }
}
