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
        // Select Server has an empty action and stays inactive in this stub; in the game it joins
        // the chosen server.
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
        try {
            CompoundTag root = readServersFile();
            ListTag servers = root.getListOrEmpty("servers");
            int number = (int) servers.compoundStream().count() + 1;
            CompoundTag server = new CompoundTag();
            server.putString("name", "Server " + number);
            server.putString("ip", minecraft.gameDirectory.getName() + "-" + number + ".example.net");
            servers.add(server);
            root.put("servers", servers);
            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(serversFile()))) {
                NbtIo.write(root, out);
            }
        } catch (IOException e) {
            System.out.println("Couldn't add a server: " + e);
        }
    }

    /** The servers in servers.dat, as "name (ip)", read afresh each time. */
    public List<String> servers() {
        try {
            return readServersFile().getListOrEmpty("servers").compoundStream()
                    .map(tag -> tag.getStringOr("name", "?") + " (" + tag.getStringOr("ip", "") + ")").toList();
        } catch (IOException e) {
            return List.of("servers.dat is unreadable: " + e.getMessage());
        }
    }

    private Path serversFile() {
        return minecraft.gameDirectory.toPath().resolve("servers.dat");
    }

    /** servers.dat's root tag, empty when there is no file. */
    private CompoundTag readServersFile() throws IOException {
        if (!Files.isRegularFile(serversFile())) return new CompoundTag();
        try (DataInputStream in = new DataInputStream(Files.newInputStream(serversFile()))) {
            return NbtIo.read(in, NbtAccounter.defaultQuota());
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
