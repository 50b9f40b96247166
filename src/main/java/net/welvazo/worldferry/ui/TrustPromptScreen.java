/*
 * A confirmation dialog that shows a device name, its fingerprint and a hint, and reports the
 * user's accept or deny choice through a callback. Both buttons and closing the screen go through
 * respond, and an answered flag makes only the first of these reach the callback and return to the
 * parent.
 */
package net.welvazo.worldferry.ui;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * Asks the user to confirm a device's fingerprint before trusting it. The {@code answer}
 * is completed exactly once; closing the screen counts as a denial.
 */
public class TrustPromptScreen extends Screen {
	private static final int BUTTON_WIDTH = 150;
	private static final int BUTTON_HEIGHT = 20;

	private final String deviceName;
	private final String fingerprint;
	private final Consumer<Boolean> answer;
	private final @Nullable Screen parent;
	private final Component hint;
	/**
	 * Once true, this stays true for the life of the screen, which guards the single answer.
	 */
	private boolean answered;

	public TrustPromptScreen(Component title, String deviceName, String fingerprint, Component hint,
			Consumer<Boolean> answer, @Nullable Screen parent) {
		super(title);
		this.deviceName = deviceName;
		this.fingerprint = fingerprint;
		this.hint = hint;
		this.answer = answer;
		this.parent = parent;
	}

	@Override
	protected void init() {
		int centreX = this.width / 2;
		int buttonY = this.height / 2 + 40;

		// The two buttons sit side by side with an 8-pixel gap: accept spans centreX − 154 to
		// centreX − 4, and deny spans centreX + 4 to centreX + 154.
		this.addRenderableWidget(Button.builder(Component.translatable("worldferry.trust.accept"),
						button -> respond(true))
				.bounds(centreX - BUTTON_WIDTH - 4, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT)
				.build());

		this.addRenderableWidget(Button.builder(Component.translatable("worldferry.trust.deny"),
						button -> respond(false))
				.bounds(centreX + 4, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT)
				.build());
	}

	private void respond(boolean accepted) {
		if (this.answered) {
			return;
		}

		// The flag is set before the callback runs, so a callback that re-enters this screen, for
		// example by closing it, cannot deliver a second answer.
		this.answered = true;
		this.answer.accept(accepted);
		// The dialog returns to the parent only after the callback has seen the answer.
		this.minecraft.gui.setScreen(this.parent);
	}

	@Override
	public void onClose() {
		// Closing without choosing is a denial.
		respond(false);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTicks);

		int centreX = this.width / 2;
		int top = this.height / 2 - 60;

		graphics.centeredText(this.font, this.title, centreX, top, 0xFFFFFFFF);

		// Only the device name is styled white inside the translated message. The fingerprint line
		// follows 16 pixels lower in yellow.
		graphics.centeredText(this.font,
				Component.translatable("worldferry.trust.message", Component.literal(this.deviceName).withStyle(ChatFormatting.WHITE)),
				centreX, top + 24, 0xFFFFFFFF);

		graphics.centeredText(this.font,
				Component.translatable("worldferry.trust.fingerprint", this.fingerprint).withStyle(ChatFormatting.YELLOW),
				centreX, top + 40, 0xFFFFFFFF);

		int y = top + 60;
		// The hint is copied before styling so the caller's component is left unchanged, then
		// wrapped to 320 pixels at 11 pixels per line.
		for (FormattedCharSequence line : this.font.split(this.hint.copy().withStyle(ChatFormatting.GRAY), 320)) {
			graphics.centeredText(this.font, line, centreX, y, 0xFFFFFFFF);
			y += 11;
		}
	}
}
