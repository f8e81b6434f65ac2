/*
 * Integration tests for the waiting flow. Held players see a dialog that counts and lists those
 * waiting. Reaching the minimum releases everyone with one chat line, title and sound, and
 * restores world rules. After a leave, the relock mode starts a grace period, locks only when
 * empty, or never locks. Further tests cover bypass counting, frozen worlds and cancelled natural
 * spawns, the MOTD, respawning, and a client that cannot return to configuration. Expected text is
 * matched as substrings, in output order.
 */
package org.lorderex.waitforme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Jobs 2 to 7, 9, 10, 16 and 17: players connecting, waiting, leaving and relocking.
 */
class PlayersIT {

    /**
     * The dialog title and separator, then four escaped blank lines. Every held dialog starts with
     * this, followed by the count and the waiting list.
     */
    private static final String HELD = "Waiting for players | \\n\\n\\n\\n";

    /**
     * A limit of -1 keeps trailing empty pieces, so pieces minus one is the number of hits, e.g.
     * "ab ab" split on "ab" gives "", " ", "" and so 2. Pattern.quote makes "(" and "." literal.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void connectingPlayersAreHeldAndSeeEachOther() throws Exception {
        try (StandIn server = new StandIn(List.of("min-players: 3"))) {
            server.send("connect Alice").await("[Alice] dialog: " + HELD + "1/3 players are here.\\nWaiting: Alice | [Disconnect]");
            // No player prefix, since either refreshed dialog may be printed first.
            server.send("connect Bob").await("dialog: " + HELD + "2/3 players are here.\\nWaiting: Alice, Bob");
            String settled = server.settle();
            // At 2 of 3, nobody may be let in, and at least one held player must see the refreshed
            // 2/3 count.
            assertFalse(settled.contains("joined"));
            assertTrue(settled.contains("[Alice] dialog: " + HELD + "2/3") || settled.contains("[Bob] dialog: " + HELD + "2/3"));
        }
    }

    @Test
    void reachingMinPlayersReleasesEveryoneAndAnnouncesOnce() throws Exception {
        try (StandIn server = new StandIn(List.of())) {
            server.send("connect Alice").await("[Alice] dialog: ");
            // The two joins may come in either order.
            String settled = server.send("connect Bob").await(" joined") + server.await(" joined") + server.settle();
            for (String player : List.of("[Alice] ", "[Bob] ")) {
                // Exactly one of each per player, so the unlock is announced once, not once per
                // join.
                assertEquals(1, count(settled, player + "chat: Enough players are here (2/2)."));
                assertEquals(1, count(settled, player + "title: Unlocked | 2/2 players"));
                assertEquals(1, count(settled, player + "sound: minecraft:entity.player.levelup"));
            }
            assertTrue(settled.contains("world: doDaylightCycle=true doWeatherCycle=true randomTickSpeed=3"));
        }
    }

    @Test
    void disconnectButtonClosesOnceAndRefreshesOthers() throws Exception {
        try (StandIn server = new StandIn(List.of("min-players: 3"))) {
            server.send("connect Alice").await("[Alice] dialog: ");
            server.send("connect Bob").await("Waiting: Alice, Bob");
            // A second click must not close again. The first disconnect line is consumed here, so
            // any later one in settle would be a duplicate.
            server.send("click Bob", "click Bob").await("[Bob] disconnected: You left the waiting queue.");
            String settled = server.settle();
            assertTrue(settled.contains("[Alice] dialog: " + HELD + "1/3 players are here.\\nWaiting: Alice"));
            assertFalse(settled.contains("disconnected"));
        }
    }

    @Test
    void closedClientLeavesTheQueue() throws Exception {
        try (StandIn server = new StandIn(List.of("min-players: 3"))) {
            server.send("connect Alice").await("[Alice] dialog: ");
            server.send("connect Bob").await("Waiting: Alice, Bob");
            // Closing Bob's client refreshes Alice's dialog to 1/3.
            server.send("leave Bob").await("[Alice] dialog: " + HELD + "1/3 players are here.\\nWaiting: Alice");
            // The trailing \n makes sure Alice is the only name left.
            server.send("waitforme status").await("Players: 1/3\\nWaiting: Alice\\n");
        }
    }

    @Test
    void graceTurnsRedInTheLastTenSecondsAndEndsWhenPlayersReturn() throws Exception {
        // Eleven seconds makes the first bar yellow and the next red, since 10/11 rounds to 0.91.
        try (StandIn server = new StandIn(List.of("grace-period-seconds: 11"))) {
            server.unlockWith("Alice", "Bob");
            // Progress 1.00 is 11/11 at the start of grace.
            server.send("leave Bob").await("[Alice] bossbar: Relocking in 11s (1/2) (1.00, YELLOW)");
            server.await("[Alice] chat: Too few players (1/2). The server locks in 11 seconds.");
            assertTrue(server.send("waitforme status").await("state: GRACE PERIOD").contains("\\nRelocking in: 11s"));
            server.await("[Alice] bossbar: Relocking in 10s (1/2) (0.91, RED)");
            // Bob's return restores 2/2 and ends grace before it expires.
            server.send("connect Bob").await("[Alice] chat: Enough players again (2/2). The lock is cancelled.");
            server.send("waitforme status").await("state: UNLOCKED");
        }
    }

    @Test
    void graceExpirySendsLockedPlayersBackToBeHeld() throws Exception {
        // A one-second grace lets expiry happen within await's ten seconds.
        try (StandIn server = new StandIn(List.of("min-players: 3", "grace-period-seconds: 1"))) {
            server.unlockWith("Alice", "Bob", "Carol");
            server.send("leave Carol").await("[Alice] bossbar: Relocking in 1s");
            server.await("[Alice] chat: Not enough players came back. The server is locked again.");
            // On expiry, players still in game are moved back to configuration and held again.
            server.await("* Alice is configuring again");
            // Both remaining players count, so the dialog shows 2/3.
            server.await("dialog: " + HELD + "2/3 players are here.\\nWaiting: ");
            server.send("waitforme status").await("state: LOCKED\\nPlayers: 2/3");
        }
    }

    @Test
    void emptyModeLocksOnlyWhenTheLastPlayerLeaves() throws Exception {
        try (StandIn server = new StandIn(List.of("relock-mode: EMPTY"))) {
            server.unlockWith("Alice", "Bob");
            // EMPTY mode keeps 1 of 2 unlocked; only the last leave locks.
            server.send("leave Bob", "waitforme status").await("state: UNLOCKED\\nPlayers: 1/2");
            server.send("leave Alice", "waitforme status").await("state: LOCKED\\nPlayers: 0/2");
        }
    }

    @Test
    void neverModeStaysOpen() throws Exception {
        try (StandIn server = new StandIn(List.of("relock-mode: NEVER"))) {
            server.unlockWith("Alice", "Bob");
            // NEVER mode stays unlocked even at 0 players.
            server.send("leave Bob", "leave Alice", "waitforme status").await("state: UNLOCKED\\nPlayers: 0/2");
        }
    }

    @Test
    void bypassedPlayersAreLetThroughAndCountAsConfigured() throws Exception {
        try (StandIn server = new StandIn(List.of())) {
            server.send("op Alice", "connect Alice").await("* Alice joined");
            // Bypassed Alice counts by default, so she gives 1/2 and Bob's arrival unlocks.
            server.send("waitforme status").await("state: LOCKED\\nPlayers: 1/2");
            server.send("connect Bob").await("* Bob joined");
        }
        try (StandIn server = new StandIn(List.of("count-bypassed-players: false"))) {
            server.send("op Alice", "connect Alice").await("* Alice joined");
            // Uncounted, Alice leaves Bob at 1/2, so he is held.
            server.send("connect Bob").await("[Bob] dialog: " + HELD + "1/2");
        }
    }

    @Test
    void lockedWorldsFreezeAndNaturalSpawnsAreCancelled() throws Exception {
        try (StandIn server = new StandIn(List.of())) {
            server.send("spawn NATURAL", "spawn COMMAND", "load nether", "worlds");
            // Only mob2 is listed, so the natural spawn was cancelled and the command spawn kept.
            server.await("world: doDaylightCycle=false doWeatherCycle=false randomTickSpeed=0 mobs=[mob2 -> none]");
            server.await("nether: doDaylightCycle=false doWeatherCycle=false randomTickSpeed=0");
            // Unloading restores the nether's rules before it is saved.
            server.send("unload nether").await("saving nether: doDaylightCycle=true doWeatherCycle=true randomTickSpeed=3");
        }
    }

    @Test
    void lockingClearsMobTargetsOnLockedPlayers() throws Exception {
        // Zero grace makes Bob's leave relock at once.
        try (StandIn server = new StandIn(List.of("grace-period-seconds: 0"))) {
            server.unlockWith("Alice", "Bob");
            server.send("spawn NATURAL Alice", "worlds").await("mobs=[mob1 -> Alice]");
            server.send("leave Bob").await("* Alice is configuring again");
            // Locking clears the target that mob1 had on Alice.
            server.send("worlds").await("world: doDaylightCycle=false doWeatherCycle=false randomTickSpeed=0 mobs=[mob1 -> none]");
        }
    }

    @Test
    void lockedMotdListsWaitingPlayers() throws Exception {
        try (StandIn server = new StandIn(List.of("motd.enabled: true"))) {
            server.send("connect Alice").await("[Alice] dialog: ");
            server.send("ping").await("motd: Waiting for players (1/2)\\nWaiting: Alice");
            server.send("connect Bob").await("* Bob joined");
            // Once unlocked, the reply is the default MOTD.
            server.send("ping").await("motd: A Minecraft Server");
        }
    }

    @Test
    void respawnWhileLockedSendsThePlayerBack() throws Exception {
        try (StandIn server = new StandIn(List.of())) {
            server.send("op Alice", "connect Alice").await("* Alice joined");
            // Removing op first ends Alice's bypass, so a respawn while locked sends her back.
            server.send("deop Alice", "respawn Alice").await("* Alice is configuring again");
            server.await("[Alice] dialog: " + HELD + "1/2");
        }
    }

    @Test
    void failedReconfigurationShowsLockedDialogInGameWhoseButtonKicks() throws Exception {
        try (StandIn server = new StandIn(List.of("min-players: 1"))) {
            // --no-reconfigure makes Alice's client fail to return to configuration; a minimum of
            // 1 lets her join directly.
            server.send("connect Alice --no-reconfigure").await("* Alice joined");
            server.send("waitforme modes lock").await("[WaitForMe] WARNING: Failed to transition Alice back to configuration phase");
            // When the return fails, the locked dialog is shown in game instead.
            server.await("[Alice] dialog: Server Locked | \\n\\n\\n\\nThe server has been manually locked by an administrator.");
            // In game, the dialog button kicks rather than disconnecting from configuration.
            server.send("click Alice").await("[Alice] kicked: You left the waiting queue.");
            server.await("* Alice left");
        }
    }
}
