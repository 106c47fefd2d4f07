/*
 * Binds the jcanary.secure-config.adapters.gcp properties into GcpKeyManagementProperties and
 * publishes a GcpSecretClient built from them as the EnvSecretClient bean for GCP requests.
 */
package vn.com.ralsanix.core.sec.cfg.adapter.gcp.configuration;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import vn.com.ralsanix.core.sec.cfg.adapter.gcp.client.GcpSecretClient;
import vn.com.ralsanix.core.sec.cfg.adapter.gcp.dto.GCPSecretRequestDto;
import vn.com.ralsanix.core.sec.cfg.adapter.gcp.properties.GcpKeyManagementProperties;
import vn.com.ralsanix.core.sec.cfg.interfaces.interfaces.EnvSecretClient;

@Configuration
@EnableConfigurationProperties({GcpKeyManagementProperties.class})
@RequiredArgsConstructor
public class GCPAutoConfiguration {

	// Skipped when the application defines its own bean of this type; missing required fields
	// raise SecretLoadException at startup, and fromObject unescapes the private key inside the
	// bound properties bean itself.
	@Bean
	@ConditionalOnMissingBean
	public EnvSecretClient<GCPSecretRequestDto> gcpSecretClient(GcpKeyManagementProperties properties) {
        return new GcpSecretClient.Builder()
               .fromObject(properties)
               .build();		
	}
}
