package vn.com.ralsanix.core.sec.cfg.adapter.aws.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

import vn.com.ralsanix.core.sec.cfg.interfaces.dto.EnvSecretProperties;

/**
 * Values bind from jcanary.secure-config.adapters.aws.* with relaxed names, so "access_key" fills
 * accessKey. These match the keys read by createAwsProperties.
 */
@Data
@ConfigurationProperties("jcanary.secure-config.adapters.aws")
public class AWSKeyManagementProperties extends EnvSecretProperties {
	private String accessKey;
	private String secretKey;
	private String region;
}
