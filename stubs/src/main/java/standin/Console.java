// Stand-in for the game window, keyboard and mouse: commands on standard input, run on the client thread.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList;

public final class Console {
    private static final String HELP = "Commands: worlds, servers, select <world>, click <button text>, esc, show, leave, quit";

    private final Minecraft client;

    public Console(Minecraft client) {
        this.client = client;
    }

    /** Reads commands until quit or the end of the input. */
    public void run(InputStream input) throws IOException {
        System.out.println(HELP);
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("quit")) return;
            if (line.isEmpty()) continue;
            String command = line;
            CompletableFuture<String> done = new CompletableFuture<>();
            client.execute(() -> {
                try {
                    done.complete(execute(command));
                } catch (Exception e) {
                    done.complete("Failed: " + e);
                }
            });
            System.out.println(done.join());
        }
    }

    /** Runs one command on the client thread and says what happened. */
    public String execute(String line) throws IOException {
        String[] parts = line.split(" ", 2);
        String arg = parts.length > 1 ? parts[1].trim() : "";
        Screen screen = client.gui.screen();
        switch (parts[0]) {
            case "worlds" -> client.gui.setScreen(new SelectWorldScreen(screen));
            case "servers" -> client.gui.setScreen(new JoinMultiplayerScreen(screen));
            case "select" -> {
                if (!(screen instanceof SelectWorldScreen select) || select.list() == null) return "Not on Select World";
                // The folder name first: two worlds may share a display name.
                for (boolean byFolder : new boolean[]{true, false}) {
                    for (WorldSelectionList.WorldListEntry entry : select.list().children()) {
                        var summary = entry.getLevelSummary();
                        if ((byFolder ? summary.getLevelId() : summary.getLevelName()).equals(arg)) {
                            select.list().setSelected(entry);
                            return "Selected " + summary.getLevelName() + " (" + summary.getLevelId() + ")";
                        }
                    }
                }
                return "No world row named " + arg;
            }
            case "click" -> {
                if (screen == null) return "On the title screen: 'worlds' or 'servers'";
                for (Renderable child : screen.children()) {
                    if (child instanceof Button button && button.getMessage().getString().equalsIgnoreCase(arg)) {
                        if (!button.active) return "\"" + arg + "\" is inactive";
                        // The press is found by the button's text alone, with no position or
                        // visibility check, while in the game a click lands only on a visible,
                        // active button under the mouse.
                        button.onPress();
                        return "Pressed " + button.getMessage().getString();
                    }
                }
                return "No button \"" + arg + "\"";
            }
            case "esc" -> {
                if (screen == null) return "Already on the title screen";
                if (!screen.shouldCloseOnEsc()) return "Esc does nothing here";
                screen.onClose();
            }
            case "leave" -> {
                if (client.level == null) return "No world is open";
                client.leaveWorld();
                return "Left the world";
            }
            case "show" -> {
                return show(screen);
            }
            default -> {
                return HELP;
            }
        }
        return "Now on " + describe(client.gui.screen());
    }

    private static String describe(Screen screen) {
        return screen == null ? "the title screen" : screen.getTitle().getString();
    }

    /** The screen as the player sees it: title, buttons, list rows, then every draw call. */
    private String show(Screen screen) {
        StringBuilder out = new StringBuilder("== " + describe(screen) + " ==");
        if (client.level != null) out.append("\n(in world ").append(client.level.levelId()).append(")");
        if (screen == null) return out.toString();
        for (Renderable child : screen.children()) {
            if (child instanceof Button button) {
                out.append("\nbutton \"").append(button.getMessage().getString()).append("\" ")
                        .append(button.active ? "active" : "inactive");
                if (button.getTooltip() != null) {
                    out.append(", tooltip \"").append(button.getTooltip().message().getString()).append('"');
                }
            } else if (child instanceof WorldSelectionList list) {
                for (WorldSelectionList.WorldListEntry entry : list.children()) {
                    boolean selected = list.getSelectedOpt().orElse(null) == entry;
                    out.append(selected ? "\n> row \"" : "\n  row \"").append(entry.getLevelSummary().getLevelName())
                            .append("\" - ").append(entry.getLevelSummary().getInfo().getString());
                }
            }
        }
        if (screen instanceof JoinMultiplayerScreen multiplayer) {
            multiplayer.servers().forEach(server -> out.append("\nserver ").append(server));
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, 0, 0, 0f);
        out.append("\ndrawn:");
        graphics.drawn().forEach(call -> out.append("\n  ").append(call));
        return out.toString();
    }
}
