package net.welvazo.worldferry.world;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.welvazo.worldferry.WorldFerryLog;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * Keeps the multiplayer server list union-merged across devices: entries
 * from either side are kept, and where both sides have an entry the local
 * one is kept.
 *
 * The one wrinkle is intended deletions. A baseline file records what was
 * accepted in the previous round: an IP that was in it last round, but
 * vanished from a side this round, counts as a deliberate removal there and
 * drops from the merge.
 */
public final class ServersMerge {
    private static final String BASELINE_FILE = "servers-baseline.json";
    /**
     * 8,388,608 bytes of NBT at most per buffer.
     */
    private static final long NBT_LIMIT_BYTES = 8L * 1024 * 1024;

    private final Path baselineFile;

    public ServersMerge(Path configDir) {
        this.baselineFile = configDir.resolve(BASELINE_FILE);
    }

    public record Outcome(byte[] merged, int added, int removed, int total) {
        public boolean changedAnything() {
            return added > 0 || removed > 0;
        }
    }

    /**
     * Merges two raw {@code servers.dat} root buffers into the NBT the local
     * file should carry next, and updates the baseline.
     */
    public Outcome merge(byte[] localNbt, byte[] remoteNbt) throws IOException {
        // Example: with baseline {A,B}, local {A,C} and remote {B,D}, A and B drop as deletions, C
        // stays and D is added. That gives added=1, removed=2, total=2.
        Map<String, CompoundTag> local = read(localNbt);
        Map<String, CompoundTag> remote = read(remoteNbt);
        Map<String, String> baseline = loadBaseline();

        // Insertion order keeps local entries first, then remote-only additions in remote order.
        Map<String, CompoundTag> result = new LinkedHashMap<>();
        int added = 0;
        int removed = 0;

        // Both sides have it: keep the local version as-is.
        for (Map.Entry<String, CompoundTag> entry : local.entrySet()) {
            String ip = entry.getKey();
            if (remote.containsKey(ip)) {
                // The local tag is kept whole and the remote tag's fields are discarded.
                result.put(ip, entry.getValue());
            } else if (baseline.containsKey(ip)) {
                // Present at the last sync, gone on the remote now: intended deletion.
                removed++;
            } else {
                // Local-only and not in the baseline means the entry is new on this device, so it
                // is kept but not counted as added.
                result.put(ip, entry.getValue());
            }
        }
        // Remote-only entries: new ones are kept, freshly-removed ones drop.
        for (Map.Entry<String, CompoundTag> entry : remote.entrySet()) {
            String ip = entry.getKey();
            // Entries present on both sides were already handled in the first loop.
            if (result.containsKey(ip) || local.containsKey(ip)) continue;
            // In the baseline but missing locally means it was deleted on this device since the
            // last round.
            if (baseline.containsKey(ip)) {
                removed++;
            } else {
                result.put(ip, entry.getValue());
                added++;
            }
        }

        byte[] merged = write(result);
        // The baseline is saved only after write() succeeds, so a write exception leaves the old
        // baseline in place.
        saveBaseline(result);
        return new Outcome(merged, added, removed, result.size());
    }

    private static Map<String, CompoundTag> read(byte[] nbt) throws IOException {
        Map<String, CompoundTag> entries = new LinkedHashMap<>();
        // A null or empty buffer reads as no servers. Against a populated baseline, every baseline
        // entry on the other side then counts as deleted.
        if (nbt == null || nbt.length == 0) return entries;
        CompoundTag root;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(nbt))) {
            root = NbtIo.read(in, NbtAccounter.create(NBT_LIMIT_BYTES));
        }
        ListTag servers = root.getListOrEmpty("servers");
        servers.compoundStream().forEach(tag -> {
            String ip = tag.getStringOr("ip", "");
            // Blank IPs are skipped. For duplicate IPs, the first tag wins.
            if (!ip.isBlank()) entries.putIfAbsent(ip, tag);
        });
        return entries;
    }

    private static byte[] write(Map<String, CompoundTag> entries) throws IOException {
        ListTag servers = new ListTag();
        entries.values().forEach(servers::add);
        CompoundTag root = new CompoundTag();
        root.put("servers", servers);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Written uncompressed, matching the uncompressed NbtIo.read in read().
            NbtIo.write(root, out);
        }
        return bytes.toByteArray();
    }

    /** IP -> name of the entries kept in the previous merge. */
    private Map<String, String> loadBaseline() {
        Map<String, String> baseline = new LinkedHashMap<>();
        if (!Files.exists(baselineFile)) return baseline;
        try {
            JsonObject json = JsonParser.parseString(Files.readString(baselineFile, StandardCharsets.UTF_8)).getAsJsonObject();
            for (String ip : json.keySet()) {
                baseline.put(ip, json.get(ip).getAsString());
            }
        } catch (final Exception e) {
            // With an empty baseline, no deletions are inferred and the merge is a plain union.
            WorldFerryLog.LOGGER.warn("Couldn't read {}; merging as a union this time", baselineFile, e);
            baseline.clear();
        }
        return baseline;
    }

    private void saveBaseline(Map<String, CompoundTag> entries) {
        JsonObject json = new JsonObject();
        // Only the IP keys drive deletions; the stored names are not read by merge.
        entries.forEach((ip, tag) -> json.addProperty(ip, tag.getStringOr("name", "")));
        try {
            Files.writeString(baselineFile, json.toString(), StandardCharsets.UTF_8);
        } catch (final IOException e) {
            WorldFerryLog.LOGGER.warn("Couldn't write {}", baselineFile, e);
        }
    }

    /** Display names for a servers.dat payload. */
    public static List<String> namesIn(byte[] nbt) {
        List<String> names = new ArrayList<>();
        try {
            // read() drops blank IPs, so the ip fallback always has a value. Because read() fails
            // before any name is added, an error returns an empty list.
            read(nbt).values().forEach(tag -> names.add(tag.getStringOr("name", tag.getStringOr("ip", "?"))));
        } catch (final IOException e) {
            WorldFerryLog.LOGGER.warn("Couldn't list merged servers", e);
        }
        return names;
    }
}
