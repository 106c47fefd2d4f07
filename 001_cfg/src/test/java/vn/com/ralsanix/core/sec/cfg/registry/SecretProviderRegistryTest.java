package vn.com.ralsanix.core.sec.cfg.registry;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import vn.com.ralsanix.core.sec.cfg.interfaces.interfaces.SecretProvider;

class SecretProviderRegistryTest {

    private final List<String> calls = new ArrayList<>();

    /** A provider for one prefix that records what it is handed; a null answer makes it throw. */
    private SecretProvider provider(String prefix, String answer) {
        return new SecretProvider() {
            @Override
            public boolean supports(String secretKey) {
                return prefix.equalsIgnoreCase(secretKey);
            }

            @Override
            public String resolveSecret(String secretKey, String version) throws Exception {
                calls.add(answer + ":" + secretKey + "|" + version);
                if (answer == null) {
                    throw new Exception("provider failed");
                }
                return answer;
            }
        };
    }

    @Test
    void firstProviderSupportingThePrefixGetsKeyAndPath() {
        SecretProviderRegistry registry = new SecretProviderRegistry(
                List.of(provider("aws", "a"), provider("vault", "v1"), provider("vault", "v2")));

        assertThat(registry.resolve("vault://${secret/app#{password}}")).isEqualTo("v1");
        assertThat(registry.resolve("vault://${api-token}")).isEqualTo("v1");
        assertThat(calls).containsExactly("v1:password|secret/app", "v1:api-token|null");
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void unknownPrefixUnservedPrefixOrFailingProviderGiveNull(CapturedOutput output) {
        SecretProviderRegistry registry = new SecretProviderRegistry(List.of(provider("vault", null)));

        assertThat(registry.resolve("vault://${secret/app#{password}}")).isNull();
        assertThat(registry.resolve("gcp://${api-token}")).isNull();
        assertThat(registry.resolve("other://${api-token}")).isNull();
        assertThat(registry.resolve(null)).isNull();
        assertThat(calls).containsExactly("null:password|secret/app");
        assertThat(output).contains("Failed to resolve secret with prefix: vault", "provider failed");
    }

    @Test
    void splitByPlaceholderNeedsAHashBracePair() {
        assertThat(SecretProviderRegistry.splitByPlaceholder("a/b#{k}")).containsExactly("a/b", "k");
        assertThat(SecretProviderRegistry.splitByPlaceholder("a/b#k")).isNull();
    }
}
