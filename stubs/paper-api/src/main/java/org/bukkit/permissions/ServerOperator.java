// Stand-in for the Paper API: op status.
package org.bukkit.permissions;

public interface ServerOperator {

    boolean isOp();
}
