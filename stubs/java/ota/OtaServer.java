/*
 * Stand-in for ByteFly's OTA server (not part of this build): a small HTTP server on 127.0.0.1
 * that serves one package file with the version given. HEAD /OtaUpdater/Control answers with the
 * package's OtaPackage* headers (names exactly as written here); GET sends the file, or with a
 * Range header the part asked for (206).
 *
 *   java -cp target/classes ota.OtaServer <package file> <version> [port] [description]
 */
package ota;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OtaServer implements Closeable {
    private static final String PATH = "/OtaUpdater/Control";
    private final ServerSocket mSocket;
    private final File mPackage;
    private final String mVersion;
    private final String mDesc;
    private final String mMd5;
    /** Each request line, with its Range header when it had one. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Pause after each 4 KiB sent, to serve as slowly as a far server does. */
    public volatile int pauseMillis;

    public OtaServer(File pkg, String version, String desc, int port) throws Exception {
        mPackage = pkg;
        mVersion = version;
        mDesc = desc;
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(pkg.toPath())))
            md5.append(String.format("%02x", b));
        mMd5 = md5.toString();
        mSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "OtaServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String getHost() {
        return "127.0.0.1:" + mSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        mSocket.close();
    }

    private void accept() {
        while (!mSocket.isClosed()) {
            try {
                final Socket client = mSocket.accept();
                Thread handler = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handle(client);
                    }
                });
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket client) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            String range = null;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase().startsWith("range:"))
                    range = line.substring(6).trim();
            }
            if (requestLine == null)
                return;
            String logLine = range == null ? requestLine : requestLine + " Range: " + range;
            requests.add(logLine);
            System.err.println("OtaServer: " + logLine);
            String[] parts = requestLine.split(" ");
            OutputStream out = client.getOutputStream();
            if (parts.length < 2 || !parts[1].startsWith(PATH)) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else if ("HEAD".equals(parts[0])) {
                out.write(("HTTP/1.1 200 OK\r\n"
                        + "OtaPackageName: " + mPackage.getName() + "\r\n"
                        + "OtaPackageVersion: " + mVersion + "\r\n"
                        + "OtaPackageSize: " + mPackage.length() + "\r\n"
                        + "OtaPackageDesc: " + URLEncoder.encode(mDesc, "UTF-8") + "\r\n"
                        + "OtaPackageMd5: " + mMd5 + "\r\n"
                        + "Accept-Ranges: bytes\r\n"
                        + "Content-Length: " + mPackage.length() + "\r\n"
                        + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            } else {
                sendFile(out, range);
            }
            out.flush();
        } catch (IOException e) {
            // the client went away before the whole answer was sent
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void sendFile(OutputStream out, String range) throws IOException {
        long length = mPackage.length();
        long start = 0;
        long end = length - 1;
        String status = "200 OK";
        String contentRange = "";
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            start = Long.parseLong(bounds[0]);
            if (!bounds[1].isEmpty())
                end = Math.min(Long.parseLong(bounds[1]), length - 1);
            status = "206 Partial Content";
            contentRange = "Content-Range: bytes " + start + "-" + end + "/" + length + "\r\n";
        }
        out.write(("HTTP/1.1 " + status + "\r\n" + contentRange
                + "Accept-Ranges: bytes\r\n"
                + "Content-Length: " + (end - start + 1) + "\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        RandomAccessFile file = new RandomAccessFile(mPackage, "r");
        try {
            file.seek(start);
            byte[] buffer = new byte[4096];
            long left = end - start + 1;
            while (left > 0) {
                int read = file.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read < 0)
                    break;
                out.write(buffer, 0, read);
                left -= read;
                if (pauseMillis > 0)
                    sleep(pauseMillis);
            }
        } finally {
            file.close();
        }
    }

    private static void sleep(int millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: OtaServer <package file> <version> [port] [description]");
            System.exit(2);
        }
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8083;
        String desc = args.length > 3 ? args[3] : "ByteFly " + args[1];
        OtaServer server = new OtaServer(new File(args[0]), args[1], desc, port);
        System.out.println("OTA server on " + server.getHost() + " serving " + args[0] + " version " + args[1]);
        Thread.currentThread().join();
    }
}
