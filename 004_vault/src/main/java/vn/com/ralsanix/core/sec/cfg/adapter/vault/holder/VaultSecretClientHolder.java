package vn.com.ralsanix.core.sec.cfg.adapter.vault.holder;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.core.env.Environment;

import vn.com.ralsanix.core.sec.cfg.adapter.vault.client.VaultSecretClient;
import vn.com.ralsanix.core.sec.cfg.adapter.vault.dto.VaultSecretRequestDto;
import vn.com.ralsanix.core.sec.cfg.interfaces.interfaces.EnvSecretClient;

/**
 * <p>
 * Holder and singleton provider for {@link VaultSecretClient} instances.
 * Implements a thread-safe lazy initialization pattern.
 * This class allows for manual initialization or lazy creation based on environment properties.
 *
 * <p>
 * Supports:
 * <ul>
 *   <li>Manual setting via {@link #init(EnvSecretClient, ObjectMapper)}</li>
 *   <li>Lazy instantiation via {@link #getInstance(Environment, ObjectMapper)} using environment properties</li>
 * </ul>
 * </p>
 *
 * @see EnvSecretClient
 * @see VaultSecretClient
 * @see VaultSecretRequestDto
 */
public class VaultSecretClientHolder {

    /**
     * The singleton instance of the {@link EnvSecretClient}.
     * It is volatile to ensure visibility across threads.
     */
    private static volatile EnvSecretClient<VaultSecretRequestDto> instance;

    /**
     * The ObjectMapper used for JSON processing, typically by the Vault client.
     * It is volatile to ensure visibility across threads.
     */
    private static volatile ObjectMapper objectMapper;

    /**
     * Manually sets the {@link EnvSecretClient} and its {@link ObjectMapper},
     * replacing any previously held instances.
     * This is useful when the client and mapper are created outside the lazy loading
     * mechanism.
     *
     * @param client The pre-configured {@link EnvSecretClient} instance to set.
     * @param mapper The pre-configured {@link ObjectMapper} instance to set.
     */
    public static void init(EnvSecretClient<VaultSecretRequestDto> client, ObjectMapper mapper) {
        // Assignment happens without the lock and overwrites any built client. Once a client is
        // set, getInstance returns it and never builds from the environment. Passing null makes
        // the next getInstance build one again.
        instance = client;
        objectMapper = mapper;
    }

    /**
     * Gets the singleton instance of {@link VaultSecretClient} using a thread-safe
     * double-checked locking mechanism. If no instance exists, one is created
     * using environment properties and an optional {@link ObjectMapper}.
     *
     * @param env Spring {@link Environment} used to initialize the client if needed.
     * @param mapper {@link ObjectMapper} instance. If null, a new default one is used.
     * @return A singleton instance of {@link VaultSecretClient}.
     */
    public static EnvSecretClient<VaultSecretRequestDto> getInstance(Environment env, ObjectMapper mapper) {
        // The volatile read lets calls skip the lock once an instance exists.
        if (instance == null) {
            synchronized (VaultSecretClientHolder.class) {
                if (instance == null) {
                    // The mapper is taken only on the first build; later calls ignore their mapper
                    // argument.
                    objectMapper = (mapper != null) ? mapper : new ObjectMapper();
                    // If build() throws, instance stays null and the next call tries again.
                    instance = new VaultSecretClient.Builder()
                            .mapper(objectMapper)
                            .fromEnvProps(env)
                            .build();
                }
            }
        }
        return instance;
    }
}
