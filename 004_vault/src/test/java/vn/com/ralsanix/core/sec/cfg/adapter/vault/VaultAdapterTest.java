package vn.com.ralsanix.core.sec.cfg.adapter.vault;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.ResolvableType;
import org.springframework.core.env.StandardEnvironment;

import vn.com.ralsanix.core.sec.cfg.adapter.vault.client.VaultSecretClient;
import vn.com.ralsanix.core.sec.cfg.adapter.vault.dto.VaultSecretRequestDto;
import vn.com.ralsanix.core.sec.cfg.adapter.vault.holder.VaultSecretClientHolder;
import vn.com.ralsanix.core.sec.cfg.adapter.vault.provider.VaultSecretProvider;
import vn.com.ralsanix.core.sec.cfg.interfaces.exception.SecretLoadException;
import vn.com.ralsanix.core.sec.cfg.interfaces.interfaces.EnvSecretClient;
import vn.com.ralsanix.core.sec.cfg.stubs.VaultStandIn;

class VaultAdapterTest {

    private static final VaultStandIn VAULT = new VaultStandIn("root-token", Map.of("app-role", "role-secret"),
            Map.of("secret/app", List.of(Map.of("password", "old-pass", "username", "app"),
                    Map.of("password", "s3cr3t", "username", "app"))));

    private static String uri;

    @Configuration
    @EnableAutoConfiguration
    static class App {
    }

    @BeforeAll
    static void startVault() throws Exception {
        uri = "http://127.0.0.1:" + VAULT.start(0);
    }

    @AfterAll
    static void stopVault() {
        VAULT.stop();
    }

    @AfterEach
    void resetHolder() {
        VaultSecretClientHolder.init(null, null);
    }

    private ConfigurableApplicationContext run(String... args) {
        SpringApplication app = new SpringApplication(App.class);
        app.setWebApplicationType(WebApplicationType.NONE);
        String[] all = new String[args.length + 2];
        all[0] = "--spring.profiles.active=vault";
        all[1] = "--jcanary.secure-config.adapters.vault.uri=" + uri;
        System.arraycopy(args, 0, all, 2, args.length);
        return app.run(all);
    }

    private Map<String, Object> clientSettings(String token) {
        return Map.of("uri", uri, "token", token, "vaultVersion", 2, "authType", "TOKEN");
    }

    @Test
    void tokenLoginResolvesReferencesAndTheBeanReadsVersions() {
        try (ConfigurableApplicationContext ctx = run()) {
            assertThat(ctx.getEnvironment().getProperty("app.password")).isEqualTo("s3cr3t");
            assertThat(ctx.getEnvironment().getProperty("app.username")).isEqualTo("app");

            EnvSecretClient<VaultSecretRequestDto> client = ctx.<EnvSecretClient<VaultSecretRequestDto>>getBeanProvider(
                    ResolvableType.forClassWithGenerics(EnvSecretClient.class, VaultSecretRequestDto.class)).getObject();
            assertThat(client.getSecret("password", "secret/app")).isEqualTo("s3cr3t");
            VaultSecretRequestDto dto = new VaultSecretRequestDto();
            dto.setSecretPath("secret/app");
            dto.setSecretKey("password");
            dto.setVersion("1");
            assertThat(client.getSecret(dto)).isEqualTo("old-pass");
        }
    }

    @Test
    void appRoleLoginResolvesReferencesAndAWrongSecretIdGivesNone() {
        try (ConfigurableApplicationContext ctx = run("--jcanary.secure-config.adapters.vault.auth-type=approle",
                "--jcanary.secure-config.adapters.vault.app-role.secret-id=role-secret")) {
            assertThat(ctx.getEnvironment().getProperty("app.password")).isEqualTo("s3cr3t");
        }
        VaultSecretClientHolder.init(null, null);
        try (ConfigurableApplicationContext ctx = run("--jcanary.secure-config.adapters.vault.auth-type=approle",
                "--jcanary.secure-config.adapters.vault.app-role.secret-id=wrong",
                "--spring.autoconfigure.exclude=vn.com.ralsanix.core.sec.cfg.adapter.vault.configuration.VaultAutoConfiguration")) {
            assertThat(Binder.get(ctx.getEnvironment()).bind("app.password", String.class).get())
                    .isEqualTo("vault://${secret/app#{password}}");
        }
    }

    @Test
    void clientBuiltFromAMapIsTheOneTheProviderUses() {
        ObjectMapper mapper = new ObjectMapper();
        VaultSecretClient client = new VaultSecretClient.Builder().mapper(mapper).fromMap(clientSettings("root-token")).build();
        VaultSecretClientHolder.init(client, mapper);

        // The empty environment has no Vault settings, so only the given client can answer.
        assertThat(new VaultSecretProvider(new StandardEnvironment(), mapper).resolveSecret("username", "secret/app"))
                .isEqualTo("app");
    }

    @Test
    void badSettingsFailTheBuildAndUnknownPathOrKeyGiveNull() {
        assertThatThrownBy(() -> new VaultSecretClient.Builder().fromMap(clientSettings("bad-token")).build())
                .isInstanceOf(SecretLoadException.class);
        assertThatThrownBy(() -> new VaultSecretClient.Builder().fromMap(Map.of("token", "root-token", "authType", "TOKEN")).build())
                .isInstanceOf(IllegalStateException.class);
        assertThatThrownBy(() -> new VaultSecretClient.Builder().fromMap(Map.of("uri", uri, "token", "root-token")).build())
                .isInstanceOf(IllegalStateException.class);

        VaultSecretClient client = new VaultSecretClient.Builder().fromMap(clientSettings("root-token")).build();
        assertThat(client.getSecret("missing", "secret/app")).isNull();
        assertThat(client.getSecret("password", "secret/none")).isNull();
    }
}
