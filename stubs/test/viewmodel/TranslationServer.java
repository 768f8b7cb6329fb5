// Stand-in for the translation server in tests: a JDK HttpServer on 127.0.0.1 at the port of
// BuildFlags.TRANSLATE_SERVER that hands each POSTed text on to Debian's apertium, the pair
// named by ISO 639-2 codes (en -> es: apertium eng-spa). Same source and target: the text as it
// came; no such pair: an error answer.
package viewmodel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class TranslationServer {
    private final HttpServer server;

    public TranslationServer() throws IOException {
        URI uri = URI.create(BuildFlags.TRANSLATE_SERVER);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        server.createContext(uri.getPath(), this::translate);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void translate(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv[1]);
        }
        byte[] text = exchange.getRequestBody().readAllBytes();
        String from = Locale.forLanguageTag(query.get("from")).getISO3Language();
        String to = Locale.forLanguageTag(query.get("to")).getISO3Language();
        int status = 200;
        byte[] answer = text;
        if (!from.equals(to)) {
            Process apertium = new ProcessBuilder("apertium", "-u", from + "-" + to).redirectErrorStream(true).start();
            apertium.getOutputStream().write(text);
            apertium.getOutputStream().close();
            answer = apertium.getInputStream().readAllBytes();
            try {
                if (apertium.waitFor() != 0) status = 502;
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }
}
