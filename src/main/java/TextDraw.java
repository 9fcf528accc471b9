import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in the phone's default font with a one-pixel outline.
 */
public final class TextDraw {
    private static final Font FONT = Font.getDefaultFont();

    public static int lineHeight = TextDraw.FONT.getHeight();

    public static int textWidth(String text) {
        return TextDraw.FONT.stringWidth(text);
    }

    /**
     * Draws the text with its top-left at x, y: in the outline colour one pixel around, then in the
     * text colour. Of an ARGB colour only the low 24 bits, its RGB, are used. The last argument is
     * not read.
     */
    public static void drawText(Graphics g, String text, int x, int y, int textARGB, int outlineARGB, int flags) {
        g.setFont(TextDraw.FONT);
        g.setColor(outlineARGB & 0xFFFFFF);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                g.drawString(text, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(textARGB & 0xFFFFFF);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Clears the 176 x 208 view to black and draws a title in its middle and labels at its bottom
     * corners for the soft keys, white on black like GameScreen's overlays; a null text is left
     * out.
     */
    public static void drawScreen(Graphics g, String title, String left, String right) {
        int x = GameCore.offsetX;
        int y = GameCore.offsetY;
        g.setClip(x, y, 176, 208);
        g.setColor(0);
        g.fillRect(x, y, 176, 208);
        if (title != null) {
            TextDraw.drawText(g, title, x + (176 - TextDraw.textWidth(title)) / 2, y + (208 - TextDraw.lineHeight) / 2, 0xFFFFFFFF, 0xFF000000, 0);
        }
        if (left != null) {
            TextDraw.drawText(g, left, x, y + 208 - TextDraw.lineHeight, 0xFFFFFFFF, 0xFF000000, 0);
        }
        if (right != null) {
            TextDraw.drawText(g, right, x + 176 - TextDraw.textWidth(right), y + 208 - TextDraw.lineHeight, 0xFFFFFFFF, 0xFF000000, 0);
        }
    }
}
