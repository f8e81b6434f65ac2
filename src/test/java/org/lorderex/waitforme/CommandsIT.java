/*
 * Integration tests that start a StandIn server with the built jar, type console lines and wait
 * for the matching output. They cover the /waitforme status, reload and modes subcommands, tab
 * completion, permissions, shutdown and invalid config values. Each list of settings replaces keys
 * in the bundled config.yml. An empty list keeps the defaults, under which status reports 2
 * required players and BELOW_MIN relock mode. Since await reads output strictly in order, each
 * expectation must come after the previous one.
 */
package org.lorderex.waitforme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Jobs 1, 11 to 14, 19 and 20: enabling, the /waitforme command, disabling and config errors.
 */
class CommandsIT {

    @Test
    void enableWritesConfigLocksEmptyServerAndBuildsMetrics() throws Exception {
        try (StandIn server = new StandIn(List.of())) {
            // With no settings, the config written to the server folder must be byte for byte the
            // bundled one.
            assertEquals(Files.readString(StandIn.BUNDLED_CONFIG),
                    Files.readString(server.folder.resolve("plugins/WaitForMe/config.yml")));
            assertTrue(Files.readString(server.folder.resolve("plugins/bStats/config.yml")).contains("serverUuid"));
            // The doubled backslash matches a literal \n, because a message of several lines is
            // printed on one console line.
            server.send("waitforme status").await("state: LOCKED\\nPlayers: 0/2\\nWaiting: None\\nRelock mode: BELOW_MIN");
            // With the default minimum of 2, Alice is held and Bob's arrival unlocks.
            server.unlockWith("Alice", "Bob");
            assertTrue(server.send("waitforme status").await("[console]").contains("UNLOCKED"));
        }
    }

    @Test
    void statusShowsForcedSuffixAndAppendsRelockModeWhenTemplateLacksIt() throws Exception {
        // The template holds only state and counts, so the Relock mode line expected below must be
        // appended by the plug-in.
        try (StandIn server = new StandIn(List.of("relock-mode: EMPTY", "messages.commands.status: \"{state} {current}/{required}\""))) {
            server.send("waitforme status").await("[console] LOCKED 0/2\\nRelock mode: EMPTY");
            // Force-locking adds (Forced) after the state in the same template.
            server.send("waitforme modes lock", "waitforme status").await("[console] LOCKED (Forced) 0/2\\nRelock mode: EMPTY");
        }
    }

    @Test
    void reloadPicksUpChangedMinPlayers() throws Exception {
        try (StandIn server = new StandIn(List.of())) {
            // Rewrites the file in the running server's folder; the new minimum takes effect only
            // after reload.
            server.writeConfig(List.of("min-players: 1"));
            server.send("waitforme reload").await("[console] WaitForMe configuration reloaded.");
            server.send("waitforme status").await("Players: 0/1");
        }
    }

    @Test
    void playerWithoutAdminGetsNoPermissionAndOnlySeesStatus() throws Exception {
        try (StandIn server = new StandIn(List.of("min-players: 1"))) {
            server.send("connect Alice").await("* Alice joined");
            // "as Alice" runs the command as that player, whose replies show as [Alice] chat.
            server.send("as Alice waitforme reload").await("[Alice] chat: You do not have permission to do that.");
            server.send("as Alice waitforme modes lock").await("[Alice] chat: You do not have permission to do that.");
            // The trailing space asks for the next argument. A non-op is offered only status, and
            // op adds reload and modes.
            server.send("tab as Alice waitforme ").await("tab: status");
            server.send("op Alice", "tab as Alice waitforme ").await("tab: status, reload, modes");
        }
    }

    @Test
    void modesReportChangesAndAlreadyStatesAndUsage() throws Exception {
        try (StandIn server = new StandIn(List.of())) {
            server.send("waitforme modes").await("[console] Usage: /waitforme modes <auto|lock|unlock>");
            // An unknown mode word gets the same usage reply as a missing one.
            server.send("waitforme modes sometimes").await("[console] Usage: /waitforme modes <auto|lock|unlock>");
            server.send("waitforme modes auto").await("[console] Lock mode is already automatic.");
            server.send("waitforme modes lock").await("[console] The server is now force-locked.");
            server.send("waitforme modes lock").await("[console] The server is already force-locked.");
            server.send("waitforme modes unlock").await("[console] The server is now force-unlocked.");
            server.send("waitforme modes unlock").await("[console] The server is already force-unlocked.");
            server.send("waitforme status").await("state: UNLOCKED (Forced)");
            server.send("waitforme modes auto").await("[console] Lock mode set back to automatic.");
            // The \n right after LOCKED excludes LOCKED (Forced), proving that auto mode drops the
            // forced marker.
            server.send("waitforme status").await("state: LOCKED\\n");
        }
    }

    @Test
    void tabCompletesByPrefix() throws Exception {
        try (StandIn server = new StandIn(List.of())) {
            server.send("tab waitforme mo").await("tab: modes");
            server.send("tab waitforme modes ").await("tab: auto, lock, unlock");
            server.send("tab waitforme modes u").await("tab: unlock");
            // No argument is offered after status, so the list is empty.
            server.send("tab waitforme status x").await("tab: ");
        }
    }

    @Test
    void disableReleasesHeldPlayersAndRestoresWorlds() throws Exception {
        try (StandIn server = new StandIn(List.of())) {
            // A dialog line means Alice is held, not joined.
            server.send("connect Alice").await("[Alice] dialog: ");
            // While locked, the world has daylight and weather cycles off and randomTickSpeed 0.
            server.send("worlds").await("world: doDaylightCycle=false doWeatherCycle=false randomTickSpeed=0");
            server.send("stop").await("[Alice] dialog closed");
            // Restored values of true, true and 3 must already be set when the world is saved at
            // shutdown.
            server.await("saving world: doDaylightCycle=true doWeatherCycle=true randomTickSpeed=3");
            // Exit code 0 means the shutdown with a held player finished without error.
            assertEquals(0, server.stop());
        }
    }

    @Test
    void badRelockModeAndSoundWarnAndFallBack() throws Exception {
        try (StandIn server = new StandIn(List.of("min-players: 1", "relock-mode: SOMETIMES", "unlock-sound.sound: \"Not A Key!\""))) {
            // Warnings from enabling lie before the read cursor, which sits after [Server] Done,
            // so reload prints them again where await can reach them.
            server.send("waitforme reload").await("[WaitForMe] WARNING: Invalid relock-mode 'SOMETIMES'");
            server.await("[WaitForMe] WARNING: Invalid unlock-sound key 'Not A Key!'");
            // The invalid relock mode falls back to BELOW_MIN.
            server.send("waitforme status").await("Relock mode: BELOW_MIN");
            server.send("connect Alice").await("[Alice] title: Unlocked");
            // With min-players 1, Alice unlocks the server, yet no sound line appears because the
            // invalid key falls back to none.
            assertFalse(server.settle().contains("sound:"));
        }
    }
}
