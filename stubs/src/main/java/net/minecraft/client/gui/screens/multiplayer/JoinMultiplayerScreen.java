// Stand-in for Minecraft's JoinMultiplayerScreen: the names in servers.dat, Select Server and Back.
package net.minecraft.client.gui.screens.multiplayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class JoinMultiplayerScreen extends Screen {
    private final @Nullable Screen lastScreen;
    private @Nullable Button selectButton;
    private @Nullable Button addButton;
    private @Nullable Button backButton;

    public JoinMultiplayerScreen(@Nullable Screen lastScreen) {
        super(Component.literal("Play Multiplayer"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        selectButton = addRenderableWidget(Button.builder(Component.literal("Select Server"), button -> { }).build());
        selectButton.active = false;
        addButton = addRenderableWidget(Button.builder(Component.literal("Add Server"), button -> addServer()).build());
        backButton = addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose()).build());
        repositionElements();
    }

    @Override
    protected void repositionElements() {
        selectButton.setPosition(width / 2 - 154, height - 52);
        addButton.setPosition(width / 2 + 4, height - 52);
        backButton.setPosition(width / 2 + 4, height - 28);
    }

    /** Add Server: appends "Server N" at an address named after this game folder to servers.dat. */
    private void addServer() {
        Path file = minecraft.gameDirectory.toPath().resolve("servers.dat");
        try {
            CompoundTag root = new CompoundTag();
            if (Files.isRegularFile(file)) {
                try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
                    root = NbtIo.read(in, NbtAccounter.create(8L * 1024 * 1024));
                }
            }
            ListTag servers = root.getListOrEmpty("servers");
            int number = (int) servers.compoundStream().count() + 1;
            CompoundTag server = new CompoundTag();
            server.putString("name", "Server " + number);
            server.putString("ip", minecraft.gameDirectory.getName() + "-" + number + ".example.net");
            servers.add(server);
            root.put("servers", servers);
            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
                NbtIo.write(root, out);
            }
        } catch (IOException e) {
            System.out.println("Couldn't add a server: " + e);
        }
    }

    /** The servers in servers.dat, as "name (ip)", read afresh each time. */
    public List<String> servers() {
        Path file = minecraft.gameDirectory.toPath().resolve("servers.dat");
        if (!Files.isRegularFile(file)) return List.of();
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            return NbtIo.read(in, NbtAccounter.create(8L * 1024 * 1024)).getListOrEmpty("servers").compoundStream()
                    .map(tag -> tag.getStringOr("name", "?") + " (" + tag.getStringOr("ip", "") + ")").toList();
        } catch (IOException e) {
            return List.of("servers.dat is unreadable: " + e.getMessage());
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        int y = 48;
        for (String server : servers()) {
            graphics.text(font, Component.literal(server), width / 2 - 135, y, 0xFFFFFFFF);
            y += 36;
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }
}
