package vn.com.ralsanix.core.sec.cfg.adapter.vault.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

import vn.com.ralsanix.core.sec.cfg.interfaces.dto.EnvSecretProperties;

/**
 * Values bind from jcanary.secure-config.adapters.vault.* with relaxed names, so "vault-version"
 * fills vaultVersion. These match the keys read by createVaultProperties.
 *
 * @see AuthType
 * @see AppRole
 */
@Data
@ConfigurationProperties("jcanary.secure-config.adapters.vault")
public class VaultKeyManagementProperties extends EnvSecretProperties {

    /**
     * Address of the Vault server, for example {@code http://127.0.0.1:8200}.
     */
    private String uri;

    /**
     * Token used when {@link #authType} is {@link AuthType#TOKEN}.
     */
    private String token;

    /**
     * Version of the KV secrets engine, 1 or 2.
     */
    private Integer vaultVersion;

    /**
     * How the client logs in to Vault.
     */
    private AuthType authType;

    /**
     * Credentials used when {@link #authType} is {@link AuthType#APPROLE}.
     */
    private AppRole appRole;
}
