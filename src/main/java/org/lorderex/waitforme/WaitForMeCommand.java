/*
 * Executes the waitforme command with the status, reload and modes subcommands and supplies tab
 * completion for them. Reload and modes require the admin permission, while status is open to
 * every sender. Every reply is built through WaitManager's formatters from configured message
 * keys, and the modes usage line has a built-in fallback. Tab completion offers admin-only
 * subcommands only to senders who hold the permission.
 */
package org.lorderex.waitforme;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.jetbrains.annotations.NotNull;

public final class WaitForMeCommand implements TabExecutor {

    /**
     * The backslash escapes the opening bracket so the angle-bracketed mode list shows as literal
     * text rather than being read as a tag.
     */
    private static final String DEFAULT_MODES_USAGE = "<yellow>Usage:</yellow> <white>/waitforme modes \\<auto|lock|unlock></white>";

    private final WaitManager waitManager;

    public WaitForMeCommand(WaitManager waitManager) {
        this.waitManager = waitManager;
    }

    @Override
    public boolean onCommand(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String label,
            @NotNull String @NotNull [] args
    ) {
        if (args.length == 0) {
            sender.sendMessage(waitManager.formatCommandMessage("messages.commands.usage"));
            return true;
        }

        // Lowercasing with Locale.ROOT makes matching case-insensitive regardless of the server's
        // default locale.
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        switch (subcommand) {
            case "status" -> handleStatus(sender);
            case "reload" -> handleReload(sender);
            case "modes" -> handleModes(sender, args);
            default -> sender.sendMessage(waitManager.formatCommandMessage("messages.commands.usage"));
        }
        // Always returning true stops Bukkit from also printing the plugin.yml usage text.
        return true;
    }

    /**
     * No permission check here, so any sender may view the status.
     */
    private void handleStatus(CommandSender sender) {
        sender.sendMessage(waitManager.formatStatusMessage());
    }

    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission(WaitManager.PERMISSION_ADMIN)) {
            sender.sendMessage(waitManager.formatCommandMessage("messages.commands.no-permission"));
            return;
        }

        waitManager.reload();
        sender.sendMessage(waitManager.formatCommandMessage("messages.commands.reloaded"));
    }

    private void handleModes(CommandSender sender, String[] args) {
        if (!sender.hasPermission(WaitManager.PERMISSION_ADMIN)) {
            sender.sendMessage(waitManager.formatCommandMessage("messages.commands.no-permission"));
            return;
        }

        // A bare "modes" with no mode argument gets the usage line instead of a change.
        if (args.length < 2) {
            sender.sendMessage(waitManager.formatCommandMessageWithFallback(
                    "messages.commands.modes-usage",
                    DEFAULT_MODES_USAGE
            ));
            return;
        }

        String mode = args[1].toLowerCase(Locale.ROOT);
        switch (mode) {
            case "auto" -> {
                // The boolean tells whether an override was active, which picks between the
                // switched and already-auto messages.
                boolean wasOverridden = waitManager.setAutoMode();
                sender.sendMessage(waitManager.formatCommandMessage(
                        wasOverridden ? "messages.commands.auto-mode" : "messages.commands.already-auto"
                ));
            }
            case "lock" -> {
                // forceLock and forceUnlock report whether anything changed, so repeating a
                // command gets the "already" message.
                boolean changed = waitManager.forceLock();
                sender.sendMessage(waitManager.formatCommandMessage(
                        changed ? "messages.commands.force-locked" : "messages.commands.already-locked"
                ));
            }
            case "unlock" -> {
                boolean changed = waitManager.forceUnlock();
                sender.sendMessage(waitManager.formatCommandMessage(
                        changed ? "messages.commands.force-unlocked" : "messages.commands.already-unlocked"
                ));
            }
            default -> sender.sendMessage(waitManager.formatCommandMessageWithFallback(
                    "messages.commands.modes-usage",
                    DEFAULT_MODES_USAGE
            ));
        }
    }

    @Override
    public @NotNull List<String> onTabComplete(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String alias,
            @NotNull String @NotNull [] args
    ) {
        // Suggests first arguments that start with what was typed. Example: an admin typing "re"
        // gets [reload], and an empty argument gets all three. Non-admins only ever see status.
        if (args.length == 1) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            List<String> suggestions = new ArrayList<>();
            if ("status".startsWith(prefix)) suggestions.add("status");
            if (sender.hasPermission(WaitManager.PERMISSION_ADMIN)) {
                if ("reload".startsWith(prefix)) suggestions.add("reload");
                if ("modes".startsWith(prefix)) suggestions.add("modes");
            }
            return suggestions;
        }

        // Mode names are offered only after "modes", in any case, and only to admins.
        if (args.length == 2 && args[0].equalsIgnoreCase("modes") && sender.hasPermission(WaitManager.PERMISSION_ADMIN)) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            List<String> suggestions = new ArrayList<>();
            if ("auto".startsWith(prefix)) suggestions.add("auto");
            if ("lock".startsWith(prefix)) suggestions.add("lock");
            if ("unlock".startsWith(prefix)) suggestions.add("unlock");
            return suggestions;
        }

        // Any other position gets an empty list rather than null, which would make the server
        // suggest player names.
        return List.of();
    }
}
