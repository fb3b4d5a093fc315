// Stand-in for the app's chat server: the TCP service the app reaches as chat-host.example:5959 and the
// HTTP side behind http://chat-host.example/ (uploads, stickers, license page), both on 127.0.0.1.
package chatserver;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class ChatServer {
    static final long PING_MILLIS = 30000;

    final Services services = new Services();
    private final ServerSocket tcp = new ServerSocket();
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(
            r -> thread("chatserver-ping", r));
    private final HttpFiles http;
    private final Thread acceptor = thread("chatserver-accept", this::accept);
    private long nextConnId = 1;

    ChatServer(int tcpPort, int httpPort, File dataDir, long pingMillis) throws IOException {
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), tcpPort));
        try {
            http = new HttpFiles(httpPort, dataDir);
        } catch (IOException e) {
            tcp.close();
            throw e;
        }
        pinger.scheduleAtFixedRate(this::ping, pingMillis, pingMillis, TimeUnit.MILLISECONDS);
        acceptor.start();
    }

    /** Binds both ports on 127.0.0.1; uploads are kept under dataDir. */
    public static ChatServer start(int tcpPort, int httpPort, File dataDir) throws IOException {
        return new ChatServer(tcpPort, httpPort, dataDir, PING_MILLIS);
    }

    public static void main(String[] args) throws Exception {
        start(5959, 80, Files.createTempDirectory("chatserver").toFile());
        Thread.currentThread().join();
    }

    /** Closes every client connection; the server keeps accepting new ones. */
    public void dropConnections() {
        for (Conn c : conns) {
            c.close();
        }
    }

    public void stop() {
        try {
            tcp.close();
            // The port is released only when the blocked accept returns, so the next server can bind it at once.
            acceptor.join(2000);
        } catch (IOException | InterruptedException ignored) {
        }
        pinger.shutdownNow();
        dropConnections();
        http.stop();
    }

    void closed(Conn c) {
        conns.remove(c);
        services.closed(c);
    }

    static Thread thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private void accept() {
        while (!tcp.isClosed()) {
            try {
                Socket s = tcp.accept();
                s.setTcpNoDelay(true);
                Conn c = new Conn(nextConnId++, s, this);
                conns.add(c);
                c.start();
            } catch (IOException e) {
                if (!tcp.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** How many keepalive PINGs the clients have answered. */
    public int pingAnswers() {
        synchronized (services) {
            return services.pingAnswers;
        }
    }

    /** The keepalive probe the timer sends: a PING to every connection. */
    public void ping() {
        for (Conn c : conns) {
            c.send(Services.PING, new JSONObject());
        }
    }
}
