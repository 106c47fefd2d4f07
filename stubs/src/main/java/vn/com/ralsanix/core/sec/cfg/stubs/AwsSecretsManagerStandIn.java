package vn.com.ralsanix.core.sec.cfg.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for AWS Secrets Manager, not the real service: it answers every request as GetSecretValue, the call
 * that the AWS adapter makes, from the secret strings it is given, for requests signed with the
 * access key it is given.
 */
public class AwsSecretsManagerStandIn extends JsonHttpStandIn {

    private static final String JSON = "application/x-amz-json-1.1";

    private final String accessKey;

    private final Map<String, String> secrets;

    private final long created = System.currentTimeMillis() / 1000;

    /**
     * @param accessKey the only access key whose requests are answered
     * @param secrets each secret id with its secret string
     */
    public AwsSecretsManagerStandIn(String accessKey, Map<String, String> secrets) {
        this.accessKey = accessKey;
        this.secrets = secrets;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!authorization.contains("Credential=" + accessKey + "/")) {
            error(exchange, "UnrecognizedClientException", "The security token included in the request is invalid.");
            return;
        }
        JsonNode body = mapper.readTree(exchange.getRequestBody());
        String id = body.path("SecretId").asText();
        String secret = secrets.get(id);
        if (secret == null) {
            error(exchange, "ResourceNotFoundException", "Secrets Manager can't find the specified secret.");
            return;
        }
        respond(exchange, 200, JSON, Map.of(
                "ARN", "arn:aws:secretsmanager:us-east-1:000000000000:secret:" + id,
                "Name", id,
                "SecretString", secret,
                "VersionId", UUID.nameUUIDFromBytes(secret.getBytes()).toString(),
                "VersionStages", List.of("AWSCURRENT"),
                "CreatedDate", created));
    }

    private void error(HttpExchange exchange, String type, String message) throws IOException {
        respond(exchange, 400, JSON, Map.of("__type", type, "message", message));
    }
}
