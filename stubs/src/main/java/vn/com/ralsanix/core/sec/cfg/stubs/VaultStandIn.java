package vn.com.ralsanix.core.sec.cfg.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a HashiCorp Vault server, not the real one: it answers only the calls that the
 * Vault adapter makes (AppRole login, token lookup-self and KV reads of engine version 1 or 2),
 * each computed from the secrets it is given.
 */
public class VaultStandIn extends JsonHttpStandIn {

    private static final String JSON = "application/json";

    private final Map<String, String> appRoles;

    /** Each KV path with its versions, oldest first; version N is entry N-1. */
    private final Map<String, List<Map<String, String>>> secrets;

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    /**
     * @param rootToken the token that is valid from the start
     * @param appRoles each AppRole role id with its secret id
     * @param secrets each KV path, such as {@code secret/app}, with its versions, oldest first
     */
    public VaultStandIn(String rootToken, Map<String, String> appRoles, Map<String, List<Map<String, String>>> secrets) {
        this.appRoles = appRoles;
        this.secrets = secrets;
        tokens.add(rootToken);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/v1/", "");
        if (path.equals("auth/approle/login")) {
            JsonNode body = mapper.readTree(exchange.getRequestBody());
            String roleId = body.path("role_id").asText();
            if (!body.path("secret_id").asText().equals(appRoles.get(roleId))) {
                respond(exchange, 400, JSON, Map.of("errors", List.of("invalid role or secret ID")));
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            respond(exchange, 200, JSON, Map.of("renewable", false, "auth", Map.of("client_token", token, "policies", List.of())));
            return;
        }
        if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("X-Vault-Token")))) {
            respond(exchange, 403, JSON, Map.of("errors", List.of("permission denied")));
            return;
        }
        if (path.equals("auth/token/lookup-self")) {
            respond(exchange, 200, JSON, Map.of("data", Map.of("policies", List.of())));
            return;
        }
        // Engine version 2 reads "mount/data/rest" for the KV path "mount/rest".
        String[] parts = path.split("/", 3);
        boolean v2 = parts.length == 3 && parts[1].equals("data") && secrets.containsKey(parts[0] + "/" + parts[2]);
        List<Map<String, String>> versions = secrets.get(v2 ? parts[0] + "/" + parts[2] : path);
        String query = exchange.getRequestURI().getQuery();
        int version = query != null && query.startsWith("version=") ? Integer.parseInt(query.substring(8)) : -1;
        if (versions == null || version == 0 || version > versions.size()) {
            respond(exchange, 404, JSON, Map.of("errors", List.of()));
            return;
        }
        Map<String, String> data = versions.get(version < 0 ? versions.size() - 1 : version - 1);
        respond(exchange, 200, JSON, Map.of("data", v2 ? Map.of("data", data) : data));
    }
}
