// Stand-in for Minecraft's User: the signed-in account; the same name always gives the same id.
package net.minecraft.client;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class User {
    private final UUID profileId;

    public User(String name) {
        this.profileId = UUID.nameUUIDFromBytes(("account:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getProfileId() {
        return profileId;
    }
}
