/*
 * Reads secret values from Google Cloud Secret Manager using service-account credentials supplied
 * as individual fields. The nested Builder collects those fields from a map, a properties object
 * or the Spring Environment, rebuilds a service-account JSON key from them, and creates a scoped
 * SecretManagerServiceClient that the finished instance keeps. Both getSecret variants go through
 * accessSecret, which resolves the version and decodes the payload. The instance holds an open SDK
 * client, so callers must call close when they are finished with it.
 */
package vn.com.ralsanix.core.sec.cfg.adapter.gcp.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.secretmanager.v1.SecretManagerServiceClient;
import com.google.cloud.secretmanager.v1.SecretManagerServiceSettings;
import com.google.cloud.secretmanager.v1.SecretVersionName;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;

import vn.com.ralsanix.core.sec.cfg.adapter.gcp.dto.GCPSecretRequestDto;
import vn.com.ralsanix.core.sec.cfg.adapter.gcp.properties.GcpKeyManagementProperties;
import vn.com.ralsanix.core.sec.cfg.interfaces.exception.SecretLoadException;
import vn.com.ralsanix.core.sec.cfg.interfaces.interfaces.EnvSecretClient;

/**
 * <p>
 * GCP secret client
 * </p>
 *
 */
@Slf4j
public class GcpSecretClient implements EnvSecretClient<GCPSecretRequestDto>, AutoCloseable {

    /**
     * Kept after build; later lookups read only projectId from it, as the project for every
     * secret.
     */
    private final GcpKeyManagementProperties gcpProps;

    /**
     * Created once in build and shared by all lookups until close releases it.
     */
    private final SecretManagerServiceClient client;

    /**
     * Private, so instances come only from Builder.build, after the properties are validated and
     * the SDK client exists.
     */
    private GcpSecretClient(GcpKeyManagementProperties props, SecretManagerServiceClient client) {
        this.gcpProps = props;
        this.client = client;
    }

    /**
     * Each of fromMap, fromObject and fromEnvProps replaces gcpKeyProps, so the last source called
     * wins; call mapper before fromMap for a custom mapper to be used.
     */
    public static class Builder {
        private GcpKeyManagementProperties gcpKeyProps;
        private ObjectMapper mapper;

        public Builder mapper(ObjectMapper mapper) {
            // A null argument falls back to a fresh ObjectMapper, so the field is non-null after
            // this call.
            this.mapper = mapper != null ? mapper : new ObjectMapper();
            return this;
        }

        public Builder fromMap(Map<String, Object> map) {
            if (mapper == null) {
                mapper = new ObjectMapper();
            }
            // Jackson matches map keys to the bean property names, such as projectId; a value that
            // cannot be converted throws IllegalArgumentException here, outside build's wrapping.
            gcpKeyProps = mapper.convertValue(map, GcpKeyManagementProperties.class);

            return this;
        }

        public Builder fromObject(GcpKeyManagementProperties gcpKeyProps) {

            //Fix the private key string, convert  the "\n" back to new line
            if(gcpKeyProps.getPrivateKey()!=null) {
                // Turns each literal two-character backslash-n into a real newline, so a PEM key
                // stored on one line regains its line breaks; this edits the caller's object in
                // place, and a null argument throws NullPointerException.
                gcpKeyProps.setPrivateKey(gcpKeyProps.getPrivateKey().replace("\\n", "\n"));
            }

            this.gcpKeyProps = gcpKeyProps;
            return this;
        }

        public Builder fromEnvProps(Environment env) {
            // Keys absent from the Environment become null fields, which build then rejects if
            // they are required.
            gcpKeyProps = createGcpProperties(env);
            return this;
        }
        private GcpKeyManagementProperties createGcpProperties(Environment environment) {
            GcpKeyManagementProperties properties = new GcpKeyManagementProperties();        
            properties.setType(environment.getProperty("jcanary.secure-config.adapters.gcp.type"));
            properties.setProjectId(environment.getProperty("jcanary.secure-config.adapters.gcp.project-id"));
            properties.setPrivateKeyId(environment.getProperty("jcanary.secure-config.adapters.gcp.private-key-id"));
            String privateKey = environment.getProperty("jcanary.secure-config.adapters.gcp.private-key");
            // Same unescaping as fromObject; a missing key stays null so build reports it.
            properties.setPrivateKey(privateKey != null ? privateKey.replace("\\n", "\n") : null);
            properties.setClientEmail(environment.getProperty("jcanary.secure-config.adapters.gcp.client-email"));
            properties.setClientId(environment.getProperty("jcanary.secure-config.adapters.gcp.client-id"));
            properties.setAuthUri(environment.getProperty("jcanary.secure-config.adapters.gcp.auth-uri"));
            properties.setTokenUri(environment.getProperty("jcanary.secure-config.adapters.gcp.token-uri"));
            properties.setAuthProviderX509CertUrl(environment.getProperty("jcanary.secure-config.adapters.gcp.auth-provider-x509-cert-url"));
            properties.setClientX509CertUrl(environment.getProperty("jcanary.secure-config.adapters.gcp.client-x509-cert-url"));
            properties.setUniverseDomain(environment.getProperty("jcanary.secure-config.adapters.gcp.universe-domain"));
            
            return properties;
        }
        /**
         * Build GcpSecretClient instance.
         *
         * @return GcpSecretClient
         * @throws SecretLoadException
         */
        public GcpSecretClient build() {
            try {
                if (mapper == null) {
                    mapper = new ObjectMapper();
                }

                // Only projectId, privateKey and clientEmail are required; this exception is
                // thrown inside the try, so callers receive it wrapped in SecretLoadException.
                if (gcpKeyProps == null || gcpKeyProps.getProjectId() == null || gcpKeyProps.getPrivateKey() == null
                        || gcpKeyProps.getClientEmail() == null) {
                    throw new IllegalStateException("Missing required GCP key management properties");
                }

                // Convert properties to credentials map
                Map<String, Object> credentialsMap = new HashMap<>();
                // Keys use the snake_case names of a Google service-account key file; a null type
                // becomes service_account, which fromStream needs to build service-account
                // credentials.
                credentialsMap.put("type", gcpKeyProps.getType() != null ? gcpKeyProps.getType() : "service_account");
                credentialsMap.put("project_id", gcpKeyProps.getProjectId());
                credentialsMap.put("private_key_id", gcpKeyProps.getPrivateKeyId());
                credentialsMap.put("private_key", gcpKeyProps.getPrivateKey());
                credentialsMap.put("client_email", gcpKeyProps.getClientEmail());
                credentialsMap.put("client_id", gcpKeyProps.getClientId());
                // Missing endpoint fields fall back to Google's public OAuth endpoints, while
                // privateKeyId, clientId and clientX509CertUrl may stay null.
                credentialsMap.put("auth_uri", gcpKeyProps.getAuthUri() != null ? gcpKeyProps.getAuthUri()
                        : "https://accounts.google.com/o/oauth2/auth");
                credentialsMap.put("token_uri", gcpKeyProps.getTokenUri() != null ? gcpKeyProps.getTokenUri()
                        : "https://oauth2.googleapis.com/token");
                credentialsMap.put("auth_provider_x509_cert_url", gcpKeyProps.getAuthProviderX509CertUrl() != null
                        ? gcpKeyProps.getAuthProviderX509CertUrl()
                        : "https://www.googleapis.com/oauth2/v1/certs");
                credentialsMap.put("client_x509_cert_url", gcpKeyProps.getClientX509CertUrl());
                credentialsMap.put("universe_domain", gcpKeyProps.getUniverseDomain() != null? gcpKeyProps.getUniverseDomain(): "googleapis.com");

                // The serialized map is read by GoogleCredentials.fromStream exactly as a
                // downloaded key file would be.
                String json = mapper.writeValueAsString(credentialsMap);
                ByteArrayInputStream credentialsStream = new ByteArrayInputStream(json.getBytes());

                // The cloud-platform scope lets the issued tokens cover Secret Manager calls.
                GoogleCredentials credentials = GoogleCredentials.fromStream(credentialsStream)
                        .createScoped(new String[]{"https://www.googleapis.com/auth/cloud-platform"});
                // FixedCredentialsProvider makes the client use these credentials rather than
                // discovering application default credentials.
                SecretManagerServiceSettings settings = SecretManagerServiceSettings.newBuilder()
                        .setCredentialsProvider(FixedCredentialsProvider.create(credentials)).build();

                SecretManagerServiceClient client = SecretManagerServiceClient.create(settings);
                return new GcpSecretClient(gcpKeyProps, client);

            } catch (Exception e) {
                // Any failure, whether validation, JSON writing, key parsing or client creation,
                // is logged and rethrown as SecretLoadException.
                log.error("Failed to build GcpSecretClient", e);
                throw new SecretLoadException("Fail to built connection to GCP Secret Management", e);
            }
        }
    }

    // Common method to access secret
    private String accessSecret(String projectId, String secretId, String version) throws SecretLoadException {
        try {
            // latest is the alias Secret Manager resolves to the newest version of the secret.
            if (version == null || version.isEmpty()) {
                version = "latest"; // Default to latest version if not specified
            }

            // For example, project p1, secret db-pass and no version give
            // projects/p1/secrets/db-pass/versions/latest.
            SecretVersionName name = SecretVersionName.of(projectId, secretId, version);
            // The payload bytes are decoded as UTF-8 text.
            return client.accessSecretVersion(name).getPayload().getData().toStringUtf8();

        } catch (Exception e) {
            // Wraps SDK errors such as a missing secret or denied permission, naming the secret id
            // and resolved version.
            throw new SecretLoadException("Failed to access GCP secret version: " + secretId + "/" + version, e);
        }

    }

    // Get the latest version of the secret by key
    @Override
    public String getSecret(String key, String secretPath) throws SecretLoadException {
        // The key is the secret id under the configured project, and this call always reads the
        // latest version.
        return accessSecret(gcpProps.getProjectId(), key, null);
    }

    // Get secret using dto
    @Override
    public String getSecret(GCPSecretRequestDto secretDto) throws SecretLoadException {
        // Defaulting here means accessSecret always receives a non-empty version on this path; a
        // null dto throws NullPointerException.
        String version = secretDto.getVersion();
        if (version == null || version.isEmpty()) {
            version = "latest"; // Default to latest version if not specified
        }
        // The project always comes from the builder's properties, never from the dto.
        return accessSecret(gcpProps.getProjectId(), secretDto.getSecretKey(), version);
    }

    @Override
    public void close() {
        if (client != null) {
            // Shuts down the SDK client's transport; later lookups on this instance fail.
            client.close();
            log.info("Closing GcpSecretClient");
        }
    }
}
