/*
 * STAND-IN, not product code: plays the X/P Messenger's side of one websocket connection to the
 * listener (/config or /data), since the Messenger is a host program that cannot be had here.
 */
package stubs.messenger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class MessengerConnection implements WebSocket.Listener {

    public static final byte TRANSMISSION_OK = 0;

    /** A whole message from the listener: the text frame before it, the body and the final status byte. */
    public record Message(String head, byte[] body, byte trailer) {
    }

    /** The listener closed the connection, for instance 1008 for a refused login. */
    public record Closed(int code, String reason) {
    }

    /** The Messenger's own key and self-signed certificate, kept in a PKCS#12 file. */
    public record Identity(PrivateKey key, X509Certificate certificate) {

        private static final char[] PASSWORD = "changeit".toCharArray();

        public static Identity loadOrCreate(final Path file) throws Exception {
            if (Security.getProvider("BC") == null) {
                Security.addProvider(new BouncyCastleProvider());
            }
            KeyStore store = KeyStore.getInstance("PKCS12", "BC");
            if (Files.exists(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    store.load(in, PASSWORD);
                }
                return new Identity((PrivateKey) store.getKey("messenger", PASSWORD),
                        (X509Certificate) store.getCertificate("messenger"));
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair keyPair = generator.generateKeyPair();
            X500Principal name = new X500Principal("CN=Messenger stand-in " + System.nanoTime());
            ContentSigner signer = new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate());
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                    name, java.math.BigInteger.valueOf(System.currentTimeMillis()), new Date(System.currentTimeMillis() - 60000),
                    new Date(System.currentTimeMillis() + 3650L * 86400000), name, keyPair.getPublic()).build(signer));
            store.load(null, PASSWORD);
            store.setKeyEntry("messenger", keyPair.getPrivate(), PASSWORD, new Certificate[] { certificate });
            try (OutputStream out = Files.newOutputStream(file)) {
                store.store(out, PASSWORD);
            }
            return new Identity(keyPair.getPrivate(), certificate);
        }

        /** Detached CMS signature over the challenge, carrying the certificate. */
        public byte[] sign(final byte[] challenge) throws Exception {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder("SHA256withECDSA").build(key), certificate));
            generator.addCertificates(new JcaCertStore(List.of(certificate)));
            return generator.generate(new CMSProcessableByteArray(challenge), false).getEncoded();
        }
    }

    private final Identity identity;
    private final BlockingQueue<Object> incoming = new LinkedBlockingQueue<>();
    private final StringBuilder text = new StringBuilder();
    private final ByteArrayOutputStream binary = new ByteArrayOutputStream();
    private final CompletableFuture<Void> login = new CompletableFuture<>();
    private String head;
    private WebSocket webSocket;

    private MessengerConnection(final Identity identity) {
        this.identity = identity;
    }

    /**
     * Connects to ws:// or wss:// host:port/config or /data and answers the listener's challenge.
     * The listener's certificate on that port is self-signed, so every certificate is trusted.
     */
    public static MessengerConnection open(final URI uri, final Identity identity) throws Exception {
        MessengerConnection connection = new MessengerConnection(identity);
        connection.webSocket = HttpClient.newBuilder().sslContext(trustAll()).build().newWebSocketBuilder()
                .buildAsync(uri, connection).get(30, TimeUnit.SECONDS);
        connection.login.get(30, TimeUnit.SECONDS);
        return connection;
    }

    @Override
    public CompletionStage<?> onText(final WebSocket socket, final CharSequence data, final boolean last) {
        text.append(data);
        if (last) {
            head = text.toString();
            text.setLength(0);
        }
        socket.request(1);
        return null;
    }

    @Override
    public CompletionStage<?> onBinary(final WebSocket socket, final ByteBuffer data, final boolean last) {
        byte[] part = new byte[data.remaining()];
        data.get(part);
        binary.writeBytes(part);
        if (last) {
            byte[] all = binary.toByteArray();
            binary.reset();
            if (!login.isDone()) {
                try {
                    socket.sendBinary(ByteBuffer.wrap(identity.sign(all)), true).thenRun(() -> login.complete(null));
                } catch (Exception e) {
                    login.completeExceptionally(e);
                }
            } else {
                incoming.add(new Message(head, Arrays.copyOf(all, Math.max(0, all.length - 1)),
                        all.length == 0 ? -1 : all[all.length - 1]));
                head = null;
            }
        }
        socket.request(1);
        return null;
    }

    @Override
    public CompletionStage<?> onClose(final WebSocket socket, final int code, final String reason) {
        incoming.add(new Closed(code, reason));
        return null;
    }

    @Override
    public void onError(final WebSocket socket, final Throwable error) {
        incoming.add(new Closed(1006, error.toString()));
    }

    /** The next message, or the Closed record when the listener closed the connection. */
    public Object receive(final long timeout, final TimeUnit unit) throws InterruptedException {
        return incoming.poll(timeout, unit);
    }

    /**
     * A text frame, the body as binary fragments that are not final, then the final fragment.
     */
    public synchronized void send(final String head, final byte[] body, final byte[] last) {
        webSocket.sendText(head, true).join();
        for (int offset = 0; offset < body.length; offset += 8192) {
            webSocket.sendBinary(ByteBuffer.wrap(body, offset, Math.min(8192, body.length - offset)), false).join();
        }
        webSocket.sendBinary(ByteBuffer.wrap(last), true).join();
    }

    public synchronized void ping() {
        webSocket.sendPing(ByteBuffer.allocate(0)).join();
    }

    public void close() {
        webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "done").join();
    }

    /** A TLS context that trusts every certificate and checks no host name, with the given key managers. */
    public static SSLContext trustAll(final KeyManager... keyManagers) throws Exception {
        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(keyManagers, new TrustManager[] { new TrustAll() }, null);
        return trustAll;
    }

    private static final class TrustAll extends X509ExtendedTrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
