/*
 * Integration tests for the LuckPerms permission lookup, the PlaceholderAPI expansion and Discord
 * webhook posting. The first two load extra plug-in jars named after the settings. The webhook
 * test runs a local JDK HttpServer as the receiver. It then repeats against a closed port to check
 * that a failed post only warns.
 */
package org.lorderex.waitforme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Jobs 8, 15 and 18: LuckPerms, PlaceholderAPI and the Discord webhook.
 */
class HooksIT {

    @Test
    void luckPermsExplicitValuesWinAndUndefinedFallsBackToOp() throws Exception {
        // A minimum of 4 keeps the server locked, so whether each player joins or is held depends
        // on bypass alone.
        try (StandIn server = new StandIn(List.of("min-players: 4"), "luckperms")) {
            assertTrue(server.startup.contains("[WaitForMe] Hooked into LuckPerms"));
            // An explicit true lets a non-op through.
            server.send("perm Alice waitforme.bypass true", "connect Alice").await("* Alice joined");
            // An explicit false wins over op, so Bob is held.
            server.send("op Bob", "perm Bob waitforme.bypass false", "connect Bob").await("[Bob] dialog: ");
            // With no explicit value, op status decides and Carol passes.
            server.send("op Carol", "connect Carol").await("* Carol joined");
        }
    }

    @Test
    void placeholdersShowLiveValuesAndLeaveUnknownOnes() throws Exception {
        // A Turkish default locale lowercases "I" to a dotless "ı", so params must not depend on it.
        try (StandIn server = new StandIn(List.of("-Duser.language=tr", "-Duser.country=TR"), List.of(), "placeholderapi")) {
            assertTrue(server.startup.contains("[WaitForMe] Registered PlaceholderAPI expansion (%waitforme_*%)."));
            server.send("connect Alice").await("[Alice] dialog: ");
            // Held Alice counts as 1 of 2. The unknown %waitforme_nope% is left as typed.
            server.send("papi parse Alice %waitforme_current%/%waitforme_required% %waitforme_state% %waitforme_players% %waitforme_nope%")
                    .await("[console] 1/2 LOCKED Alice %waitforme_nope%");
            // Parameters match regardless of case: REQUIRED resolves like required.
            server.send("papi parse Alice %waitforme_REQUIRED%").await("[console] 2");
        }
    }

    @Test
    void webhookPostsWaitingAndUnlockedAndOnlyWarnsWhenUnreachable() throws Exception {
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port on loopback.
        HttpServer receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        receiver.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A 204 with length -1 sends no body; being 2xx, it makes the service log nothing.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        receiver.start();
        // The quotes keep the URL, colons included, as one YAML string value.
        String url = "\"http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook\"";
        try (StandIn server = new StandIn(List.of("discord-webhook.enabled: true", "discord-webhook.url: " + url))) {
            server.send("connect Alice").await("[Alice] dialog: ");
            // Sending is asynchronous, so poll waits up to ten seconds. The body must match
            // exactly what Gson writes.
            assertEquals("{\"content\":\"Alice is waiting to play! (1/2)\"}", bodies.poll(10, TimeUnit.SECONDS));
            server.send("connect Bob").await("* Bob joined");
            assertEquals("{\"content\":\"Server unlocked! (2/2)\"}", bodies.poll(10, TimeUnit.SECONDS));
        } finally {
            // Stops the receiver even when an assertion fails.
            receiver.stop(0);
        }
        int closedPort;
        // Binding and then closing a socket gives a port with no listener, so the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        try (StandIn server = new StandIn(List.of("discord-webhook.enabled: true", "discord-webhook.url: \"http://127.0.0.1:" + closedPort + "/\""))) {
            // The failed post only warns. Bob's join below shows that unlocking still goes ahead.
            server.send("connect Alice").await("[WaitForMe] WARNING: Failed to send Discord webhook");
            server.send("connect Bob").await("* Bob joined");
        }
    }
}
