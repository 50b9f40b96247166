// Stand-in client: does the host's part of starting a Fabric mod (Minecraft's and Fabric Loader's), no more.
// It loads every mod found by its fabric.mod.json on the class path, calls the "client" entrypoints, fires
// CLIENT_STARTED, ticks 20 times a second, and fires CLIENT_STOPPING on quit. The mixins are applied by MixinAgent.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

public final class StandInClient {
    private static final long TICK_MS = 50;

    private StandInClient() {
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(".");
        String username = "Player";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[i + 1]);
                case "--username" -> username = args[i + 1];
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        Minecraft client = boot(gameDir, username);
        Thread clientThread = new Thread(() -> {
            started(client);
            while (!Thread.currentThread().isInterrupted()) {
                long next = System.currentTimeMillis() + TICK_MS;
                try {
                    client.tick();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Render thread");
        clientThread.setDaemon(true);
        clientThread.start();

        new Console(client).run(System.in);

        CompletableFuture<Void> stopped = new CompletableFuture<>();
        client.execute(() -> {
            stopping(client);
            stopped.complete(null);
        });
        stopped.join();
        System.exit(0);
    }

    /**
     * Sets the host up on a game folder and account, as the launcher and Fabric Loader do: the client,
     * then every mod's client entrypoints. Tests call this without the console or the tick thread.
     */
    public static Minecraft boot(Path gameDir, String username) throws Exception {
        Files.createDirectories(gameDir.resolve("saves"));
        Files.createDirectories(gameDir.resolve("config"));
        FabricLoader.getInstance().setGameDir(gameDir);
        ClientLifecycleEvents.CLIENT_STARTED.clear();
        ClientLifecycleEvents.CLIENT_STOPPING.clear();
        ClientTickEvents.END_CLIENT_TICK.clear();
        Minecraft client = new Minecraft(gameDir, new User(username));
        for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
            JsonObject mod;
            try (InputStream in = url.openStream()) {
                mod = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            FabricLoader.getInstance().addMod(new ModContainer(new ModContainer.Metadata(
                    mod.get("id").getAsString(), new ModContainer.Version(mod.get("version").getAsString()))));
            JsonObject entrypoints = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : new JsonObject();
            if (!entrypoints.has("client")) continue;
            for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
                String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                ((ClientModInitializer) Class.forName(className).getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
        return client;
    }

    /** The client has started: CLIENT_STARTED. */
    public static void started(Minecraft client) {
        ClientLifecycleEvents.CLIENT_STARTED.listeners().forEach(listener -> listener.onClientStarted(client));
    }

    /** The client is quitting: CLIENT_STOPPING. */
    public static void stopping(Minecraft client) {
        ClientLifecycleEvents.CLIENT_STOPPING.listeners().forEach(listener -> listener.onClientStopping(client));
    }
}
