/*
 * A dialog for a world both sides changed, offering keep-local, keep-remote and cancel as three
 * stacked buttons with a wrapped explanation above them. The two keep buttons only run the
 * callbacks supplied by the caller and do not close the screen themselves, while cancel and escape
 * both go through onClose back to the parent screen.
 */
package net.welvazo.worldferry.ui;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * Shown when both we and the peer modified a world. The user picks which side to keep,
 * or cancels back to the parent screen.
 */
public class ConflictScreen extends Screen {
	private static final int BUTTON_WIDTH = 220;
	private static final int BUTTON_HEIGHT = 20;

	private final String worldName;
	private final String peerName;
	private final Runnable keepLocal;
	private final Runnable keepRemote;
	private final @Nullable Screen parent;

	public ConflictScreen(String worldName, String peerName, Runnable keepLocal, Runnable keepRemote, @Nullable Screen parent) {
		super(Component.translatable("worldferry.conflict.title"));
		this.worldName = worldName;
		this.peerName = peerName;
		this.keepLocal = keepLocal;
		this.keepRemote = keepRemote;
		this.parent = parent;
	}

	@Override
	protected void init() {
		int centreX = this.width / 2;
		// Buttons sit below the vertical centre; with a height of 240, y is 140, so the three
		// buttons start at 140, 164 and 192.
		int y = this.height / 2 + 20;

		this.addRenderableWidget(Button.builder(Component.translatable("worldferry.conflict.keep_local"),
						button -> this.keepLocal.run())
				.bounds(centreX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT)
				.build());

		this.addRenderableWidget(Button.builder(Component.translatable("worldferry.conflict.keep_remote", this.peerName),
						button -> this.keepRemote.run())
				.bounds(centreX - BUTTON_WIDTH / 2, y + BUTTON_HEIGHT + 4, BUTTON_WIDTH, BUTTON_HEIGHT)
				.build());

		// The cancel button is offset by 52 rather than 2 × 24, which leaves an 8-pixel gap that
		// sets it apart from the two choices.
		this.addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> this.onClose())
				.bounds(centreX - BUTTON_WIDTH / 2, y + 52, BUTTON_WIDTH, BUTTON_HEIGHT)
				.build());
	}

	@Override
	public void onClose() {
		// The parent may be null, and it is passed to setScreen as it is.
		this.minecraft.gui.setScreen(this.parent);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTicks);

		int centreX = this.width / 2;
		graphics.centeredText(this.font, this.title.copy().withStyle(ChatFormatting.YELLOW),
				centreX, this.height / 2 - 60, 0xFFFFFFFF);

		Component message = Component.translatable("worldferry.conflict.message", this.worldName, this.peerName)
				.withStyle(ChatFormatting.GRAY);

		int y = this.height / 2 - 40;
		// The message is wrapped to 340 pixels, and each wrapped line is drawn 11 pixels below the
		// previous one, starting 40 above centre.
		for (FormattedCharSequence line : this.font.split(message, 340)) {
			graphics.centeredText(this.font, line, centreX, y, 0xFFFFFFFF);
			y += 11;
		}
	}
}
