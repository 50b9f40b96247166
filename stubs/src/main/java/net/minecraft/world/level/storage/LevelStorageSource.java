// Stand-in for Minecraft's LevelStorageSource: the saves folder and the worlds in it.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public Path getBaseDir() {
        return baseDir;
    }

    /** The folders of saves/ that hold a level.dat. */
    public List<LevelDirectory> findLevelCandidates() throws IOException {
        if (!Files.isDirectory(baseDir)) return List.of();
        try (Stream<Path> dirs = Files.list(baseDir)) {
            return dirs.filter(dir -> Files.isRegularFile(dir.resolve("level.dat")))
                    .sorted().map(LevelDirectory::new).toList();
        }
    }

    public record LevelDirectory(Path path) {
        public String directoryName() {
            return path.getFileName().toString();
        }
    }
}
