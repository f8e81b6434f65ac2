// Stand-in for the Paper API: hands out the builder of a registry value.
package io.papermc.paper.registry;

public interface RegistryBuilderFactory<T, B extends RegistryBuilder<T>> {

    B empty();
}
