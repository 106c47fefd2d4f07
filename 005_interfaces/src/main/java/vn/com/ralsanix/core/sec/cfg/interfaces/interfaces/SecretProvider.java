package vn.com.ralsanix.core.sec.cfg.interfaces.interfaces;

public interface SecretProvider {
    boolean supports(String secretKey);
    /**
     * Declares Exception, so callers must handle any checked failure.
     */
    String resolveSecret(String secretKey, String version) throws Exception;
}
