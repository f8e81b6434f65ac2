// Stand-in for the Paper API: the profile a client connects with.
package com.destroystokyo.paper.profile;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public interface PlayerProfile {

    @Nullable UUID getId();

    @Nullable String getName();
}
