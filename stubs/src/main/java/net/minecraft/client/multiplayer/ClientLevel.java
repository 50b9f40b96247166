// Stand-in for Minecraft's ClientLevel: the world open in the game, holding its session.lock.
package net.minecraft.client.multiplayer;

import net.minecraft.util.DirectoryLock;

public record ClientLevel(String levelId, DirectoryLock lock) {
}
