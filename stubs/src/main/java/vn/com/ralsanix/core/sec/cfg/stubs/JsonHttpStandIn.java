package vn.com.ralsanix.core.sec.cfg.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Stand-in support, not a real server: the loopback HTTP server under the Vault and AWS stand-ins,
 * answering each request with a JSON body.
 */
public abstract class JsonHttpStandIn {

    protected final ObjectMapper mapper = new ObjectMapper();

    private HttpServer server;

    /** Answers one request from the stand-in's store. */
    protected abstract void handle(HttpExchange exchange) throws IOException;

    /**
     * Starts on 127.0.0.1 at the given port, 0 for any free one.
     *
     * @return the port it listens on
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    protected void respond(HttpExchange exchange, int status, String contentType, Object body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
