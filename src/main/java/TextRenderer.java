/*
 * Draws one-line texts in small system fonts; drawText is the white shortcut for drawColoredText.
 * The list fonts are the same Font objects as the normal and selected ones.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

	static Font normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static Font selectedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	static Font listFont = normalFont;
	static Font listSelectedFont = selectedFont;

	// White text for the menu art.
	static void drawText(final Graphics graphics, final String text, final int x, final int y,
			final int anchor, final Font font) {
		drawColoredText(graphics, text, x, y, anchor, 0xFFFFFF, font);
	}

	// Callers pass anchor 20 with x at the middle of the line, and anchor 0 with x at its left edge.
	static void drawColoredText(final Graphics graphics, final String text, final int x,
			final int y, final int anchor, final int color, final Font font) {
		graphics.setFont(font);
		graphics.setColor(color);
		// Any anchor value other than 20 is drawn top left.
		graphics.drawString(text, x, y, anchor == 20 ? Graphics.TOP | Graphics.HCENTER
				: Graphics.TOP | Graphics.LEFT);
	}
}
