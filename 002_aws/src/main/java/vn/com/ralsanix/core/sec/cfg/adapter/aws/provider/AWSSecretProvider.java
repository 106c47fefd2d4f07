package vn.com.ralsanix.core.sec.cfg.adapter.aws.provider;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.RequiredArgsConstructor;

import org.springframework.core.env.Environment;

import vn.com.ralsanix.core.sec.cfg.adapter.aws.holder.AWSSecretClientHolder;
import vn.com.ralsanix.core.sec.cfg.interfaces.enums.PrefixProviderEnums;
import vn.com.ralsanix.core.sec.cfg.interfaces.interfaces.SecretProvider;

/**
 * <p>
 * {@link SecretProvider} implementation for AWS Secrets Manager.
 * </p>
 *
 * <p>
 * Resolves secrets from AWS using the configured {@link AWSSecretClientHolder} instance.
 * </p>
 */
@RequiredArgsConstructor
public class AWSSecretProvider implements SecretProvider {

	private final Environment environment;

    private final ObjectMapper mapper;

    /**
     * Checks if this provider supports a given prefix.
     *
     * @param prefix the prefix to check
     * @return true if the prefix maps to {@link PrefixProviderEnums#AWS}, false otherwise
     */
    @Override
    public boolean supports(String prefix) {
        // Returns true only when the prefix resolves to PrefixProviderEnums.AWS.
        return PrefixProviderEnums.fromString(prefix) == PrefixProviderEnums.AWS;
    }

    /**
     * Resolves a secret from AWS Secrets Manager.
     *
     * @param key the name of the secret to retrieve
     * @param secretPath the path to the secret in AWS Secrets Manager
     * @return the secret value as a String, or null if not found
     */
    @Override
    public String resolveSecret(String key, String secretPath) {
    	// The first call across all providers builds the shared client from this provider's
    	// environment and mapper. Later calls reuse it and query AWS each time.
    	return AWSSecretClientHolder.getInstance(environment, mapper).getSecret(key, secretPath);
    }
}
