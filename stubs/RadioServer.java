/*
 * Stand-in for the internet radio servers that the station list names (outside code that can't be
 * had here): a small ICY (SHOUTcast-style) HTTP server on this machine. Run it with
 *   java stubs/RadioServer.java PORT 'Artist - Title'
 * For any station NAME it serves
 *   /NAME.pls     a PLS playlist whose File1 is the stream /NAME
 *   /NAME.m3u     an M3U playlist naming the stream /NAME
 *   /NAME         a stream of 16-bit PCM sine-wave audio (audio/L16); a client that sends
 *                 "Icy-MetaData: 1" gets icy-metaint and, every metaint bytes, a metadata block
 *                 StreamTitle='<the title given on the command line>';
 *   /plain/NAME   the same stream without ICY metadata
 * Each stream connection ends after a minute; the server runs until it is killed.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RadioServer {
    private static final int META_INT = 8192;
    private static final int SAMPLE_RATE = 8000;
    private static final long STREAM_MILLISECS = 60_000;

    private final String streamTitle;

    RadioServer(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/RadioServer.java PORT 'Artist - Title'");
            System.exit(2);
        }
        RadioServer server = new RadioServer(args[1]);
        try (ServerSocket socket = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("radio stand-in on port " + socket.getLocalPort());
            while (true) {
                Socket client = socket.accept();
                new Thread(() -> server.serve(client)).start();
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            OutputStream out = socket.getOutputStream();
            String path = request.length > 1 ? request[1] : "/";
            String base = "http://" + headers.getOrDefault("host", "localhost");
            if (path.endsWith(".pls")) {
                String name = path.substring(1, path.length() - 4);
                reply(out, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + base + "/" + name
                        + "\nTitle1=" + name + "\nLength1=-1\nVersion=2\n");
            } else if (path.endsWith(".m3u")) {
                reply(out, "audio/x-mpegurl", "#EXTM3U\n" + base + path.substring(0, path.length() - 4) + "\n");
            } else if (path.length() > 1) {
                boolean plain = path.startsWith("/plain/");
                stream(out, path.substring(path.lastIndexOf('/') + 1), !plain && "1".equals(headers.get("icy-metadata")));
            } else {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void reply(OutputStream out, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private void stream(OutputStream out, String name, boolean withMetadata) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.0 200 OK\r\nContent-Type: audio/L16;rate=8000;channels=1\r\nicy-name: " + name
                + "\r\nicy-genre: " + name + "\r\n");
        if (withMetadata) head.append("icy-metaint: ").append(META_INT).append("\r\n");
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        byte[] audio = new byte[META_INT];
        long end = System.currentTimeMillis() + STREAM_MILLISECS;
        long sample = 0;
        while (System.currentTimeMillis() < end) {
            for (int i = 0; i < audio.length; i += 2, sample++) {
                short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE));
                audio[i] = (byte) (value >> 8);
                audio[i + 1] = (byte) value;
            }
            out.write(audio);
            if (withMetadata) out.write(metadataBlock());
            out.flush();
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** A length byte (in 16-byte units) and the metadata, padded with zeros. */
    private byte[] metadataBlock() {
        byte[] text = ("StreamTitle='" + streamTitle + "';").getBytes(StandardCharsets.UTF_8);
        int units = (text.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }
}
