package vn.com.ralsanix.core.sec.cfg.adapter.vault.properties;

/**
 * Enumeration representing the supported authentication types
 * for integrating with HashiCorp Vault.
 *
 * <p>This is used by {@link VaultKeyManagementProperties}
 * to determine how the application authenticates with Vault.</p>
 *
 * <ul>
 *   <li>{@link #TOKEN} - Use a provided Vault token.</li>
 *   <li>{@link #APPROLE} - Use Vault's AppRole authentication method.</li>
 * </ul>
 *
 * @see VaultKeyManagementProperties
 */
public enum AuthType {

    /**
     * Token-based authentication using a provided token.
     */
    TOKEN,

    /**
     * AppRole-based authentication using RoleID and SecretID.
     */
    APPROLE
}
