/*
 * Pairs a prefix check with resolving a key at a secret path.
 */
package vn.com.ralsanix.core.sec.cfg.interfaces.interfaces;

public interface SecretProvider {
    boolean supports(String prefix);
    String resolveSecret(String key, String secretPath) throws Exception;
}
