package net.welvazo.worldferry.ui;

import net.welvazo.worldferry.WorldFerry;
import net.welvazo.worldferry.world.SyncState;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A square icon button showing a sprite for the current sync state, faded when the
 * state offers no action.
 */
public class SyncButton extends Button {
	/** Width and height of the button. */
	public static final int SIZE = 20;

	/** The icon size, in pixels. */
	private static final int ICON_SIZE = 16;

	/**
	 * 16x16 icons, drawn on the plain vanilla button frame via {@link #extractDefaultSprite}.
	 */
	private static final Identifier PULL = WorldFerry.id("sync_pull");
	private static final Identifier PUSH = WorldFerry.id("sync_push");
	private static final Identifier CONFLICT = WorldFerry.id("sync_conflict");
	/**
	 * Alpha 0x60 is 96 of 255, about 38% opacity. The RGB stays white, so the icon's own colours
	 * are kept.
	 */
	private static final int DISABLED_TINT = 0x60FFFFFF;

	private SyncState state = SyncState.UNKNOWN;

	public SyncButton(OnPress onPress) {
		// Created at 0,0; the owning screen positions it.
		super(0, 0, SIZE, SIZE, Component.translatable("worldferry.button.sync"), onPress, DEFAULT_NARRATION);
	}

	public void setState(SyncState state) {
		this.state = state;
		// Whether the button can be pressed follows the state. A non-actionable state disables it
		// as well as fading the icon.
		this.active = state.isActionable();
	}

	public SyncState state() {
		return this.state;
	}

	@Override
	protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
		// The plain vanilla button frame.
		this.extractDefaultSprite(graphics);

		// A centred 16x16 icon; all icons carry their own colour, so vary by transparency
		// only — full opacity active, faded when disabled.
		int x = this.getX() + (this.width - ICON_SIZE) / 2;
		// (20 - 16) / 2 leaves a 2 px inset on each side.
		int y = this.getY() + (this.height - ICON_SIZE) / 2;

		int tint = this.active ? 0xFFFFFFFF : DISABLED_TINT;
		graphics.blitSprite(RenderPipelines.GUI_TEXTURED, iconFor(this.state), x, y, ICON_SIZE, ICON_SIZE, tint);
	}

	private static Identifier iconFor(SyncState state) {
		return switch (state) {
			case REMOTE_ONLY, REMOTE_NEWER -> PULL;
			case CONFLICT -> CONFLICT;
			// Every other state, UNKNOWN included, shows the push icon.
			default -> PUSH;
		};
	}
}
