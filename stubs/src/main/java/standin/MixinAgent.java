// Stand-in: part of the stand-in host that does Fabric Loader's job of applying mixins.
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Java agent that applies the mods' mixins with Mixin, as Fabric Loader would: boots Mixin on
 * {@link StandInMixinService}, adds the mixin configs named by every fabric.mod.json on the class
 * path, and passes the game's (net/minecraft/) and the mods' classes through Mixin's transformer
 * as the application class loader defines them. Use: {@code -javaagent:<stubs jar>}.
 */
public final class MixinAgent {

    private static final Logger LOG = LoggerFactory.getLogger("StandInMixin");

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation inst) throws Exception {
        // Without this Mixin takes the first service it ships (LaunchWrapper's), which fails here.
        System.setProperty("mixin.service", StandInMixinService.class.getName());
        MixinBootstrap.init();
        // Unset, the side is UNKNOWN and the configs' "client" mixins are skipped (Mixin only logs a warning).
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);

        Set<Path> modRoots = new LinkedHashSet<>();
        Map<String, String> configs = new LinkedHashMap<>(); // config name -> mod id
        var jsons = ClassLoader.getSystemResources("fabric.mod.json");
        while (jsons.hasMoreElements()) {
            URL url = jsons.nextElement();
            modRoots.add(rootOf(url));
            readMixinConfigs(url, configs);
        }
        for (String config : configs.keySet()) Mixins.addConfiguration(config);
        // As Fabric Loader does, so that Mixin's messages name the mod ("from mod worldferry").
        for (Config config : Mixins.getConfigs()) {
            String modId = configs.get(config.getName());
            if (modId != null) config.getConfig().decorate(FabricUtil.KEY_MOD_ID, modId);
        }

        // Configs are only selected once the environment is in the DEFAULT phase; gotoPhase is
        // package-private. Before this, nothing applies and nothing is said.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        StandInMixinService service = (StandInMixinService) MixinService.getService();
        if (service.transformerFactory() == null) {
            throw new IllegalStateException("Mixin offered no IMixinTransformerFactory to the stand-in service");
        }
        IMixinTransformer transformer = service.transformerFactory().createTransformer();
        inst.addTransformer(new Transformer(transformer, Set.copyOf(modRoots)));
        LOG.info("Stand-in Mixin host: configs {} from mods at {}", configs.keySet(), modRoots);
    }

    /** The "mixins" of one fabric.mod.json: strings, or {"config": ..., "environment": ...}. */
    private static void readMixinConfigs(URL url, Map<String, String> out) throws IOException {
        JsonObject mod;
        try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(in).getAsJsonObject();
        }
        if (!mod.has("mixins")) return;
        String modId = mod.has("id") ? mod.get("id").getAsString() : url.toString();
        for (JsonElement entry : mod.getAsJsonArray("mixins")) {
            if (entry.isJsonPrimitive()) {
                out.putIfAbsent(entry.getAsString(), modId);
                continue;
            }
            JsonObject object = entry.getAsJsonObject();
            String environment = object.has("environment") ? object.get("environment").getAsString() : "*";
            // This host is a client: server-only configs are left out, as Fabric Loader would.
            if (environment.equals("*") || environment.equals("client")) {
                out.putIfAbsent(object.get("config").getAsString(), modId);
            }
        }
    }

    /** The class path entry (directory or jar) that holds the given fabric.mod.json. */
    private static Path rootOf(URL fabricModJson) throws URISyntaxException {
        String s = fabricModJson.toString();
        if (s.startsWith("jar:")) return toPath(new URI(s.substring(4, s.indexOf("!/"))));
        return toPath(fabricModJson.toURI()).getParent();
    }

    private static Path toPath(URI uri) {
        return Path.of(uri).toAbsolutePath().normalize();
    }

    private static final class Transformer implements ClassFileTransformer {

        private final IMixinTransformer mixin;
        private final Set<Path> modRoots;
        private final Map<String, Boolean> modLocations = new ConcurrentHashMap<>();
        /** Set while this thread is inside Mixin's transformer. */
        private final ThreadLocal<Boolean> busy = ThreadLocal.withInitial(() -> false);

        Transformer(IMixinTransformer mixin, Set<Path> modRoots) {
            this.mixin = mixin;
            this.modRoots = modRoots;
        }

        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                                ProtectionDomain domain, byte[] bytes) {
            if (loader == null || redefined != null || !isCandidate(className, domain)) return null;
            String name = className.replace('/', '.');
            if (busy.get()) {
                System.err.println("[StandInMixin] " + name
                        + " was loaded while Mixin was transforming another class; it gets no mixins");
                return null;
            }
            busy.set(true);
            try {
                byte[] out = mixin.transformClassBytes(name, name, bytes);
                return out == bytes ? null : out;
            } catch (Throwable t) {
                // The JVM would swallow this and define the class unchanged: say it loudly.
                System.err.println("[StandInMixin] Mixin failed to transform " + name + ":");
                t.printStackTrace();
                return null;
            } finally {
                busy.set(false);
            }
        }

        /** The game's classes and those of the mods found; never Mixin, ASM, the JDK or this host. */
        private boolean isCandidate(String className, ProtectionDomain domain) {
            if (className == null
                    || className.startsWith("standin/")
                    || className.startsWith("org/spongepowered/")
                    || className.startsWith("org/objectweb/")) {
                return false;
            }
            if (className.startsWith("net/minecraft/")) return true;
            CodeSource source = domain == null ? null : domain.getCodeSource();
            URL location = source == null ? null : source.getLocation();
            if (location == null || !"file".equals(location.getProtocol())) return false;
            return modLocations.computeIfAbsent(location.toString(), key -> {
                try {
                    return modRoots.contains(toPath(location.toURI()));
                } catch (URISyntaxException | RuntimeException e) {
                    return false;
                }
            });
        }
    }
}
