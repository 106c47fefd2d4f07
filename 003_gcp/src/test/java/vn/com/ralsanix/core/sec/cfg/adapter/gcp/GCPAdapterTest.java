package vn.com.ralsanix.core.sec.cfg.adapter.gcp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.ResolvableType;
import org.springframework.core.env.StandardEnvironment;

import vn.com.ralsanix.core.sec.cfg.adapter.gcp.client.GcpSecretClient;
import vn.com.ralsanix.core.sec.cfg.adapter.gcp.dto.GCPSecretRequestDto;
import vn.com.ralsanix.core.sec.cfg.adapter.gcp.holder.GcpSecretClientHolder;
import vn.com.ralsanix.core.sec.cfg.adapter.gcp.properties.GcpKeyManagementProperties;
import vn.com.ralsanix.core.sec.cfg.adapter.gcp.provider.GCPSecretProvider;
import vn.com.ralsanix.core.sec.cfg.interfaces.exception.SecretLoadException;
import vn.com.ralsanix.core.sec.cfg.interfaces.interfaces.EnvSecretClient;
import vn.com.ralsanix.core.sec.cfg.stubs.GcpSecretManagerStandIn;

/**
 * Surefire sets the universe domain, hosts file and trust store that lead the client to the
 * stand-in on 127.0.0.1:443.
 */
class GCPAdapterTest {

    private static final GcpSecretManagerStandIn GCP = new GcpSecretManagerStandIn("test-project",
            Map.of("api-token", List.of("tok-1", "tok-2"), "db-url", List.of("jdbc:one")));

    private static String privateKey;

    @Configuration
    @EnableAutoConfiguration
    static class App {
    }

    @BeforeAll
    static void startGcp() throws Exception {
        GCP.start(443, "localhost", Path.of(System.getProperty("javax.net.ssl.trustStore")), "changeit");
        privateKey = GcpSecretManagerStandIn.throwawayPrivateKey();
    }

    @AfterAll
    static void stopGcp() {
        GCP.stop();
    }

    @AfterEach
    void resetHolder() {
        GcpSecretClientHolder.init(null, null);
    }

    private static Map<String, Object> settings() {
        return new HashMap<>(Map.of("projectId", "test-project", "privateKey", privateKey, "privateKeyId", "test-key",
                "clientEmail", "reader@test-project.iam.gserviceaccount.com", "clientId", "1001", "universeDomain", "localhost"));
    }

    private static GCPSecretRequestDto request(String secret, String version) {
        GCPSecretRequestDto dto = new GCPSecretRequestDto();
        dto.setSecretKey(secret);
        dto.setVersion(version);
        return dto;
    }

    @Test
    void applicationResolvesReferencesAndTheBeanReadsVersions() {
        SpringApplication app = new SpringApplication(App.class);
        app.setWebApplicationType(WebApplicationType.NONE);
        String oneLineKey = privateKey.replace("\n", "\\n");
        try (ConfigurableApplicationContext ctx = app.run("--spring.profiles.active=gcp",
                "--jcanary.secure-config.adapters.gcp.private-key=" + oneLineKey)) {
            assertThat(ctx.getEnvironment().getProperty("app.api-token")).isEqualTo("tok-2");
            assertThat(ctx.getEnvironment().getProperty("app.db-url")).isEqualTo("jdbc:one");

            EnvSecretClient<GCPSecretRequestDto> client = ctx.<EnvSecretClient<GCPSecretRequestDto>>getBeanProvider(
                    ResolvableType.forClassWithGenerics(EnvSecretClient.class, GCPSecretRequestDto.class)).getObject();
            assertThat(client.getSecret(request("api-token", "1"))).isEqualTo("tok-1");
            assertThat(client.getSecret(request("api-token", null))).isEqualTo("tok-2");
        }
    }

    @Test
    void clientBuiltInCodeIsTheOneTheProviderUses() {
        ObjectMapper mapper = new ObjectMapper();
        GcpSecretClientHolder.init(new GcpSecretClient.Builder().mapper(mapper).fromMap(settings()).build(), mapper);

        // The empty environment has no GCP settings, so only the given client can answer.
        assertThat(new GCPSecretProvider(new StandardEnvironment(), mapper).resolveSecret("api-token", null))
                .isEqualTo("tok-2");

        GcpKeyManagementProperties props = new ObjectMapper().convertValue(settings(), GcpKeyManagementProperties.class);
        props.setPrivateKey(privateKey.replace("\n", "\\n"));
        try (GcpSecretClient client = new GcpSecretClient.Builder().fromObject(props).build()) {
            assertThat(client.getSecret("db-url", null)).isEqualTo("jdbc:one");
        }
    }

    @Test
    void missingSettingsOrUnknownSecretFail() {
        for (String required : List.of("projectId", "privateKey", "clientEmail")) {
            Map<String, Object> map = settings();
            map.remove(required);
            assertThatThrownBy(() -> new GcpSecretClient.Builder().fromMap(map).build()).isInstanceOf(SecretLoadException.class);
        }
        try (GcpSecretClient client = new GcpSecretClient.Builder().fromMap(settings()).build()) {
            assertThatThrownBy(() -> client.getSecret("none", null)).isInstanceOf(SecretLoadException.class);
        }
    }
}
