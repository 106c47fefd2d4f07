package vn.com.ralsanix.core.sec.cfg.adapter.aws.configuration;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import vn.com.ralsanix.core.sec.cfg.adapter.aws.client.AWSSecretClient;
import vn.com.ralsanix.core.sec.cfg.adapter.aws.dto.AWSSecretRequestDto;
import vn.com.ralsanix.core.sec.cfg.adapter.aws.properties.AWSKeyManagementProperties;
import vn.com.ralsanix.core.sec.cfg.interfaces.interfaces.EnvSecretClient;

/**
 * <p>
 * Auto-configuration for AWS Secrets Manager integration.
 * </p>
 *
 * <p>
 * Registers an AWS-backed {@link EnvSecretClient} bean when no other one is defined.
 * </p>
 */
@Configuration
@EnableConfigurationProperties(AWSKeyManagementProperties.class)
@RequiredArgsConstructor
public class AWSAutoConfiguration {

    /**
     * Creates a default {@link EnvSecretClient} bean if one is not already defined.
     *
     * @param properties the AWS key management properties
     * @return an instance of AWSSecretClient
     */
    @Bean
    @ConditionalOnMissingBean
    public EnvSecretClient<AWSSecretRequestDto> awsSecretClient(AWSKeyManagementProperties properties) {
        // Any EnvSecretClient bean defined elsewhere suppresses this one. A build failure throws
        // SecretLoadException and aborts context startup. Spring's inferred destroy method calls
        // close() on shutdown. This bean is not handed to AWSSecretClientHolder.
        return new AWSSecretClient.Builder()
                .fromObject(properties)
                .build();
    }
}
