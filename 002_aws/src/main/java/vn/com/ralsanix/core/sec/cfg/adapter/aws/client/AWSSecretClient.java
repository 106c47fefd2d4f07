package vn.com.ralsanix.core.sec.cfg.adapter.aws.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueResponse;
import software.amazon.awssdk.services.secretsmanager.model.SecretsManagerException;

import vn.com.ralsanix.core.sec.cfg.adapter.aws.dto.AWSSecretRequestDto;
import vn.com.ralsanix.core.sec.cfg.adapter.aws.properties.AWSKeyManagementProperties;
import vn.com.ralsanix.core.sec.cfg.interfaces.exception.SecretLoadException;
import vn.com.ralsanix.core.sec.cfg.interfaces.interfaces.EnvSecretClient;

/**
 * <p>
 * AWS-based implementation of {@link EnvSecretClient} that fetches secrets from AWS Secrets Manager.
 * </p>
 *
 * <p>
 * This client loads secrets from AWS Secrets Manager using credentials and region configured in {@link AWSKeyManagementProperties}.
 * </p>
 */
@Slf4j
public class AWSSecretClient implements EnvSecretClient<AWSSecretRequestDto>, AutoCloseable {

    private final AWSKeyManagementProperties awsProps;
    private final SecretsManagerClient client;
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * build() rethrows SDK client construction failures, so client is set here.
     */
    private AWSSecretClient(AWSKeyManagementProperties props, SecretsManagerClient client) {
        this.awsProps = props;
        this.client = client;
    }

    // ==================== Builder ====================
    /**
     * <p>
     * Builder class for {@link AWSSecretClient}.
     * </p>
     *
     * <p>
     * Supports initializing the client with AWS credentials and region from properties or an {@link Environment}.
     * </p>
     */
    public static class Builder {
        private AWSKeyManagementProperties awsProps;
        private ObjectMapper mapper = new ObjectMapper();

        /**
         * Call this before fromMap, because fromMap converts with whichever mapper is set at that
         * moment. A null argument falls back to a fresh ObjectMapper.
         */
        public Builder mapper(ObjectMapper mapper) {
            this.mapper = (mapper != null) ? mapper : new ObjectMapper();
            return this;
        }

        public Builder fromMap(Map<String, Object> map) {
            if (this.mapper == null)
                this.mapper = new ObjectMapper();
            // Keys in the map must match AWSKeyManagementProperties fields for Jackson to convert
            // them.
            this.awsProps = mapper.convertValue(map, AWSKeyManagementProperties.class);
            return this;
        }

        public Builder fromObject(AWSKeyManagementProperties awsProps) {
            this.awsProps = awsProps;
            return this;
        }


        /**
         * Reads jcanary.secure-config.adapters.aws.* properties. Region defaults to us-east-1; the
         * access and secret keys have no default.
         */
        public Builder fromEnvProps(Environment env) {
            this.awsProps = createAwsProperties(env);
            return this;
        }

        private AWSKeyManagementProperties createAwsProperties(Environment environment) {
            AWSKeyManagementProperties properties = new AWSKeyManagementProperties();
            properties.setAccessKey(environment.getProperty("jcanary.secure-config.adapters.aws.access_key"));
            properties.setSecretKey(environment.getProperty("jcanary.secure-config.adapters.aws.secret_key"));
            properties.setRegion(environment.getProperty("jcanary.secure-config.adapters.aws.region", "us-east-1"));
            return properties;
        }

        /**
         * Build the AWSSecretClient.
         */
        public AWSSecretClient build() {
            try {
                if (this.mapper == null) {
                    this.mapper = new ObjectMapper();
                }

                // A missing access key or secret key stops the build here. If no from* method was
                // called, awsProps is null and the call fails before this check. Either way the
                // outer catch rethrows it as SecretLoadException.
                if (awsProps.getAccessKey() == null || awsProps.getSecretKey() == null) {
                    throw new IllegalStateException("AWS access key or secret key is missing");
                }

                SecretsManagerClient client = null;
                // Exceptions from SDK client construction are logged and rethrown, so the outer
                // catch turns them into SecretLoadException.
                try {
                    AwsBasicCredentials credentials = AwsBasicCredentials.create(awsProps.getAccessKey(), awsProps.getSecretKey());

                    client = SecretsManagerClient.builder()
                            .credentialsProvider(StaticCredentialsProvider.create(credentials))
                            .region(Region.of(awsProps.getRegion()))
                            .build();

                } catch (SecretsManagerException e) {
                    log.error("[AWSSecretClient] AWS error: " + e.awsErrorDetails().errorMessage());
                    throw e;
                } catch (Exception e) {
                    log.error("[AWSSecretClient] Failed to load secrets: " + e.getMessage());
                    throw e;
                }
                
                return new AWSSecretClient(awsProps, client);

            } catch (Exception e) {
                log.error("Failed to build AWSSecretClient", e);
                throw new SecretLoadException("Failed to initialize AWSSecretClient", e);
            }
        }
    }

    // ==================== Core logic ====================
    private Map<String, String> fetchSecretsFromAWS(String secretPath) throws Exception {
        // Every call fetches the whole secret from AWS; nothing is cached between calls.
        GetSecretValueRequest request = GetSecretValueRequest.builder()
                .secretId(secretPath)
                .build();

        GetSecretValueResponse response = client.getSecretValue(request);
        // The secret string must be a JSON object whose values are all strings. For example,
        // {"db_user":"app","db_pass":"x"} yields a two-entry map, while nested objects or numbers
        // fail to parse.
        String json = response.secretString();
        return mapper.readValue(json, new TypeReference<Map<String, String>>() {
        });
    }

    /**
     * Retrieves a specific secret key from AWS Secrets Manager.
     *
     * @param key the secret key to fetch
     * @param secretPath the path or ID for the secret in AWS Secrets Manager
     * @return the secret value as a String, or null if not found
     * @throws SecretLoadException if the secret cannot be loaded
     */
    @Override
    public String getSecret(String key, String secretPath) throws SecretLoadException {
        try {
            // Any failure, whether network, access or JSON parsing, is rethrown as
            // SecretLoadException. A key absent from the secret returns null instead.
            Map<String, String> secrets = fetchSecretsFromAWS(secretPath);
            return secrets.getOrDefault(key, null);
        } catch (Exception e) {
            log.error("❌ Failed to load secrets from secret Id: {}", secretPath, e);
            throw new SecretLoadException("Failed to initialize AWSSecretClient", e);
        }
    }

    /**
     * Retrieves a secret from AWS Secrets Manager using a {@link AWSSecretRequestDto}.
     *
     * @param secretDto the request DTO containing secret path and key
     * @return the secret value as a String, or null if not found
     * @throws SecretLoadException if the secret cannot be loaded
     */
    @Override
    public String getSecret(AWSSecretRequestDto secretDto) throws SecretLoadException {
        try {
            // Behaves like getSecret(key, secretPath), with the path and key taken from the DTO.
            Map<String, String> secrets = fetchSecretsFromAWS(secretDto.getSecretPath());
            return secrets.getOrDefault(secretDto.getSecretKey(), null);
        } catch (Exception e) {
            log.error("❌ Failed to load secrets from secret Id: {}", secretDto.getSecretPath(), e);
            throw new SecretLoadException("Failed to initialize AWSSecretClient", e);
        }
    }

    /**
     * Closes the underlying AWS SecretsManagerClient to release resources.
     */
    @Override
    public void close() {
        if (client != null) {
            client.close();
            log.info("Closing AWSSecretClient");
        }
    }
}
