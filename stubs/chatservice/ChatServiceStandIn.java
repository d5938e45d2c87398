/*
 * Stand-in for the chat service that ChatActivity talks to, which cannot be had here, and which no
 * served package can replace, since none answers as a language model does: a small HTTP server on
 * localhost that answers chat-completions requests (POST /v1/chat/completions, JSON with "model"
 * and "messages", "Authorization: Bearer <key>") with a reply made from the messages it received.
 * A request without the expected key is refused (401). Tests start it from Java; on its own:
 *   mvn -q compile exec:java -Dexec.mainClass=chatservice.ChatServiceStandIn -Dexec.arguments=8765,KEY
 */
package chatservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ChatServiceStandIn implements AutoCloseable {
    public static final String PATH = "/v1/chat/completions";

    private final HttpServer server;
    private final String key;

    /** Starts on 127.0.0.1 at the port (0 picks a free one), accepting the given key. */
    public ChatServiceStandIn(int port, String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int status;
        String reply;
        if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            reply = "{\"error\":{\"message\":\"invalid key\"}}";
        } else {
            // Unlike a real chat-completions service, the reply is built only from the last
            // message's content and the message count; the model field is never read.
            JsonArray messages = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("messages");
            String last = messages.get(messages.size() - 1).getAsJsonObject().get("content").getAsString();
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", "You said \"" + last + "\"; I have " + messages.size() + " messages of this chat.");
            JsonObject choice = new JsonObject();
            choice.add("message", message);
            JsonArray choices = new JsonArray();
            choices.add(choice);
            JsonObject answer = new JsonObject();
            answer.add("choices", choices);
            status = 200;
            reply = answer.toString();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String key = args.length > 1 ? args[1] : "local-key";
        System.out.println("Chat service stand-in at " + new ChatServiceStandIn(port, key).url() + " with key " + key);
    }
}
