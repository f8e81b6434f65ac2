// Stand-in for a Paper server: a world with three game rules and its mobs; no terrain, no ticking.
package standin.server;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;

final class StandInWorld implements World {

    private final String name;
    private final Map<GameRule<?>, Object> rules = new ConcurrentHashMap<>(Map.of(
            GameRule.DO_DAYLIGHT_CYCLE, true,
            GameRule.DO_WEATHER_CYCLE, true,
            GameRule.RANDOM_TICK_SPEED, 3));
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    StandInWorld(String name) {
        this.name = name;
    }

    /**
     * A mob with no look of its own: only its target matters here.
     */
    static final class StandInMob implements Mob {
        private final String name;
        private volatile LivingEntity target;

        StandInMob(String name, LivingEntity target) {
            this.name = name;
            this.target = target;
        }

        @Override
        public LivingEntity getTarget() {
            return target;
        }

        @Override
        public void setTarget(LivingEntity target) {
            this.target = target;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasPermission(String node) {
            return false;
        }

        @Override
        public boolean isOp() {
            return false;
        }
    }

    void add(Entity entity) {
        entities.add(entity);
    }

    /**
     * The UUID is derived from the world's name on each call, whereas Paper keeps a world's UUID
     * stored with the world.
     */
    @Override
    public UUID getUID() {
        return StandInServer.offlineUuid("world:" + name);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Only the three seeded rules have values here, so any other rule gives null, while Paper
     * answers every game rule with its current value.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        return (T) rules.get(rule);
    }

    @Override
    public <T> boolean setGameRule(GameRule<T> rule, T newValue) {
        rules.put(rule, newValue);
        return true;
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        return entities.stream().filter(cls::isInstance).map(cls::cast).toList();
    }

    /**
     * One line: the three rules, then each mob and whom it targets.
     */
    String describe() {
        String mobs = getEntitiesByClass(Mob.class).stream()
                .map(mob -> mob.getName() + " -> " + (mob.getTarget() == null ? "none" : mob.getTarget().getName()))
                .collect(Collectors.joining(", "));
        return name + ": doDaylightCycle=" + getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE)
                + " doWeatherCycle=" + getGameRuleValue(GameRule.DO_WEATHER_CYCLE)
                + " randomTickSpeed=" + getGameRuleValue(GameRule.RANDOM_TICK_SPEED)
                + " mobs=[" + mobs + "]";
    }
}
