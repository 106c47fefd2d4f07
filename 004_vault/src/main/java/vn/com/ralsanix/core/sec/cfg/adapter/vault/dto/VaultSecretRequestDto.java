package vn.com.ralsanix.core.sec.cfg.adapter.vault.dto;

import lombok.Data;

import vn.com.ralsanix.core.sec.cfg.interfaces.dto.SecretDto;

/**
 * Data Transfer Object (DTO) for specifying secret details in Vault requests.
 * <p>
 * This class extends {@link SecretDto} and adds the Vault-specific
 * {@code secretPath} property to indicate the path of a secret in Vault.
 * </p>
 *
 * @see SecretDto
 */
@Data
public class VaultSecretRequestDto extends SecretDto {

    /**
     * Vault-specific secret path.
     * <p>
     * Example: {@code kv/data/my-app-secret}
     * </p>
     */
    private String secretPath;
}
