/*
 * Serves a 440 Hz WAV tone at "/" and a SHOUTcast v1 style status line at "/7.html" over plain
 * HTTP on loopback. Unlike a real SHOUTcast v1 server, which answers listeners with an ICY status
 * line and reports stream status 0 when no source is connected, it replies with ordinary HTTP and
 * always reports status 1.
 */
package com.torvevio.najwa.farouq.app.ma.shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a SHOUTcast v1 radio server (the live stream the app plays and asks about).
 * On localhost it streams a WAV tone at "/" to any number of listeners (up to the maximum) and
 * serves "/7.html", the status line "current,status,peak,max,unique,bitrate,song title" built from
 * its state: listeners connected now, peak since start, maximum and bitrate (kbit/s) and song title
 * given at start, distinct addresses among the listeners connected now.
 *
 * Run: java ShoutcastServer.java PORT [MAX_LISTENERS [BITRATE_KBPS [SONG TITLE]]]
 */
public class ShoutcastServer {

    private final int port;
    private final int maxListeners;
    private final int bitrate;
    private final String title;
    private final List<String> listeners = new ArrayList<>();
    private int peakListeners;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;

    public ShoutcastServer(int port, int maxListeners, int bitrate, String title) {
        this.port = port;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        int maxListeners = args.length > 1 ? Integer.parseInt(args[1]) : 32;
        int bitrate = args.length > 2 ? Integer.parseInt(args[2]) : 64;
        String title = args.length > 3 ? String.join(" ", List.of(args).subList(3, args.length)) : "Test Tone";
        int bound = new ShoutcastServer(port, maxListeners, bitrate, title).start();
        System.out.println("SHOUTcast stand-in on http://localhost:" + bound + "/ (status at /7.html)");
    }

    /** Starts listening on 127.0.0.1 and returns the bound port (useful when constructed with port 0). */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::stream);
        server.createContext("/7.html", this::status);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        running = true;
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (listeners) {
            // The second field is fixed at 1, whereas a real SHOUTcast server sets it from whether
            // a source is connected.
            line = listeners.size() + ",1," + peakListeners + "," + maxListeners + ","
                    + new HashSet<>(listeners).size() + "," + bitrate + "," + title;
        }
        byte[] page = ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line
                + "</body></html>").getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    /** Streams 8-bit mono PCM at bitrate*125 samples per second, so the byte rate is the bitrate. */
    private void stream(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners) {
            if (listeners.size() >= maxListeners) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        int sampleRate = bitrate * 125;
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", title);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            out.write(wavHeader(sampleRate));
            byte[] chunk = new byte[sampleRate / 10];
            long sample = 0;
            while (running) {
                for (int i = 0; i < chunk.length; i++, sample++) {
                    chunk[i] = (byte)(128 + 60 * Math.sin(2 * Math.PI * 440 * sample / sampleRate));
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        }
        catch (IOException | InterruptedException x) {
            // The listener left or the server stopped.
        }
        finally {
            synchronized (listeners) {
                listeners.remove(address);
            }
            exchange.close();
        }
    }

    private static byte[] wavHeader(int sampleRate) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short)1).putShort((short)1).putInt(sampleRate).putInt(sampleRate)
                .putShort((short)1).putShort((short)8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return header.array();
    }
}
