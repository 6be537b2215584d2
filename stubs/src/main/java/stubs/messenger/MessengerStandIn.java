/*
 * STAND-IN, not product code: a plain command-line stand-in for the X/P Messenger, the host program
 * on the other side of the listener's websocket port, which cannot be had here. It sends the
 * administration commands on /config and answers the forwarded messages on /data.
 */
package stubs.messenger;

import stubs.messenger.MessengerConnection.Closed;
import stubs.messenger.MessengerConnection.Identity;
import stubs.messenger.MessengerConnection.Message;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

public class MessengerStandIn {

    /** Commands whose body travels in Base64 with an MD5 digest header, and that header's name. */
    private static final Map<String, String> DIGEST_HEADERS = Map.of(
            "updateConfig", "X-Callalor-SecureListener-CfgDigest", "getConfig", "X-Callalor-SecureListener-CfgDigest",
            "updateFtpUsersConfig", "X-Callalor-SecureListener-FtpUsersCfgDigest",
            "getFtpUsersConfig", "X-Callalor-SecureListener-FtpUsersCfgDigest");

    private static final AtomicInteger STORED = new AtomicInteger();

    public record Reply(Map<String, String> headers, byte[] body) {
    }

    /**
     * One administration command: the headers as a text frame, the body as binary fragments and an
     * empty final fragment. updateConfig and updateFtpUsersConfig bodies are sent in Base64 with their
     * digest header (unless one is given); getConfig and getFtpUsersConfig replies are checked
     * against their digest and decoded.
     */
    public static Reply admin(final MessengerConnection connection, final String command, final Map<String, String> headers,
            final byte[] body) throws Exception {
        Map<String, String> request = new LinkedHashMap<>();
        request.put("command", command);
        request.putAll(headers);
        String digestHeader = DIGEST_HEADERS.get(command);
        byte[] payload = body;
        if (digestHeader != null && command.startsWith("update")) {
            request.putIfAbsent(digestHeader, md5(body));
            payload = Base64.getEncoder().encode(body);
        }
        StringBuilder head = new StringBuilder();
        request.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
        try {
            connection.send(head.toString(), payload, new byte[0]);
        } catch (CompletionException e) {
            // the listener closed the connection: receive tells why
        }

        Object answer = connection.receive(60, TimeUnit.SECONDS);
        if (!(answer instanceof Message message)) {
            throw new IOException(answer instanceof Closed closed
                    ? "the listener closed the connection: " + closed.code() + " " + closed.reason() : "no reply");
        }
        Map<String, String> replyHeaders = parseHeaders(message.head().split("\r\n"), 0);
        byte[] replyBody = message.body();
        if (digestHeader != null && command.startsWith("get")) {
            replyBody = Base64.getMimeDecoder().decode(replyBody);
            if (!md5(replyBody).equals(replyHeaders.get(digestHeader))) {
                throw new IOException("digest of the " + command + " reply does not match");
            }
        }
        return new Reply(replyHeaders, replyBody);
    }

    /** The body of installServerCertificate from PEM files: Base64 certificate, separator, Base64 PKCS#8 key. */
    public static byte[] serverCertificateBody(final Path certificatePem, final Path keyPem) throws Exception {
        byte[] certificate;
        try (var in = Files.newInputStream(certificatePem)) {
            certificate = CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded();
        }
        PrivateKey key;
        try (Reader reader = Files.newBufferedReader(keyPem)) {
            Object pem = new PEMParser(reader).readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            key = pem instanceof PEMKeyPair pair ? converter.getKeyPair(pair).getPrivate() : converter.getPrivateKey((PrivateKeyInfo) pem);
        }
        return serverCertificateBody(certificate, key);
    }

    public static byte[] serverCertificateBody(final byte[] certificate, final PrivateKey key) {
        return (Base64.getEncoder().encodeToString(certificate) + "\n---CERT SEPARATOR---\n"
                + Base64.getEncoder().encodeToString(key.getEncoded()) + "\n").getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Answers the requests forwarded on one /data connection until the listener closes it: each
     * complete message is stored in the folder, an aborted one is dropped.
     */
    public static void answerRequests(final MessengerConnection connection, final Path store) throws Exception {
        while (true) {
            Object next = connection.receive(20, TimeUnit.SECONDS);
            if (next == null) {
                connection.ping(); // keeps the session from idling out
            } else if (next instanceof Closed closed) {
                System.err.println("listener closed the data connection: " + closed.code() + " " + closed.reason());
                return;
            } else if (((Message) next).trailer() != MessengerConnection.TRANSMISSION_OK) {
                System.err.println("transmission aborted, message dropped: " + ((Message) next).head().split("\r\n")[2]);
            } else {
                answer(connection, (Message) next, store);
            }
        }
    }

    /**
     * Stores the request (its text frame, a blank line, the body) and replies with what was stored:
     * 226 and the file name for FTP, 200 and a text body with name, size and SHA-256 for HTTP.
     */
    private static void answer(final MessengerConnection connection, final Message message, final Path store) throws Exception {
        String[] lines = message.head().split("\r\n");
        Map<String, String> headers = parseHeaders(lines, 3);
        Files.createDirectories(store);
        Path file = store.resolve("message-" + System.currentTimeMillis() + "-" + STORED.incrementAndGet() + ".txt");
        Files.write(file, (message.head() + "\r\n").getBytes(StandardCharsets.UTF_8));
        Files.write(file, message.body(), java.nio.file.StandardOpenOption.APPEND);
        String summary = lines[0] + " " + lines[2] + " stored as " + file.getFileName() + ": " + message.body().length
                + " bytes, sha-256 " + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(message.body()));
        System.out.println(headers.get("X-inbound-protocol") + " from " + headers.get("X-Forwarded-For") + ": " + summary);
        if (String.valueOf(headers.get("X-inbound-protocol")).startsWith("FTP")) {
            connection.send("226\r\n" + summary + "\r\n", new byte[0], new byte[] { MessengerConnection.TRANSMISSION_OK });
        } else {
            byte[] body = (summary + "\n").getBytes(StandardCharsets.UTF_8);
            connection.send("200\r\nOK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
                    + "\r\nX-Stored-As: " + file.getFileName() + "\r\n", body, new byte[] { MessengerConnection.TRANSMISSION_OK });
        }
    }

    private static Map<String, String> parseHeaders(final String[] lines, final int from) {
        Map<String, String> headers = new TreeMap<>();
        for (int i = from; i < lines.length; i++) {
            int separator = lines[i].indexOf(": ");
            if (separator > 0) {
                headers.put(lines[i].substring(0, separator), lines[i].substring(separator + 2));
            }
        }
        return headers;
    }

    private static String md5(final byte[] data) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
    }

    public static void main(final String[] args) throws Exception {
        Map<String, String> options = new LinkedHashMap<>(Map.of("--url", "wss://localhost:9000", "--identity", "messenger.p12",
                "--sessions", "2", "--store", "messages"));
        List<String> rest = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("--") && i + 1 < args.length) {
                options.put(args[i], args[++i]);
            } else {
                rest.add(args[i]);
            }
        }
        if (args.length == 0 || !("data".equals(args[0]) || "admin".equals(args[0]) && !rest.isEmpty())) {
            System.err.println("usage: admin [--url wss://localhost:9000] [--identity messenger.p12] [--body FILE | --cert PEM --key PEM]"
                    + " [--out FILE] COMMAND [Name=value ...]\n"
                    + "       data  [--url wss://localhost:9000] [--identity messenger.p12] [--sessions 2] [--store messages]");
            System.exit(2);
        }
        Identity identity = Identity.loadOrCreate(Path.of(options.get("--identity")));
        if ("data".equals(args[0])) {
            List<Thread> threads = new ArrayList<>();
            for (int i = 0; i < Integer.parseInt(options.get("--sessions")); i++) {
                MessengerConnection connection = MessengerConnection.open(URI.create(options.get("--url") + "/data"), identity);
                threads.add(Thread.startVirtualThread(() -> {
                    try {
                        answerRequests(connection, Path.of(options.get("--store")));
                    } catch (Exception e) {
                        System.err.println("data connection failed: " + e);
                    }
                }));
            }
            System.out.println(threads.size() + " data sessions open, storing messages in " + options.get("--store"));
            for (Thread thread : threads) {
                thread.join();
            }
            return;
        }
        Map<String, String> headers = new LinkedHashMap<>();
        rest.subList(1, rest.size()).forEach(header -> headers.put(header.substring(0, header.indexOf('=')),
                header.substring(header.indexOf('=') + 1)));
        byte[] body = options.containsKey("--cert") ? serverCertificateBody(Path.of(options.get("--cert")), Path.of(options.get("--key")))
                : options.containsKey("--body") ? Files.readAllBytes(Path.of(options.get("--body"))) : new byte[0];
        MessengerConnection connection = MessengerConnection.open(URI.create(options.get("--url") + "/config"), identity);
        Reply reply;
        try {
            reply = admin(connection, rest.get(0), headers, body);
        } catch (IOException e) {
            System.err.println(e.getMessage());
            System.exit(3);
            return;
        }
        connection.close();
        reply.headers().forEach((name, value) -> System.out.println(name + ": " + value));
        if (options.containsKey("--out")) {
            Files.write(Path.of(options.get("--out")), reply.body());
            System.out.println("(" + reply.body().length + " bytes of body written to " + options.get("--out") + ")");
        } else if (reply.body().length > 0) {
            System.out.println();
            System.out.write(reply.body());
            System.out.flush();
        }
        System.exit(reply.headers().containsKey("X-Error") ? 1 : 0);
    }
}
