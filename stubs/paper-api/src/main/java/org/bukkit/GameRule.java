// Stand-in for the Paper API: the game rules that the plug-in reads and sets.
package org.bukkit;

import org.jetbrains.annotations.NotNull;

public final class GameRule<T> {

    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle");
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = new GameRule<>("doWeatherCycle");
    public static final GameRule<Integer> RANDOM_TICK_SPEED = new GameRule<>("randomTickSpeed");

    private final String name;

    private GameRule(String name) {
        this.name = name;
    }

    public @NotNull String getName() {
        return name;
    }
}
