/*
 * A modal progress view for a running transfer. Each render reads stage, fraction, file and byte
 * counts from the shared progress object. Each tick polls the outcome future, and once it is done,
 * shows a success or failure toast and returns to the parent. Escape is disabled, so finishing the
 * transfer is the only way off this screen.
 */
package net.welvazo.worldferry.ui;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.welvazo.worldferry.net.TransferProgress;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/**
 * Blocks the UI while a foreground world transfer runs, showing overall progress. This
 * screen only reads the shared {@link TransferProgress} and waits for the outcome future
 * (null on success, an error message otherwise), then returns to the parent screen.
 */
public class SyncProgressScreen extends Screen {
	private static final int BAR_WIDTH = 240;
	private static final int BAR_HEIGHT = 10;
	private static final int BAR_BACKGROUND = 0xFF2B2B2B;
	private static final int BAR_BORDER = 0xFF8B8B8B;
	private static final int BAR_FILL = 0xFF4CAF50;

	private final TransferProgress progress;
	private final CompletableFuture<String> outcome;
	private final @Nullable Screen parent;
	/**
	 * Set once the outcome has been handled, so the toast and the screen change happen a single
	 * time even if tick runs again.
	 */
	private boolean finished;

	public SyncProgressScreen(Component title, TransferProgress progress, CompletableFuture<String> outcome, @Nullable Screen parent) {
		super(title);
		this.progress = progress;
		this.outcome = outcome;
		this.parent = parent;
	}

	@Override
	public void tick() {
		// This does nothing until the future completes; the polling happens on the screen's own
		// tick rather than in a callback on the transfer's thread.
		if (this.finished || !this.outcome.isDone()) {
			return;
		}

		this.finished = true;
		// isDone was checked above, so this reads the completed value and the null default is
		// never used. A null result means success, and any string is shown as the failure message.
		String error = this.outcome.getNow(null);

		if (error == null) {
			// On success the toast reuses the screen title as its message.
			WorldFerryToasts.success(this.minecraft, this.title);
		} else {
			WorldFerryToasts.failure(this.minecraft, Component.literal(error));
		}

		this.minecraft.gui.setScreen(this.parent);
	}

	@Override
	public boolean shouldCloseOnEsc() {
		// Escape must not abandon a transfer that is still running.
		return false;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTicks);

		int centreX = this.width / 2;
		int centreY = this.height / 2;

		graphics.centeredText(this.font, this.title, centreX, centreY - 40, 0xFFFFFFFF);

		// Current stage, falling back to "comparing".
		graphics.centeredText(this.font, stageLabel().withStyle(ChatFormatting.GRAY), centreX, centreY - 24, 0xFFFFFFFF);

		// Progress bar.
		int barX = centreX - BAR_WIDTH / 2;
		int barY = centreY - 4;
		// The border is a rectangle one pixel larger on every side, and the background is drawn
		// over it, leaving a one-pixel frame.
		graphics.fill(barX - 1, barY - 1, barX + BAR_WIDTH + 1, barY + BAR_HEIGHT + 1, BAR_BORDER);
		graphics.fill(barX, barY, barX + BAR_WIDTH, barY + BAR_HEIGHT, BAR_BACKGROUND);
		// The fill width is the fraction scaled to the bar. A fraction of 0.5 gives round(240 ×
		// 0.5) = 120 pixels, and a fraction of 0 draws no fill at all.
		int filled = Math.round(BAR_WIDTH * this.progress.fraction());
		if (filled > 0) {
			graphics.fill(barX, barY, barX + filled, barY + BAR_HEIGHT, BAR_FILL);
		}

		// Per-file counter.
		long total = this.progress.filesTotal();
		// The file counter is hidden until a total is known; text rows below the bar are spaced 14
		// pixels apart.
		if (total > 0) {
			graphics.centeredText(this.font,
					Component.translatable("worldferry.progress.files", this.progress.filesDone(), total)
							.withStyle(ChatFormatting.GRAY),
					centreX, barY + BAR_HEIGHT + 8, 0xFFFFFFFF);
		}

		// Current file path, dimmed.
		String current = this.progress.currentFile();
		if (!current.isEmpty()) {
			graphics.centeredText(this.font, Component.literal(current).withStyle(ChatFormatting.DARK_GRAY),
					centreX, barY + BAR_HEIGHT + 22, 0xFFFFFFFF);
		}

		// Byte counter.
		if (this.progress.bytesTotal() > 0) {
			graphics.centeredText(this.font,
					Component.literal(bytes(this.progress.bytesDone()) + " / " + bytes(this.progress.bytesTotal()))
							.withStyle(ChatFormatting.GRAY),
					centreX, barY + BAR_HEIGHT + 36, 0xFFFFFFFF);
		}
	}

	/** The stage label, translated via {@code worldferry.progress.<stage>} (underscores for spaces). */
	private MutableComponent stageLabel() {
		String stage = this.progress.stage();
		if (stage.isEmpty()) {
			return Component.translatable("worldferry.progress.comparing");
		}

		// Spaces become underscores, so a stage of "sending files" looks up
		// worldferry.progress.sending_files.
		return Component.translatable("worldferry.progress." + stage.replace(' ', '_'));
	}

	private static String bytes(long b) {
		// Sizes are in binary units: 1536 bytes gives 1536 / 1024 = "1.5 KB", and anything from
		// 1024³ bytes up is shown in GB with two decimals.
		if (b < 1024) {
			return b + " B";
		}

		if (b < 1024 * 1024) {
			// Locale.ROOT keeps the decimal separator a dot whatever the user's locale is.
			return String.format(Locale.ROOT, "%.1f KB", b / 1024.0);
		}

		if (b < 1024 * 1024 * 1024) {
			return String.format(Locale.ROOT, "%.1f MB", b / (1024.0 * 1024.0));
		}

		return String.format(Locale.ROOT, "%.2f GB", b / (1024.0 * 1024.0 * 1024.0));
	}
}
