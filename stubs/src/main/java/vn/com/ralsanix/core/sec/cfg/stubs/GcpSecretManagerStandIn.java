package vn.com.ralsanix.core.sec.cfg.stubs;

import com.google.cloud.secretmanager.v1.AccessSecretVersionRequest;
import com.google.cloud.secretmanager.v1.AccessSecretVersionResponse;
import com.google.cloud.secretmanager.v1.SecretPayload;
import com.google.cloud.secretmanager.v1.SecretVersionName;
import com.google.protobuf.ByteString;

import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32C;

import javax.net.ssl.KeyManagerFactory;

/**
 * Stand-in for GCP Secret Manager, not the real service: a gRPC server over TLS that answers only
 * AccessSecretVersion, the call that the GCP adapter makes, from the payloads it is given. It
 * makes a self-signed certificate for {@code secretmanager.<domain>} when it starts and writes it
 * to a trust store for the client.
 */
public class GcpSecretManagerStandIn {

    private static final String SERVICE = "google.cloud.secretmanager.v1.SecretManagerService";

    private static final MethodDescriptor<AccessSecretVersionRequest, AccessSecretVersionResponse> ACCESS =
            MethodDescriptor.<AccessSecretVersionRequest, AccessSecretVersionResponse>newBuilder()
                    .setType(MethodDescriptor.MethodType.UNARY)
                    .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE, "AccessSecretVersion"))
                    .setRequestMarshaller(ProtoUtils.marshaller(AccessSecretVersionRequest.getDefaultInstance()))
                    .setResponseMarshaller(ProtoUtils.marshaller(AccessSecretVersionResponse.getDefaultInstance()))
                    .build();

    private static final Metadata.Key<String> AUTHORIZATION = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);

    private final String projectId;

    /** Each secret id with its payloads, oldest first; version N is entry N-1. */
    private final Map<String, List<String>> secrets;

    private Server server;

    public GcpSecretManagerStandIn(String projectId, Map<String, List<String>> secrets) {
        this.projectId = projectId;
        this.secrets = secrets;
    }

    /**
     * Starts on 127.0.0.1 at the given port (the client always calls port 443).
     *
     * @param domain the universe domain; the certificate is made for {@code secretmanager.<domain>}
     * @param trustStore where the PKCS12 trust store holding the certificate is written
     * @param password the trust store's password
     */
    public void start(int port, String domain, Path trustStore, String password) throws Exception {
        Path keyStore = Files.createTempDirectory("gcp-stand-in").resolve("server.p12");
        Path cert = keyStore.resolveSibling("server.crt");
        String host = "secretmanager." + domain;
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=" + host, "-ext", "SAN=dns:" + host, "-keystore", keyStore.toString(),
                "-storetype", "PKCS12", "-storepass", password);
        keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", keyStore.toString(), "-storepass", password,
                "-file", cert.toString());
        Files.deleteIfExists(trustStore);
        keytool("-importcert", "-noprompt", "-alias", "server", "-file", cert.toString(), "-keystore",
                trustStore.toString(), "-storetype", "PKCS12", "-storepass", password);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());

        ServerServiceDefinition service = ServerServiceDefinition.builder(SERVICE)
                .addMethod(ACCESS, ServerCalls.asyncUnaryCall(this::access))
                .build();
        server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port))
                .sslContext(GrpcSslContexts.configure(SslContextBuilder.forServer(kmf)).build())
                .addService(ServerInterceptors.intercept(service, new BearerRequired()))
                .build()
                .start();
    }

    public void stop() {
        server.shutdownNow();
    }

    private void access(AccessSecretVersionRequest request, StreamObserver<AccessSecretVersionResponse> response) {
        SecretVersionName name = SecretVersionName.parse(request.getName());
        List<String> versions = projectId.equals(name.getProject()) ? secrets.get(name.getSecret()) : null;
        int version = versions == null ? 0 : name.getSecretVersion().equals("latest") ? versions.size()
                : Integer.parseInt(name.getSecretVersion());
        if (version < 1 || version > versions.size()) {
            response.onError(Status.NOT_FOUND.withDescription("Secret [" + request.getName() + "] not found.").asRuntimeException());
            return;
        }
        byte[] data = versions.get(version - 1).getBytes(StandardCharsets.UTF_8);
        CRC32C crc = new CRC32C();
        crc.update(data);
        response.onNext(AccessSecretVersionResponse.newBuilder()
                .setName(SecretVersionName.of(name.getProject(), name.getSecret(), String.valueOf(version)).toString())
                .setPayload(SecretPayload.newBuilder().setData(ByteString.copyFrom(data)).setDataCrc32C(crc.getValue()))
                .build());
        response.onCompleted();
    }

    /**
     * Makes a new RSA private key in PKCS#8 PEM, for a service account that only the stand-in
     * serves: no key is kept in the sources.
     */
    public static String throwawayPrivateKey() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    /** Refuses a call that carries no bearer token. */
    private static class BearerRequired implements ServerInterceptor {
        @Override
        public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers, ServerCallHandler<Q, R> next) {
            String authorization = headers.get(AUTHORIZATION);
            if (authorization == null || !authorization.startsWith("Bearer ")) {
                call.close(Status.UNAUTHENTICATED.withDescription("Request is missing a bearer token."), new Metadata());
                return new ServerCall.Listener<>() {
                };
            }
            return next.startCall(call, headers);
        }
    }
}
