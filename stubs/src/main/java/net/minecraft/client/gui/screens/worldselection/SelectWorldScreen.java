// Stand-in for Minecraft's SelectWorldScreen: the world list with Play, Create New World and Back.
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import net.minecraft.SharedConstants;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelSummary;

import org.jspecify.annotations.Nullable;

/**
 * The screen has only Play Selected World, Create New World and Back, while the game's Select
 * World screen also has edit, delete and re-create buttons.
 */
public class SelectWorldScreen extends Screen {
    private final @Nullable Screen lastScreen;
    private @Nullable WorldSelectionList list;
    private @Nullable Button playWorldButton;
    private @Nullable Button createButton;
    private @Nullable Button backButton;

    public SelectWorldScreen(@Nullable Screen lastScreen) {
        super(Component.literal("Select World"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        list = addRenderableWidget(new WorldSelectionList(this, minecraft, width));
        playWorldButton = addRenderableWidget(Button.builder(Component.literal("Play Selected World"),
                button -> list.getSelectedOpt().ifPresent(WorldSelectionList.WorldListEntry::joinWorld)).build());
        createButton = addRenderableWidget(Button.builder(Component.literal("Create New World"),
                button -> createWorld()).build());
        backButton = addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose()).build());
        repositionElements();
        updateButtonStatus(null);
    }

    @Override
    protected void repositionElements() {
        playWorldButton.setPosition(width / 2 - 154, height - 52);
        createButton.setPosition(width / 2 + 4, height - 52);
        backButton.setPosition(width / 2 + 4, height - 28);
    }

    public void updateButtonStatus(@Nullable LevelSummary summary) {
        if (playWorldButton == null) return;
        playWorldButton.active = summary != null && summary.primaryActionActive();
        playWorldButton.setTooltip(null);
    }

    public @Nullable WorldSelectionList list() {
        return list;
    }

    /** Makes "New World" (or "New World 2", ...) in saves/ with a level.dat and some chunk data. */
    private void createWorld() {
        // Unlike the game, which opens a world creation screen, Create New World at once writes a
        // gzip level.dat holding the name, time and version, plus 64 KiB of random bytes as
        // r.0.0.mca, then reloads the list.
        Path saves = minecraft.getLevelSource().getBaseDir();
        String name = "New World";
        for (int i = 2; Files.exists(saves.resolve(name)); i++) name = "New World " + i;
        try {
            Path dir = Files.createDirectories(saves.resolve(name).resolve("region")).getParent();
            CompoundTag version = new CompoundTag();
            version.putString("Name", SharedConstants.getCurrentVersion().name());
            CompoundTag data = new CompoundTag();
            data.putString("LevelName", name);
            data.putLong("LastPlayed", System.currentTimeMillis());
            data.put("Version", version);
            CompoundTag root = new CompoundTag();
            root.put("Data", data);
            NbtIo.writeCompressed(root, dir.resolve("level.dat"));
            byte[] chunks = new byte[64 * 1024];
            new Random().nextBytes(chunks);
            Files.write(dir.resolve("region").resolve("r.0.0.mca"), chunks);
            System.out.println("Created world " + name);
        } catch (IOException e) {
            System.out.println("Couldn't create a world: " + e);
        }
        list.reloadWorldList();
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }
}
