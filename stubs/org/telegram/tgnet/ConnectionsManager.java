/*
 * Stand-in for the app's native networking library: one TCP connection per account to the
 * address set by native_applyServerConfig (loopback addresses only; any other host counts as
 * unreachable), TL objects framed as in writeFrame, answers handed to the request's delegate.
 */
package org.telegram.tgnet;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ConnectionsManager {

    public static final int RequestFlagEnableUnauthorized = 1;
    public static final int RequestFlagFailOnServerErrors = 2;
    public static final int RequestFlagWithoutLogin = 8;

    private static final String TAG = "ConnectionsManager";
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_WAITING_FOR_NETWORK = 2;
    private static final int STATE_CONNECTED = 3;
    /** A request unanswered for this long gets an error. */
    private static final long REQUEST_TIMEOUT_MS = 15_000;
    private static final long RETRY_MS = 1_000;

    private static final Map<Integer, ConnectionsManager> instances = new ConcurrentHashMap<>();

    public interface RequestDelegate {
        void run(TLObject response, TLRPC.TL_error error);
    }

    private static class Request {
        final TLObject object;
        final RequestDelegate delegate;
        ScheduledFuture<?> timeout;

        Request(TLObject object, RequestDelegate delegate) {
            this.object = object;
            this.delegate = delegate;
        }
    }

    /** The network thread: every field below except state is used on it alone. */
    private final ScheduledExecutorService network;
    /**
     * Pending requests by id, in send order. connect writes all of them once the socket is up. An
     * answer, a timeout or a drop removes them.
     */
    private final Map<Long, Request> requests = new LinkedHashMap<>();
    private volatile int state = STATE_WAITING_FOR_NETWORK;
    private String host;
    private int port;
    private boolean active;
    private Socket socket;
    private OutputStream out;
    private ScheduledFuture<?> retry;
    private long lastRequestId;

    public static ConnectionsManager getInstance(int account) {
        return instances.computeIfAbsent(account, ConnectionsManager::new);
    }

    private ConnectionsManager(int account) {
        network = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "network-" + account);
            thread.setDaemon(true);
            return thread;
        });
    }

    public static int native_getConnectionState(int account) {
        return getInstance(account).state;
    }

    /** Keeps the account's address; the next connection uses it (restartConnection drops the current one). */
    public static void native_applyServerConfig(int account, String host, int port, boolean ipv6, int mainDcId, String rsaKey, long fingerprint, boolean restartConnection, boolean production) {
        ConnectionsManager manager = getInstance(account);
        manager.network.execute(() -> {
            manager.host = host;
            manager.port = port;
            if (restartConnection && manager.socket != null) {
                manager.drop(manager.socket, "CONNECTION_RESTARTED");
            }
            if (manager.active) {
                manager.connect();
            }
        });
    }

    /** Starts connecting (and keeps reconnecting) once an address is set. */
    public void resumeNetworkMaybe() {
        network.execute(() -> {
            active = true;
            connect();
        });
    }

    /** Sends at once when connected, else once connected; the delegate runs on the network thread. */
    public void sendRequest(TLObject object, RequestDelegate delegate, int flags) {
        network.execute(() -> {
            long id = ++lastRequestId;
            Request request = new Request(object, delegate);
            requests.put(id, request);
            // Each request fails with REQUEST_TIMEOUT after 15 seconds unless an answer cancels
            // this task first.
            request.timeout = network.schedule(() -> {
                if (requests.remove(id) != null) {
                    answer(request, null, error(-1, "REQUEST_TIMEOUT"));
                }
            }, REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            active = true;
            if (socket == null) {
                connect();
            } else {
                write(id, request);
            }
        });
    }

    private void connect() {
        if (retry != null) {
            retry.cancel(false);
            retry = null;
        }
        if (socket != null || host == null) {
            return;
        }
        state = STATE_CONNECTING;
        InetAddress address = loopbackAddress(host);
        if (address == null) {
            // Never contacted; a new address (native_applyServerConfig) tries again.
            Log.w(TAG, host + " is not on this machine: not contacted");
            return;
        }
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(address, port), 5_000);
            s.setTcpNoDelay(true);
            socket = s;
            out = new BufferedOutputStream(s.getOutputStream());
            state = STATE_CONNECTED;
            startReader(s);
        } catch (IOException e) {
            Log.w(TAG, "connect to " + host + ":" + port + " failed: " + e);
            retryLater();
            return;
        }
        // Requests queued before the socket existed are written now. The loop walks a copy because
        // a failed write calls drop, which clears the map.
        for (Map.Entry<Long, Request> entry : new ArrayList<>(requests.entrySet())) {
            write(entry.getKey(), entry.getValue());
        }
    }

    private void retryLater() {
        retry = network.schedule(this::connect, RETRY_MS, TimeUnit.MILLISECONDS);
    }

    private void write(long id, Request request) {
        if (socket == null) {
            return;
        }
        try {
            writeFrame(out, id, request.object);
        } catch (IOException e) {
            drop(socket, "CONNECTION_LOST");
        }
    }

    private void startReader(Socket s) {
        Thread reader = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                while (true) {
                    SerializedData frame = readFrame(in);
                    // Frames are read on this thread but handled on the network thread, which
                    // alone owns the request map.
                    network.execute(() -> receive(frame));
                }
            } catch (IOException e) {
                network.execute(() -> drop(s, "CONNECTION_LOST"));
            }
        }, "network-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void receive(SerializedData frame) {
        Request request = requests.remove(frame.readInt64(true));
        if (request == null) {
            return;
        }
        TLObject response = null;
        TLRPC.TL_error error = null;
        try {
            int constructor = frame.readInt32(true);
            if (constructor == TLRPC.TL_error.constructor) {
                error = (TLRPC.TL_error) TLRPC.TLdeserialize(frame, constructor, true);
            } else {
                response = request.object.deserializeResponse(frame, constructor, true);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "unreadable response", e);
        }
        // A frame that fails to parse, or that parses to neither a response nor an error, reaches
        // the delegate as RESPONSE_INVALID.
        answer(request, response, response == null && error == null ? error(-1, "RESPONSE_INVALID") : error);
    }

    /** Closes the connection (if still current), fails every pending request, reconnects later. */
    private void drop(Socket s, String reason) {
        // A socket that is no longer current is ignored, so a late failure from an old reader
        // cannot close a newer connection or fail its requests.
        if (socket != s) {
            return;
        }
        try {
            s.close();
        } catch (IOException ignore) {
        }
        socket = null;
        out = null;
        state = STATE_CONNECTING;
        for (Request request : new ArrayList<>(requests.values())) {
            answer(request, null, error(-1, reason));
        }
        requests.clear();
        retryLater();
    }

    private static void answer(Request request, TLObject response, TLRPC.TL_error error) {
        request.timeout.cancel(false);
        try {
            request.delegate.run(response, error);
        } catch (RuntimeException e) {
            Log.e(TAG, "request delegate failed", e);
        }
    }

    private static TLRPC.TL_error error(int code, String text) {
        TLRPC.TL_error error = new TLRPC.TL_error();
        error.code = code;
        error.text = text;
        return error;
    }

    /** 127.0.0.0/8, localhost or ::1 as an address, else null. Names are never looked up. */
    static InetAddress loopbackAddress(String host) {
        try {
            if ("localhost".equalsIgnoreCase(host)) {
                return InetAddress.getLoopbackAddress();
            }
            if (host.indexOf(':') >= 0) {
                // An IPv6 literal: parsed, not looked up.
                InetAddress address = InetAddress.getByName(host.replace("[", "").replace("]", ""));
                return address.isLoopbackAddress() ? address : null;
            }
            String[] parts = host.split("\\.", -1);
            if (parts.length != 4 || !"127".equals(parts[0])) {
                return null;
            }
            byte[] bytes = new byte[4];
            for (int i = 0; i < 4; i++) {
                int part = Integer.parseInt(parts[i]);
                if (part < 0 || part > 255) {
                    return null;
                }
                bytes[i] = (byte) part;
            }
            return InetAddress.getByAddress(bytes);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** A frame: int32 length of the rest, int64 request id, the TL object; all little-endian. */
    public static void writeFrame(OutputStream stream, long requestId, TLObject object) throws IOException {
        SerializedData body = new SerializedData();
        body.writeInt64(requestId);
        object.serializeToStream(body);
        byte[] bytes = body.toByteArray();
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(Integer.reverseBytes(bytes.length));
        out.write(bytes);
        out.flush();
    }

    /** Reads one frame; the result is positioned at the request id. */
    public static SerializedData readFrame(DataInputStream in) throws IOException {
        int length = Integer.reverseBytes(in.readInt());
        // 12 bytes is the smallest body: an 8-byte request id plus a 4-byte constructor. Anything
        // over 1 << 24 bytes (16 MiB) is refused.
        if (length < 12 || length > (1 << 24)) {
            throw new IOException("bad frame length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new SerializedData(bytes);
    }
}
