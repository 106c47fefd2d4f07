package vn.com.ralsanix.core.sec.cfg.adapter.vault.properties;

import lombok.Data;

/**
 * Represents the {@code AppRole} login credentials used for Vault authentication.
 * <p>
 * The {@code AppRole} authentication method consists of a RoleID and SecretID pair,
 * which are exchanged with Vault to obtain a token.
 * </p>
 *
 * @see AuthType#APPROLE
 * @see VaultKeyManagementProperties#setAppRole(AppRole)
 */
@Data
public class AppRole {

    /**
     * The RoleID associated with the AppRole authentication method.
     */
    private String roleId;

    /**
     * The SecretID associated with the AppRole authentication method.
     */
    private String secretId;
}
