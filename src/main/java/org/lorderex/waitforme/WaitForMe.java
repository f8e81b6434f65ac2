/*
 * Plugin entry point. onEnable writes the default config, builds the services, passes them to a
 * WaitManager and initializes it. It then registers the lock listener, the waitforme command and
 * tab completer, an optional PlaceholderAPI expansion, and a metrics chart. onDisable shuts the
 * manager down.
 */
package org.lorderex.waitforme;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class WaitForMe extends JavaPlugin {

    // bStats plugin id
    private static final int BSTATS_PLUGIN_ID = 0;

    private WaitManager waitManager;

    @Override
    public void onEnable() {
        // Writes the bundled config only when none exists yet, before any service can read it.
        saveDefaultConfig();

        DialogService dialogService = new DialogService();
        WorldFreezeService worldFreezeService = new WorldFreezeService();
        DiscordWebhookService webhookService = new DiscordWebhookService(getLogger());
        PermissionService permissionService = new PermissionService(getLogger());
        waitManager = new WaitManager(this, dialogService, worldFreezeService, webhookService, permissionService);
        // Initialization runs before the listener and command are registered, so they start
        // against a ready manager.
        waitManager.initialize();

        getServer().getPluginManager().registerEvents(new LockListener(waitManager), this);

        PluginCommand command = getCommand("waitforme");
        // getCommand returns null when plugin.yml does not declare the command, so the plugin
        // keeps running without it.
        if (command != null) {
            WaitForMeCommand executor = new WaitForMeCommand(waitManager);
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        } else {
            getLogger().warning("Command 'waitforme' is not defined in plugin.yml!");
        }

        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new WaitForMeExpansion(this, waitManager).register();
            getLogger().info("Registered PlaceholderAPI expansion (%waitforme_*%).");
        }

        Metrics metrics = new Metrics(this, BSTATS_PLUGIN_ID);
        // The supplier is evaluated each time metrics are collected, so the chart shows the
        // current relock mode.
        metrics.addCustomChart(new SimplePie("relock_mode", () -> waitManager.getRelockMode().name()));
    }

    @Override
    public void onDisable() {
        // waitManager is null if onEnable failed before assigning it, so shutdown is skipped in
        // that case.
        if (waitManager != null) {
            waitManager.shutdown();
        }
    }
}
