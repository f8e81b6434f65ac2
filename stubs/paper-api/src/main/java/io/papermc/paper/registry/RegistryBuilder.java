// Stand-in for the Paper API: builds a registry value.
package io.papermc.paper.registry;

public interface RegistryBuilder<T> {
}
