package vn.com.ralsanix.core.sec.cfg.processor;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

import vn.com.ralsanix.core.sec.cfg.constant.EnvConstant;
import vn.com.ralsanix.core.sec.cfg.interfaces.enums.PrefixProviderEnums;
import vn.com.ralsanix.core.sec.cfg.interfaces.interfaces.SecretProvider;

class AdapterEnvironmentProcessorTest {

    /** Answers vault references with the key and path the registry hands it. */
    public static class EchoProvider implements SecretProvider {
        public EchoProvider(Environment environment, ObjectMapper mapper) {
        }

        @Override
        public boolean supports(String prefix) {
            return PrefixProviderEnums.fromString(prefix) == PrefixProviderEnums.VAULT;
        }

        @Override
        public String resolveSecret(String key, String secretPath) {
            return key + "@" + secretPath;
        }
    }

    /** Answers aws references, so each prefix is seen to reach its own provider. */
    public static class AwsProvider extends EchoProvider {
        public AwsProvider(Environment environment, ObjectMapper mapper) {
            super(environment, mapper);
        }

        @Override
        public boolean supports(String prefix) {
            return PrefixProviderEnums.fromString(prefix) == PrefixProviderEnums.AWS;
        }

        @Override
        public String resolveSecret(String key, String secretPath) {
            return "aws:" + super.resolveSecret(key, secretPath);
        }
    }

    @Configuration
    static class App {
    }

    /** The providers list starts with a class that doesn't load: it is skipped and the others kept. */
    @Test
    void applicationResolvesEachPrefixThroughItsProvider() {
        SpringApplication app = new SpringApplication(App.class);
        app.setWebApplicationType(WebApplicationType.NONE);
        try (ConfigurableApplicationContext ctx = app.run("--spring.profiles.active=cfgtest")) {
            ConfigurableEnvironment env = ctx.getEnvironment();
            assertThat(env.getProperty("app.pass")).isEqualTo("password@secret/app");
            assertThat(env.getProperty("app.token")).isEqualTo("api-token@null");
            assertThat(env.getProperty("app.db")).isEqualTo("aws:db_pass@prod/app");
            assertThat(env.getProperty("app.plain")).isEqualTo("hello");
            // No provider serves encrypt://, so binding sees the reference as written.
            assertThat(Binder.get(env).bind("app.encrypted", String.class).get()).isEqualTo("encrypt://${blob}");
        }
    }

    @Test
    void onlyReferencesFromApplicationConfigFilesGoIntoTheFirstSource() {
        StandardEnvironment env = new StandardEnvironment();
        env.getPropertySources().addLast(new MapPropertySource("Config resource 'class path resource [application.yml]'",
                Map.of("a", "vault://${p#{k}}", "b", "plain", "c", "unknown://${x}")));
        env.getPropertySources().addLast(new MapPropertySource("commandLineArgs", Map.of("d", "vault://${p#{k}}")));

        new AdapterEnvironmentProcessor().postProcessEnvironment(env, null);

        EnumerablePropertySource<?> first = (EnumerablePropertySource<?>) env.getPropertySources().iterator().next();
        assertThat(first.getName()).isEqualTo(EnvConstant.RESOLVE_SECRET_PROPERTIES);
        assertThat(first.getPropertyNames()).containsExactly("a");
    }
}
