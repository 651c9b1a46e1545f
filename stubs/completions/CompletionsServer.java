/*
 * Small working replacement for an OpenAI-style completions endpoint, for tests and manual runs: POST /v1/completions
 * on 127.0.0.1 answers with the first sentence of the prompt's text, cut to max_tokens words.
 */
package completions;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompletionsServer {

    private static final Pattern FIRST_SENTENCE = Pattern.compile("^.*?[.!?](?=\\s|$)", Pattern.DOTALL);

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/completions", CompletionsServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new JSONException("POST only");
            }
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            String text = summarize(request.getString("prompt"), request.getInt("max_tokens"));
            body = new JSONObject().put("choices", new JSONArray().put(new JSONObject().put("text", text))).toString();
        } catch (JSONException e) {
            code = 400;
            body = new JSONObject().put("error", e.getMessage()).toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The first sentence of the prompt without its "\n\nTl;dr" cue, cut to maxTokens words.
     */
    static String summarize(String prompt, int maxTokens) {
        String text = StringUtils.removeEnd(prompt, "\n\nTl;dr").trim();
        Matcher matcher = FIRST_SENTENCE.matcher(text);
        String[] words = (matcher.find() ? matcher.group() : text).split("\\s+");
        // max_tokens is counted here in whitespace-separated words, whereas the OpenAI API counts
        // tokens, so the cut falls elsewhere.
        return String.join(" ", Arrays.copyOf(words, Math.min(maxTokens, words.length)));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("Completions stand-in on http://127.0.0.1:" + port + "/v1/completions");
    }
}
