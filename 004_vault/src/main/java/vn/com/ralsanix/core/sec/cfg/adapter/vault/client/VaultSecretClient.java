package vn.com.ralsanix.core.sec.cfg.adapter.vault.client;

import com.bettercloud.vault.Vault;
import com.bettercloud.vault.VaultConfig;
import com.bettercloud.vault.VaultException;
import com.bettercloud.vault.response.AuthResponse;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;

import vn.com.ralsanix.core.sec.cfg.adapter.vault.dto.VaultSecretRequestDto;
import vn.com.ralsanix.core.sec.cfg.adapter.vault.properties.AppRole;
import vn.com.ralsanix.core.sec.cfg.adapter.vault.properties.AuthType;
import vn.com.ralsanix.core.sec.cfg.adapter.vault.properties.VaultKeyManagementProperties;
import vn.com.ralsanix.core.sec.cfg.interfaces.exception.SecretLoadException;
import vn.com.ralsanix.core.sec.cfg.interfaces.interfaces.EnvSecretClient;

/**
 * <p>
 * VaultSecretClient is a concrete implementation of {@link EnvSecretClient}
 * for retrieving secrets from HashiCorp Vault. It supports both direct token
 * and AppRole authentication methods. This client is configured and
 * instantiated via a Builder pattern.
 *
 * <p>This class encapsulates the logic for connecting to Vault,
 * handling authentication, and fetching secrets by path and key.
 *
 * @see EnvSecretClient
 * @see VaultKeyManagementProperties
 * @see VaultSecretRequestDto
 */
@Slf4j
public class VaultSecretClient implements EnvSecretClient<VaultSecretRequestDto> {

    /**
     * The configuration properties for Vault.
     */
    private final VaultKeyManagementProperties properties;

    /**
     * The authenticated Vault client instance.
     */
    private final Vault vault;

    /**
     * Private constructor for VaultSecretClient.
     * Instances should be created using the {@link Builder}.
     *
     * @param properties The Vault key management properties.
     * @param vault The initialized and authenticated Vault client.
     */
    private VaultSecretClient(VaultKeyManagementProperties properties, Vault vault) {
        this.properties = properties;
        this.vault = vault;
    }

    /**
     * Builder class for constructing {@link VaultSecretClient} instances.
     * This pattern allows for flexible configuration of the Vault client.
     */
    public static class Builder {
        /**
         * The Vault properties, configured via Builder methods.
         */
        private VaultKeyManagementProperties vaultKeyProps;

        /**
         * The ObjectMapper used for converting map data to VaultKeyManagementProperties.
         * Defaults to a new instance.
         */
        private ObjectMapper mapper = new ObjectMapper();

        /**
         * Sets a custom {@link ObjectMapper} for JSON serialization/deserialization.
         * If null, a new default ObjectMapper is used.
         *
         * @param mapper The ObjectMapper instance to use.
         * @return This Builder instance for method chaining.
         */
        public Builder mapper(ObjectMapper mapper) {
            // Passing null falls back to a fresh default mapper, so the field is never left null
            // by this setter.
            this.mapper = (mapper != null) ? mapper : new ObjectMapper();
            return this;
        }

        /**
         * Configures the Vault properties from a raw map.
         * Useful when properties are parsed from a generic configuration source.
         *
         * @param map The map containing Vault properties.
         * @return This Builder instance for method chaining.
         */
        public Builder fromMap(Map<String, Object> map) {
            if (mapper == null) {
                mapper = new ObjectMapper();
            }
            this.vaultKeyProps = mapper.convertValue(map, VaultKeyManagementProperties.class);
            return this;
        }

        /**
         * Configures the Vault properties from an existing {@link VaultKeyManagementProperties} object.
         *
         * @param props The VaultKeyManagementProperties object.
         * @return This Builder instance for method chaining.
         */
        public Builder fromObject(VaultKeyManagementProperties props) {
            // The object is kept as given, not copied, so later changes to it before build() are
            // seen.
            this.vaultKeyProps = props;
            return this;
        }

        /**
         * Configures the Vault properties from a Spring Framework {@link Environment}.
         * This method extracts various Vault properties and AppRole credentials from the environment.
         *
         * @param env The Spring Environment containing the Vault configuration properties.
         * @return This Builder instance for method chaining.
         */
        public Builder fromEnvProps(Environment env) {
            this.vaultKeyProps = createVaultProperties(env);
            return this;
        }

        /**
         * Helper method to create {@link VaultKeyManagementProperties} from a Spring Environment.
         * It populates the Vault URI, token, version, auth type, and AppRole credentials.
         *
         * @param environment The Spring Environment containing Vault properties.
         * @return A new {@link VaultKeyManagementProperties} object with values from the environment.
         */
        private VaultKeyManagementProperties createVaultProperties(Environment environment) {
            VaultKeyManagementProperties properties = new VaultKeyManagementProperties();
            properties.setUri(environment.getProperty("jcanary.secure-config.adapters.vault.uri"));
            properties.setToken(environment.getProperty("jcanary.secure-config.adapters.vault.token"));
            // A missing vault-version property reaches Integer.valueOf as null and throws
            // NumberFormatException, so fromEnvProps fails before build() is reached.
            properties.setVaultVersion(Integer.valueOf(environment.getProperty("jcanary.secure-config.adapters.vault.vault-version")));

            String authTypeStr = environment.getProperty("jcanary.secure-config.adapters.vault.auth-type");
            if (authTypeStr != null) {
                try {
                    // Upper-casing lets values such as "approle" or "Token" match the enum
                    // constant names.
                    properties.setAuthType(AuthType.valueOf(authTypeStr.toUpperCase()));
                } catch (IllegalArgumentException e) {
                    // An unrecognised value is only logged and auth type stays null, so build()
                    // later rejects these properties with IllegalStateException.
                    log.warn("⚠️ Invalid auth-type value: {}", authTypeStr, e);
                }
            }

            // An AppRole is always attached, even for token auth; role and secret IDs are null
            // when their properties are absent.
            AppRole appRole = new AppRole();
            appRole.setRoleId(environment.getProperty("jcanary.secure-config.adapters.vault.app-role.role-id"));
            appRole.setSecretId(environment.getProperty("jcanary.secure-config.adapters.vault.app-role.secret-id"));
            properties.setAppRole(appRole);

            return properties;
        }

        /**
         * Builds and returns a new {@link VaultSecretClient} instance.
         * This method performs the actual Vault authentication and connection setup.
         * It handles both token-based and AppRole-based authentication.
         *
         * @return A new {@link VaultSecretClient} instance.
         * @throws IllegalStateException if required Vault properties are missing.
         * @throws SecretLoadException if Vault authentication or connection fails.
         */
        public VaultSecretClient build() {
            try {
                // Validate basic required fields
                if (vaultKeyProps == null || vaultKeyProps.getUri() == null || vaultKeyProps.getAuthType() == null) {
                    // IllegalStateException is not a VaultException, so it passes the outer catch
                    // unchanged rather than becoming SecretLoadException.
                    throw new IllegalStateException("Missing required Vault key management properties");
                }

                String clientToken;

                // Only APPROLE takes the login path; any other non-null auth type uses the
                // configured token as is.
                if (vaultKeyProps.getAuthType().equals(AuthType.APPROLE)) {
                    // App Role authentication
                    VaultConfig initialConfig = new VaultConfig()
                            .address(vaultKeyProps.getUri())
                            .build();

                    // This client carries only the address, because the AppRole login needs no
                    // token; it is discarded once the token is obtained.
                    Vault vault = new Vault(initialConfig);
                    // "approle" is the mount path passed to the login call.
                    AuthResponse authResponse = vault.auth().loginByAppRole(
                            "approle",
                            vaultKeyProps.getAppRole().getRoleId(),
                            vaultKeyProps.getAppRole().getSecretId()
                    );

                    // The token from the login becomes the token of the second client built below.
                    clientToken = authResponse.getAuthClientToken();
                    log.info("🔑 Successfully authenticated with AppRole, token acquired");
                } else {
                    // Token-based authentication
                    clientToken = vaultKeyProps.getToken();
                    log.info("🔑 Using provided Vault token");
                }

                // Initialize final Vault client with the obtained token
                VaultConfig authedConfig = new VaultConfig()
                        .address(vaultKeyProps.getUri())
                        .engineVersion(vaultKeyProps.getVaultVersion())
                        .token(clientToken)
                        .build();

                // Every later secret read goes through this client, using the token and engine
                // version set above.
                Vault authedVault = new Vault(authedConfig);

                try {
                    // Checking the token here makes an unreachable server or bad token fail at
                    // build time rather than on the first secret read.
                    authedVault.auth().lookupSelf(); // This will throw an exception if the token is invalid
                    log.info("✅ Successfully connected to Vault and token is valid");
                } catch (VaultException e) {
                    log.error("❌ Failed to connect or invalid Vault token", e);
                    // This gives token-check failures their own message; other VaultExceptions in
                    // this block fall to the outer catch.
                    throw new SecretLoadException("Vault connection test failed", e);
                }

                return new VaultSecretClient(vaultKeyProps, authedVault);
            } catch (VaultException e) {
                log.error("Failed to build VaultSecretClient", e);
                throw new SecretLoadException("Cannot initialize VaultSecretClient", e);
            }
        }

    }

    /**
     * Internal helper method to fetch a secret from Vault.
     * It reads the specified path from Vault and extracts the value associated with the given key.
     *
     * @param path The Vault path to read from.
     * @param key The key within the Vault path to retrieve.
     * @return The secret value.
     * @throws SecretLoadException if the secret cannot be loaded from Vault.
     */
    private String fetchSecret(String path, String key) throws SecretLoadException {
        try {
            vault.logical().read(path).getRestResponse();
            Map<String, String> secrets = vault.logical().read(path).getData();
            // Callers get null both when the path holds no data and when the key is absent from
            // it.
            return secrets != null ? secrets.get(key) : null;
        } catch (VaultException e) {
            log.error("❌ Failed to load secrets from path: {}", path, e);
            throw new SecretLoadException("Failed to load secret from Vault path: " + path, e);
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * This method fetches a secret directly from the Vault path using the provided key.
     */
    @Override
    public String getSecret(String key, String secretPath) throws SecretLoadException {
        return fetchSecret(secretPath, key);
    }

    /**
     * {@inheritDoc}
     * <p>
     * This method fetches a secret from a Vault path derived from the {@link VaultSecretRequestDto},
     * potentially including a version if specified in the DTO.
     */
    @Override
    public String getSecret(VaultSecretRequestDto secretDto) throws SecretLoadException {
        String key = secretDto.getSecretKey();
        String version = secretDto.getVersion();
        // A null secretPath throws NullPointerException here, before any Vault call.
        StringBuilder resolvedPath = new StringBuilder(secretDto.getSecretPath());

        // A null or blank version leaves the path unchanged.
        if (version != null && !version.isBlank()) {
            // For example, path "kv/data/app" with version "3" is read as "kv/data/app?version=3".
            resolvedPath.append("?version=").append(version);
        }

        return fetchSecret(resolvedPath.toString(), key);
    }

}
