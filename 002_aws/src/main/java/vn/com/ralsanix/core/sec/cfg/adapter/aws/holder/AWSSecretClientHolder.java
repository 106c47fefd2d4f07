/*
 * Keeps one process-wide AWS secret client, either installed through init or built on the first
 * getInstance call from Environment properties. Double-checked locking on the class, with volatile
 * fields, lets only one thread build it. Once set, later getInstance calls ignore their arguments.
 */
package vn.com.ralsanix.core.sec.cfg.adapter.aws.holder;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.core.env.Environment;

import vn.com.ralsanix.core.sec.cfg.adapter.aws.client.AWSSecretClient;
import vn.com.ralsanix.core.sec.cfg.adapter.aws.dto.AWSSecretRequestDto;
import vn.com.ralsanix.core.sec.cfg.interfaces.interfaces.EnvSecretClient;

/**
 * <p>
 * Holder for a singleton instance of {@link EnvSecretClient} using AWS Secrets Manager.
 * </p>
 *
 * <p>
 * Provides thread-safe lazy initialization of the AWS client with environment-based configuration.
 * </p>
 */
public class AWSSecretClientHolder {
    private static volatile EnvSecretClient<AWSSecretRequestDto> instance;
    private static volatile ObjectMapper objectMapper;

    /**
     * Replaces both fields without locking; passing a null client makes the next getInstance build
     * a new one.
     */
    public static void init(EnvSecretClient<AWSSecretRequestDto> client, ObjectMapper mapper) {
        instance = client;
        objectMapper = mapper;
    }

    public static EnvSecretClient<AWSSecretRequestDto> getInstance(Environment env, ObjectMapper mapper) {
        if (instance == null) {
            synchronized (AWSSecretClientHolder.class) {
                if (instance == null) {
                    objectMapper = (mapper != null) ? mapper : new ObjectMapper();
                    // If build throws SecretLoadException (for example, missing keys), instance
                    // stays null, so the next call retries.
                    instance = new AWSSecretClient.Builder()
                        .mapper(objectMapper)
                        .fromEnvProps(env)
                        .build();
                }
            }
        }
        return instance;
    }
}
