/*
 * Builds a JSON body of the form {"content": ...} and posts it to a webhook URL with the JDK
 * HttpClient, without blocking the caller. Results are reported only through the logger. A bad URL
 * is caught while the request is built, so nothing is sent, while network errors and non-2xx
 * answers surface in the completion callback.
 */
package org.lorderex.waitforme;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.logging.Logger;

/**
 * Posts messages to a Discord webhook. Sending is asynchronous, so a slow or unreachable webhook
 * never holds up the server thread; failures are only logged.
 */
public final class DiscordWebhookService {

    /**
     * Bounds both the connect on the shared client and each whole request, so a hung webhook ends
     * in an error after about ten seconds instead of hanging.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final Logger logger;
    /**
     * One client per service, reused by every send; only its connect timeout is set here.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    public DiscordWebhookService(Logger logger) {
        this.logger = logger;
    }

    public void sendAsync(String url, String content) {
        JsonObject payload = new JsonObject();
        // Gson escapes quotes and newlines in content, so any text yields valid JSON, e.g. Server
        // unlocked! (2/2) becomes {"content":"Server unlocked! (2/2)"}.
        payload.addProperty("content", content);
        HttpRequest request;
        try {
            // URI.create throws IllegalArgumentException on a malformed URL, and the builder
            // throws it for a scheme other than http or https; both land in the catch below.
            request = HttpRequest.newBuilder(URI.create(url))
                .timeout(TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
                .build();
        } catch (IllegalArgumentException ex) {
            logger.warning("Invalid Discord webhook URL '" + url + "': " + ex.getMessage());
            return;
        }
        // The body is discarded, and the callback runs later on a client thread rather than the
        // caller's.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, error) -> {
            if (error != null) {
                logger.warning("Failed to send Discord webhook: " + error);
            } else if (response.statusCode() / 100 != 2) {
                // Reached when statusCode / 100 is not 2: 204 gives 2 and stays silent, while 429
                // gives 4 and is logged.
                logger.warning("Discord webhook answered HTTP " + response.statusCode());
            }
        });
    }
}
