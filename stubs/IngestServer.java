// A stand-in for the ingest API, on this machine's loopback address: java stubs/IngestServer.java PORT TOKEN
// POST /v1/data/ingest with an Authorization value other than TOKEN gets 401; else the body (one
// event, one line of JSON) is printed and answered with 200.
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class IngestServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/v1/data/ingest", exchange -> {
            boolean allowed = "POST".equals(exchange.getRequestMethod())
                    && args[1].equals(exchange.getRequestHeaders().getFirst("Authorization"));
            if (allowed) {
                System.out.println(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            }
            exchange.sendResponseHeaders(allowed ? 200 : 401, -1);
            exchange.close();
        });
        server.start();
    }
}
