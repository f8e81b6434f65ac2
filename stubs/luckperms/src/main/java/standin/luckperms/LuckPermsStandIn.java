// Stand-in for the LuckPerms plug-in: a LuckPerms instance whose users' permission checks answer
// from the stand-in server's explicit permissions (its console line "perm").
package standin.luckperms;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.util.Tristate;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class LuckPermsStandIn extends JavaPlugin {

    @Override
    public void onEnable() {
        // The provider's register method is internal to the API, so it is reached reflectively.
        try {
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, proxy(LuckPerms.class, null));
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot register the LuckPerms instance", ex);
        }
    }

    /**
     * Only the calls a permission check makes are answered: getUserManager, loadUser,
     * getCachedData, getPermissionData and checkPermission.
     */
    private static <T> T proxy(Class<T> type, UUID user) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) ->
                switch (method.getName()) {
                    case "getUserManager" -> proxy(UserManager.class, null);
                    case "loadUser" -> CompletableFuture.completedFuture(proxy(User.class, (UUID) args[0]));
                    case "getCachedData" -> proxy(CachedDataManager.class, user);
                    case "getPermissionData" -> proxy(CachedPermissionData.class, user);
                    case "checkPermission" -> Tristate.of(explicitPermission(user, (String) args[0]));
                    default -> throw new UnsupportedOperationException(method.getName());
                }));
    }

    // The stand-in server keeps the permissions set with "perm"; null where none is set.
    private static Boolean explicitPermission(UUID user, String node) throws ReflectiveOperationException {
        Object server = Bukkit.getServer();
        return (Boolean) server.getClass().getMethod("explicitPermission", UUID.class, String.class).invoke(server, user, node);
    }
}
