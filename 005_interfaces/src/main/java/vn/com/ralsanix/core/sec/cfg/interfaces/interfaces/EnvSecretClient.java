package vn.com.ralsanix.core.sec.cfg.interfaces.interfaces;

import vn.com.ralsanix.core.sec.cfg.interfaces.dto.SecretDto;
import vn.com.ralsanix.core.sec.cfg.interfaces.exception.SecretLoadException;

/**
 * Interface for clients that can retrieve secrets from a secure source.
 *
 * @param <T> The type of the secret.
 */
public interface EnvSecretClient<T extends SecretDto> {
	String getSecret(String key, String secretPath) throws SecretLoadException;
	/**
	 * Looks up by a SecretDto subtype rather than by explicit path and key.
	 */
	String getSecret(T secretInfoDto) throws SecretLoadException;
}
