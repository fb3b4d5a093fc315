// Stand-in for the chat server's side of one client connection: reads the 6-byte header + JSON packets
// and writes replies and pushes from a queue on its own thread.
package chatserver;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each accepted socket gets two daemon threads: read decodes frames and passes each body to the
 * shared Services, and write drains the out queue onto the socket, so replies and pushes from any
 * thread are written one frame at a time. Any thread may enqueue through send or sendFrame. close
 * runs its body once, guarded by the closed flag: it shuts the socket, queues the writer's stop
 * marker and unregisters from the server. An IO error in either loop ends in close, and closing
 * the socket then makes the other loop fail and stop too.
 */
final class Conn {
    final long id;
    private final Socket socket;
    private final ChatServer server;
    /**
     * Frames waiting for the writer thread; an empty array is the stop marker that close queues.
     */
    private final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    /** The logged-in user and the device name from its login; guarded by the Services lock. */
    Model.User user;
    String deviceName = "";

    Conn(long id, Socket socket, ChatServer server) {
        this.id = id;
        this.socket = socket;
        this.server = server;
    }

    void start() {
        ChatServer.thread("chatserver-read-" + id, this::read).start();
        ChatServer.thread("chatserver-write-" + id, this::write).start();
    }

    void send(int service, JSONObject body) {
        sendFrame(frame(service, body));
    }

    void sendFrame(byte[] frame) {
        // Once the connection is closed, new frames are dropped instead of queued.
        if (!closed.get()) {
            out.add(frame);
        }
    }

    /**
     * Layout: 'H', 'C', body length as a big-endian 16-bit value, service code as 16 bits, then
     * the UTF-8 JSON. Example: service 14 with body {} gives the 8 bytes 48 43 00 02 00 0E 7B 7D.
     */
    static byte[] frame(int service, JSONObject body) {
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(6 + data.length).put((byte) 'H').put((byte) 'C')
                .putShort((short) data.length).putShort((short) service).put(data).array();
    }

    void close() {
        if (closed.compareAndSet(false, true)) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            // Wakes the writer blocked in take; its loop ends on the zero-length frame.
            out.add(new byte[0]);
            server.closed(this);
        }
    }

    private void read() {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            while (true) {
                // The two marker bytes are read past.
                in.readShort();
                // Length is read unsigned and comes before the service code, matching the order
                // frame writes them.
                byte[] body = new byte[in.readUnsignedShort()];
                int service = in.readShort();
                in.readFully(body);
                dispatch(service, body);
            }
        } catch (IOException e) {
            // A peer that hangs up makes readShort throw EOFException, an IOException, so this is
            // the normal way a connection ends.
            close();
        }
    }

    private void dispatch(int service, byte[] body) {
        try {
            String text = new String(body, StandardCharsets.UTF_8);
            // An empty body is handled as an empty object rather than failing to parse.
            server.services.handle(this, service, text.isEmpty() ? new JSONObject() : new JSONObject(text));
        } catch (JSONException | RuntimeException e) {
            // A malformed body or a handler error is only logged; the connection keeps reading the
            // next frame.
            e.printStackTrace();
        }
    }

    private void write() {
        try (OutputStream os = socket.getOutputStream()) {
            // Flushing after each frame sends every reply at once instead of waiting for more to
            // buffer.
            for (byte[] f = out.take(); f.length > 0; f = out.take()) {
                os.write(f);
                os.flush();
            }
        } catch (IOException | InterruptedException e) {
            close();
        }
    }
}
