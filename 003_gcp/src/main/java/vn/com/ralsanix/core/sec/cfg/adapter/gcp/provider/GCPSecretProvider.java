/*
 * Plugs a GCP secret client into the SecretProvider contract, claiming GCP-mapped prefixes and
 * forwarding lookups to the holder's client.
 */
package vn.com.ralsanix.core.sec.cfg.adapter.gcp.provider;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.RequiredArgsConstructor;

import org.springframework.core.env.Environment;

import vn.com.ralsanix.core.sec.cfg.adapter.gcp.holder.GcpSecretClientHolder;
import vn.com.ralsanix.core.sec.cfg.interfaces.enums.PrefixProviderEnums;
import vn.com.ralsanix.core.sec.cfg.interfaces.interfaces.SecretProvider;

@RequiredArgsConstructor
public class GCPSecretProvider implements SecretProvider {

    private final Environment environment;
    private final ObjectMapper mapper;

    @Override
    public boolean supports(String prefix) {
        // Enum constants are singletons, so == is an exact match here.
        return PrefixProviderEnums.fromString(prefix) == PrefixProviderEnums.GCP;
    }

    @Override
    public String resolveSecret(String key, String secretPath) {
        // Each lookup asks the holder for its instance, passing this provider's environment and
        // mapper, then forwards key and secretPath unchanged.
        return GcpSecretClientHolder.getInstance(environment, mapper).getSecret(key, secretPath);
    }
}
