package vn.com.ralsanix.core.sec.cfg.adapter.aws;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.ObjectMapper;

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

import vn.com.ralsanix.core.sec.cfg.adapter.aws.client.AWSSecretClient;
import vn.com.ralsanix.core.sec.cfg.adapter.aws.dto.AWSSecretRequestDto;
import vn.com.ralsanix.core.sec.cfg.adapter.aws.holder.AWSSecretClientHolder;
import vn.com.ralsanix.core.sec.cfg.adapter.aws.provider.AWSSecretProvider;
import vn.com.ralsanix.core.sec.cfg.interfaces.exception.SecretLoadException;
import vn.com.ralsanix.core.sec.cfg.interfaces.interfaces.EnvSecretClient;
import vn.com.ralsanix.core.sec.cfg.stubs.AwsSecretsManagerStandIn;

class AWSAdapterTest {

    private static final AwsSecretsManagerStandIn AWS = new AwsSecretsManagerStandIn("AKIATESTKEY",
            Map.of("prod/app", "{\"db_pass\":\"pa55\",\"db_user\":\"app\"}"));

    private static final Map<String, Object> SETTINGS = Map.of("accessKey", "AKIATESTKEY", "secretKey", "test-secret-key",
            "region", "eu-west-1");

    @Configuration
    @EnableAutoConfiguration
    static class App {
    }

    @BeforeAll
    static void startAws() throws Exception {
        System.setProperty("aws.endpointUrlSecretsManager", "http://127.0.0.1:" + AWS.start(0));
    }

    @AfterAll
    static void stopAws() {
        AWS.stop();
        System.clearProperty("aws.endpointUrlSecretsManager");
    }

    @AfterEach
    void resetHolder() {
        AWSSecretClientHolder.init(null, null);
    }

    private static AWSSecretRequestDto request(String path, String key) {
        AWSSecretRequestDto dto = new AWSSecretRequestDto();
        dto.setSecretPath(path);
        dto.setSecretKey(key);
        return dto;
    }

    @Test
    void applicationResolvesReferencesAndTheBeanReadsSecrets() {
        SpringApplication app = new SpringApplication(App.class);
        app.setWebApplicationType(WebApplicationType.NONE);
        try (ConfigurableApplicationContext ctx = app.run("--spring.profiles.active=aws")) {
            assertThat(ctx.getEnvironment().getProperty("app.db-pass")).isEqualTo("pa55");
            assertThat(ctx.getEnvironment().getProperty("app.db-user")).isEqualTo("app");

            EnvSecretClient<AWSSecretRequestDto> client = ctx.<EnvSecretClient<AWSSecretRequestDto>>getBeanProvider(
                    ResolvableType.forClassWithGenerics(EnvSecretClient.class, AWSSecretRequestDto.class)).getObject();
            assertThat(client.getSecret(request("prod/app", "db_user"))).isEqualTo("app");
        }
    }

    @Test
    void clientBuiltFromAMapIsTheOneTheProviderUses() {
        ObjectMapper mapper = new ObjectMapper();
        AWSSecretClientHolder.init(new AWSSecretClient.Builder().mapper(mapper).fromMap(SETTINGS).build(), mapper);

        // The empty environment has no AWS keys, so only the given client can answer.
        assertThat(new AWSSecretProvider(new StandardEnvironment(), mapper).resolveSecret("db_pass", "prod/app"))
                .isEqualTo("pa55");
    }

    @Test
    void missingKeysOrUnknownSecretFailAndAnAbsentKeyGivesNull() {
        assertThatThrownBy(() -> new AWSSecretClient.Builder().fromMap(Map.of("secretKey", "s")).build())
                .isInstanceOf(SecretLoadException.class);
        assertThatThrownBy(() -> new AWSSecretClient.Builder().fromMap(Map.of("accessKey", "AKIATESTKEY")).build())
                .isInstanceOf(SecretLoadException.class);

        try (AWSSecretClient client = new AWSSecretClient.Builder().fromMap(SETTINGS).build()) {
            assertThatThrownBy(() -> client.getSecret(request("prod/none", "db_pass"))).isInstanceOf(SecretLoadException.class);
            assertThat(client.getSecret("missing", "prod/app")).isNull();
        }
    }
}
