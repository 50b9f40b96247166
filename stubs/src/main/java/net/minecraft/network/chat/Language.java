// Stand-in for Minecraft's language loading: every assets/<namespace>/lang/en_us.json on the class path.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Only en_us.json files found on java.class.path, in folders or jars, are read, once on the first
 * lookup. The game loads the chosen language through its resource packs, so other languages and
 * packs have no effect here. When two files share a key, the later class path entry wins.
 */
final class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static Map<String, String> strings;

    private Language() {
    }

    static synchronized String get(String key) {
        if (strings == null) strings = load();
        return strings.getOrDefault(key, key);
    }

    private static Map<String, String> load() {
        Map<String, String> loaded = new HashMap<>();
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            Path root = Path.of(entry);
            try {
                if (Files.isDirectory(root)) {
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path file : files.toList()) {
                            String name = root.relativize(file).toString().replace('\\', '/');
                            if (LANG_FILE.matcher(name).matches()) {
                                try (InputStream in = Files.newInputStream(file)) {
                                    read(in, loaded);
                                }
                            }
                        }
                    }
                } else if (Files.isRegularFile(root)) {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        for (var it = jar.entries().asIterator(); it.hasNext(); ) {
                            var jarEntry = it.next();
                            if (LANG_FILE.matcher(jarEntry.getName()).matches()) {
                                try (InputStream in = jar.getInputStream(jarEntry)) {
                                    read(in, loaded);
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                System.err.println("Couldn't read the language files in " + entry + ": " + e);
            }
        }
        return loaded;
    }

    private static void read(InputStream in, Map<String, String> into) throws IOException {
        JsonObject json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        json.keySet().forEach(key -> into.put(key, json.get(key).getAsString()));
    }
}
