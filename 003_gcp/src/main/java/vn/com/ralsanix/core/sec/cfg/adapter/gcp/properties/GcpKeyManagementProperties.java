/*
 * Holds the service-account key fields bound from the jcanary.secure-config.adapters.gcp prefix;
 * Lombok @Data generates the getters and setters the client builder uses.
 */
package vn.com.ralsanix.core.sec.cfg.adapter.gcp.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

import vn.com.ralsanix.core.sec.cfg.interfaces.dto.EnvSecretProperties;

@Data
@ConfigurationProperties("jcanary.secure-config.adapters.gcp")
public class GcpKeyManagementProperties extends EnvSecretProperties{
	private String type;
	private String projectId;
	private String privateKeyId;
	/**
	 * A PEM key that may contain literal backslash-n sequences, which the builder turns into
	 * newlines.
	 */
	private String privateKey;
	private String clientEmail;
	private String clientId;
	private String authUri;
	private String tokenUri;
	private String authProviderX509CertUrl;
	private String clientX509CertUrl;
	private String universeDomain;

}
