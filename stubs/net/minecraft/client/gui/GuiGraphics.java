// Stand-in of Minecraft 1.21.1 (host): plain, written from the mod's callers.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Draws the GUI into a BufferedImage (one GUI pixel per image pixel): rectangles blended by their
 * alpha, text in the Font's AWT face, all through the pose's 2D translate and scale and clipped
 * to the scissor rectangle.
 */
public class GuiGraphics {
    static {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    /** Where the text baseline sits below a line's top. */
    private static final int BASELINE = 8;
    /** Set once AWT cannot draw text (no fonts installed): characters are drawn as blocks then. */
    private static boolean noGlyphs;

    /** The 2D transform stack; z is ignored. */
    public static final class PoseStack {
        private final Deque<AffineTransform> stack = new ArrayDeque<>();

        PoseStack() {
            stack.push(new AffineTransform());
        }

        public void pushPose() {
            stack.push(new AffineTransform(stack.peek()));
        }

        public void popPose() {
            if (stack.size() > 1) stack.pop();
        }

        public void translate(double x, double y, double z) {
            stack.peek().translate(x, y);
        }

        public void scale(float x, float y, float z) {
            stack.peek().scale(x, y);
        }

        AffineTransform last() {
            return stack.peek();
        }
    }

    private final BufferedImage image;
    private final Graphics2D g2;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private Font tooltipFont;
    private List<FormattedCharSequence> tooltip;
    private int tooltipX;
    private int tooltipY;

    /** Draws into the image, which the host can save as a PNG afterwards. */
    public GuiGraphics(BufferedImage image) {
        this.image = image;
        this.g2 = image.createGraphics();
        g2.setComposite(AlphaComposite.SrcOver);
    }

    /** A TYPE_INT_ARGB image of the given GUI size to draw into. */
    public GuiGraphics(int width, int height) {
        this(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
    }

    public BufferedImage getImage() {
        return image;
    }

    public int guiWidth() {
        return image.getWidth();
    }

    public int guiHeight() {
        return image.getHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    /** Fills the rectangle between the two corners (in either order) with an ARGB colour. */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        prepare();
        g2.setColor(new Color(color, true));
        g2.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** Clips everything drawn until disableScissor to the rectangle (inside any clip already on). */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle r = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        Rectangle outer = scissors.peek();
        if (outer != null) r = r.intersection(outer);
        if (r.width < 0 || r.height < 0) r = new Rectangle(x1, y1, 0, 0);
        scissors.push(r);
    }

    public void disableScissor() {
        scissors.poll();
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return x;
        return drawString(font, FormattedCharSequence.forward(text, Style.EMPTY), x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getVisualOrderText(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    /**
     * Draws the text with its top-left at (x, y), each piece in its style's colour or else the
     * given one (an alpha of 0 counts as opaque), the shadow one pixel down-right at a quarter
     * brightness. Returns the x after the text.
     */
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        if (shadow) {
            int dark = (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2);
            drawText(font, text, x + 1, y + 1, color, dark);
        }
        return drawText(font, text, x, y, color, 0) + (shadow ? 1 : 0);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        FormattedCharSequence seq = text.getVisualOrderText();
        drawString(font, seq, centerX - font.width(seq) / 2, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color);
    }

    /** Draws the pieces; shadowColor 0 means draw the real text, else every piece in that colour. */
    private int drawText(Font font, FormattedCharSequence text, int x, int y, int color, int shadowColor) {
        prepare();
        int cx = x;
        for (FormattedCharSequence.Part part : text.parts()) {
            Style style = part.style();
            int argb = color;
            if (style.getColor() != null) argb = (color & 0xFF000000) | style.getColor().getValue();
            if (shadowColor != 0) argb = style.getColor() == null ? shadowColor
                    : (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2);
            g2.setColor(new Color(argb, true));
            g2.setFont(font.face(style));
            String s = part.text();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c != ' ') glyph(c, cx, y);
                cx += Font.CHAR_WIDTH;
            }
            int w = s.length() * Font.CHAR_WIDTH;
            if (style.isUnderlined()) g2.fillRect(cx - w, y + 9, w, 1);
            if (style.isStrikethrough()) g2.fillRect(cx - w, y + 4, w, 1);
        }
        return cx;
    }

    private void glyph(char c, int x, int y) {
        if (!noGlyphs) {
            try {
                g2.drawString(String.valueOf(c), x, y + BASELINE);
                return;
            } catch (RuntimeException | InternalError | LinkageError noFonts) {
                noGlyphs = true;
            }
        }
        g2.fillRect(x, y + 1, Font.CHAR_WIDTH - 1, 7);
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        renderTooltip(font, font.split(text, 170), mouseX, mouseY);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        List<FormattedCharSequence> seqs = new ArrayList<>();
        for (Component line : lines) seqs.add(line.getVisualOrderText());
        renderTooltip(font, seqs, mouseX, mouseY);
    }

    /** A dark box beside the mouse (kept on screen) with the lines in white unless styled. */
    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) return;
        int w = 0;
        for (FormattedCharSequence line : lines) w = Math.max(w, font.width(line));
        int h = lines.size() * 10 - 2;
        int x = mouseX + 12;
        int y = mouseY - 12;
        if (x + w + 4 > guiWidth()) x = Math.max(4, mouseX - 16 - w);
        y = Math.max(4, Math.min(y, guiHeight() - h - 4));
        fill(x - 4, y - 4, x + w + 4, y + h + 4, 0xF0100010);
        fill(x - 3, y - 3, x + w + 3, y - 2, 0xFF5000FF);
        fill(x - 3, y + h + 2, x + w + 3, y + h + 3, 0xFF28007F);
        fill(x - 3, y - 2, x - 2, y + h + 2, 0xFF400090);
        fill(x + w + 2, y - 2, x + w + 3, y + h + 2, 0xFF400090);
        for (FormattedCharSequence line : lines) {
            drawString(font, line, x, y, 0xFFFFFFFF);
            y += 10;
        }
    }

    /** Keeps a tooltip (a hovered widget's) to draw after the screen, over everything else. */
    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        tooltipFont = font;
        tooltip = lines;
        tooltipX = mouseX;
        tooltipY = mouseY;
    }

    /** Draws and forgets the kept tooltip, if any. */
    public void renderDeferredTooltip() {
        if (tooltip != null) {
            List<FormattedCharSequence> lines = tooltip;
            tooltip = null;
            renderTooltip(tooltipFont, lines, tooltipX, tooltipY);
        }
    }

    /** Puts the current scissor (in GUI pixels) and pose into the AWT graphics. */
    private void prepare() {
        g2.setTransform(new AffineTransform());
        g2.setClip(scissors.peek());
        g2.setTransform(pose.last());
    }
}
