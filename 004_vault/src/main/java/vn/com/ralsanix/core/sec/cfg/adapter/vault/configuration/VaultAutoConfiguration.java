package vn.com.ralsanix.core.sec.cfg.adapter.vault.configuration;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import vn.com.ralsanix.core.sec.cfg.adapter.vault.client.VaultSecretClient;
import vn.com.ralsanix.core.sec.cfg.adapter.vault.dto.VaultSecretRequestDto;
import vn.com.ralsanix.core.sec.cfg.adapter.vault.properties.VaultKeyManagementProperties;
import vn.com.ralsanix.core.sec.cfg.interfaces.interfaces.EnvSecretClient;

/**
 * Auto-configuration class for Vault integration.
 * <p>
 * This class provides automatic configuration for the {@link VaultSecretClient}.
 * The client bean is created only if no existing {@link EnvSecretClient} bean
 * is present in the application context.
 * </p>
 *
 * @see VaultKeyManagementProperties
 * @see VaultSecretClient
 * @see VaultSecretRequestDto
 */
@Configuration
@EnableConfigurationProperties(VaultKeyManagementProperties.class)
public class VaultAutoConfiguration {

    /**
     * Provides a {@link EnvSecretClient} bean using {@link VaultSecretClient}.
     * <p>
     * This bean is only created if no other {@link EnvSecretClient} is defined
     * in the Spring context.
     * </p>
     *
     * @param properties Vault configuration properties.
     * @return A {@link EnvSecretClient} implementation for Vault.
     */
    @Bean
    @ConditionalOnMissingBean
    public EnvSecretClient<VaultSecretRequestDto> vaultSecretClient(VaultKeyManagementProperties properties) {
        // build() runs during bean creation, so a missing uri or auth type, an unreachable server
        // or an invalid token stops context startup. The missing-bean condition is checked against
        // the return type EnvSecretClient.
        return new VaultSecretClient.Builder()
                .fromObject(properties)
                .build();
    }
}
