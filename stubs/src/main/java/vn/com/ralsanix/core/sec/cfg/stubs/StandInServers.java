package vn.com.ralsanix.core.sec.cfg.stubs;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Starts the three stand-ins (not the real servers) for the example application, with the secrets
 * of a seed file: Vault on 127.0.0.1:8200, AWS Secrets Manager on 127.0.0.1:4566 and GCP Secret
 * Manager on 127.0.0.1:443.
 * <p>
 * Arguments: the seed file, the GCP trust store to write, and a config-tree folder where a
 * throwaway service-account private key is written as
 * {@code jcanary.secure-config.adapters.gcp.private-key}.
 */
public class StandInServers {

    public static void main(String[] args) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode seed = mapper.readTree(Path.of(args[0]).toFile());

        JsonNode vault = seed.path("vault");
        new VaultStandIn(vault.path("token").asText(),
                mapper.convertValue(vault.path("appRoles"), new TypeReference<Map<String, String>>() { }),
                mapper.convertValue(vault.path("secrets"), new TypeReference<Map<String, List<Map<String, String>>>>() { }))
                .start(8200);

        JsonNode aws = seed.path("aws");
        new AwsSecretsManagerStandIn(aws.path("accessKey").asText(),
                mapper.convertValue(aws.path("secrets"), new TypeReference<Map<String, String>>() { }))
                .start(4566);

        JsonNode gcp = seed.path("gcp");
        Path trustStore = Path.of(args[1]);
        Files.createDirectories(trustStore.getParent());
        new GcpSecretManagerStandIn(gcp.path("projectId").asText(),
                mapper.convertValue(gcp.path("secrets"), new TypeReference<Map<String, List<String>>>() { }))
                .start(443, "localhost", trustStore, "changeit");

        Path configTree = Files.createDirectories(Path.of(args[2]));
        Files.writeString(configTree.resolve("jcanary.secure-config.adapters.gcp.private-key"),
                GcpSecretManagerStandIn.throwawayPrivateKey());

        System.out.println("Stand-ins ready: Vault http://127.0.0.1:8200, AWS http://127.0.0.1:4566, GCP secretmanager.localhost:443"
                + " (trust store " + trustStore + "). Ctrl+C stops them.");
        Thread.currentThread().join();
    }
}
