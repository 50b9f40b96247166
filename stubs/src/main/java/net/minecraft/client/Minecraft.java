// Stand-in for Minecraft's client: game folder, account, open world, screens, toasts and the client thread's tasks.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.util.DirectoryLock;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.jspecify.annotations.Nullable;

public class Minecraft {
    private static volatile @Nullable Minecraft instance;
    /** Lets one test JVM hold a second client: threads started under it see it as the instance. */
    private static final InheritableThreadLocal<Minecraft> BOUND = new InheritableThreadLocal<>();

    public final Gui gui = new Gui();
    public final File gameDirectory;
    public volatile @Nullable ClientLevel level;
    private final User user;
    private final LevelStorageSource levelSource;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft(Path gameDirectory, User user) {
        this.gameDirectory = gameDirectory.toFile();
        this.user = user;
        this.levelSource = new LevelStorageSource(gameDirectory.resolve("saves"));
        instance = this;
    }

    public static @Nullable Minecraft getInstance() {
        Minecraft bound = BOUND.get();
        return bound != null ? bound : instance;
    }

    /** Makes this client the instance for the current thread and the threads it starts. */
    public void bindToThread() {
        BOUND.set(this);
    }

    public User getUser() {
        return user;
    }

    public LevelStorageSource getLevelSource() {
        return levelSource;
    }

    /** Runs the task on the client thread, at the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One client tick: the queued tasks, the open screen's tick, then END_CLIENT_TICK. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        var screen = gui.screen();
        if (screen != null) screen.tick();
        ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(this));
    }

    /** Opens a world as the game does: takes its session.lock, or fails when something holds it. */
    public void openWorld(String levelId) throws IOException {
        DirectoryLock lock = DirectoryLock.create(levelSource.getBaseDir().resolve(levelId));
        level = new ClientLevel(levelId, lock);
        gui.setScreen(null);
    }

    /** Leaves the open world: saves its last-played time in level.dat and releases the lock. */
    public void leaveWorld() throws IOException {
        ClientLevel open = level;
        if (open == null) return;
        Path levelDat = levelSource.getBaseDir().resolve(open.levelId()).resolve("level.dat");
        try {
            CompoundTag root = NbtIo.readCompressed(levelDat, NbtAccounter.defaultQuota());
            CompoundTag data = root.getCompoundOrEmpty("Data");
            data.putLong("LastPlayed", System.currentTimeMillis());
            root.put("Data", data);
            NbtIo.writeCompressed(root, levelDat);
        } finally {
            level = null;
            open.lock().close();
        }
    }
}
