// Stand-in for Minecraft's DirectoryLock: the session.lock a world's folder holds while it is open.
package net.minecraft.util;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class DirectoryLock implements AutoCloseable {
    public static final String LOCK_FILE = "session.lock";
    /**
     * Lock files this process holds. Checked before opening the file again, because closing a
     * second channel on a locked file can drop the process's lock on some systems.
     */
    private static final Set<Path> HELD = ConcurrentHashMap.newKeySet();

    private final Path file;
    private final FileChannel channel;

    private DirectoryLock(Path file, FileChannel channel) {
        this.file = file;
        this.channel = channel;
    }

    /** Creates the folder if missing and locks its session.lock until close(). */
    public static DirectoryLock create(Path dir) throws IOException {
        Files.createDirectories(dir);
        Path file = dir.resolve(LOCK_FILE).toAbsolutePath().normalize();
        if (!HELD.add(file)) throw new IOException(dir + " is already locked by this game");
        FileChannel channel = null;
        try {
            channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock lock = channel.tryLock();
            if (lock == null) throw new IOException(dir + " is locked by another process");
            return new DirectoryLock(file, channel);
        } catch (IOException | OverlappingFileLockException e) {
            HELD.remove(file);
            if (channel != null) channel.close();
            throw e instanceof IOException io ? io : new IOException(dir + " is already locked", e);
        }
    }

    /** True while anyone, this process or another, holds the folder's lock. */
    public static boolean isLocked(Path dir) throws IOException {
        Path file = dir.resolve(LOCK_FILE).toAbsolutePath().normalize();
        if (HELD.contains(file)) return true;
        if (!Files.exists(file)) return false;
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
            FileLock lock = channel.tryLock();
            if (lock == null) return true;
            lock.release();
            return false;
        } catch (OverlappingFileLockException e) {
            return true;
        }
    }

    @Override
    public void close() throws IOException {
        try {
            channel.close();
        } finally {
            HELD.remove(file);
        }
    }
}
