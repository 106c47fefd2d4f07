/*
 * Connects Vault to the secret-provider contract: it accepts prefixes that parse to the VAULT
 * constant and passes each lookup to a client fetched from a holder.
 */
package vn.com.ralsanix.core.sec.cfg.adapter.vault.provider;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.RequiredArgsConstructor;

import org.springframework.core.env.Environment;

import vn.com.ralsanix.core.sec.cfg.adapter.vault.holder.VaultSecretClientHolder;
import vn.com.ralsanix.core.sec.cfg.interfaces.enums.PrefixProviderEnums;
import vn.com.ralsanix.core.sec.cfg.interfaces.interfaces.SecretProvider;

@RequiredArgsConstructor
public class VaultSecretProvider implements SecretProvider {

    private final Environment environment;

    private final ObjectMapper mapper;


    @Override
    public boolean supports(String prefix) {
        // Enum constants are singletons, so identity comparison is enough.
        return PrefixProviderEnums.fromString(prefix) == PrefixProviderEnums.VAULT;
    }

    @Override
    public String resolveSecret(String key, String secretPath) {
        // The client is requested from the holder on every call, passing this provider's
        // environment and mapper.
        return VaultSecretClientHolder.getInstance(environment, mapper).getSecret(key, secretPath);
    }
}
