/*
 * Lays out and draws a progress box, either as a titled bar with a filled fraction and a message
 * or as the hourglass image alone. total and setCurrent decide the filled width. show and hide
 * switch visibility, and both reset the first-frame flag that consumeFirstUpdate reports once. The
 * cancel key or '7' hides the box and notifies the midlet, but only in bar mode.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Progress box drawn on the shared canvas. fullBar selects the full bar over the hourglass image;
 * visible only decides whether setCurrent repaints.
 */
public final class ProgressBar {
    private Font font;
    private int fontHeight;
    private int barWidth;
    private int height;
    private int barHeight;
    private int barInnerWidth;
    private int filled;
    private int padding;
    public String title;
    public String message;
    public long total;
    private long current;

    private FtpMid midlet;
    private Canvas canvas;

    /**
     * Static, so the most recently constructed bar sets the cancel key for every instance.
     */
    private static int cancelKeyCode;

    public boolean visible;
    public boolean fullBar;
    private boolean firstFrame;
    public static Image hourglassImage;

    public ProgressBar(Canvas canvas, FtpMid ftpMid) {
        this.title = "";
        this.message = "";
        this.total = 0L;
        this.current = 0L;
        this.visible = false;
        this.fullBar = false;
        this.firstFrame = true;
        this.barWidth = 0;
        this.height = 0;
        this.barHeight = 0;
        this.barInnerWidth = 0;
        this.filled = 0;
        this.padding = 0;

        this.canvas = canvas;
        this.midlet = ftpMid;

        cancelKeyCode = Capabilities.cancelKey;

        initLayout();
    }

    private void initLayout() {
        try {
            // If the image fails to load, the exception is dropped and hourglassImage keeps its
            // previous value, which the size queries and paint then use.
            hourglassImage = Image.createImage("/hourglass.png");
        } catch (IOException ex) {
        }

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();

        // The box is 12 pixels narrower than the canvas and the inner bar is 6 pixels narrower
        // again; on a 240-pixel canvas that gives barWidth 228 and barInnerWidth 222.
        barWidth = canvas.getWidth() - 12;

        barHeight = font.getHeight() + 2;
        barInnerWidth = barWidth - 6;

        // Title line, bar and message line, with a one-pixel gap before each and after the last; a
        // 14-pixel font gives 1+14+1+16+1+14+1 = 48.
        height = 0 +
                 1 +
                 fontHeight +
                 1 +
                 barHeight +
                 1 +
                 fontHeight +
                 1;

        padding = 3;
    }

    /**
     * true gives the size of the bar box, false the size of the hourglass image. height follows
     * the same rule.
     */
    public final int width(boolean mode) {
        if (mode == true) {
            return barWidth;
        }
        return hourglassImage.getWidth();
    }

    public final int height(boolean mode) {
        if (mode == true) {
            return height;
        }
        return hourglassImage.getHeight();
    }

    /**
     * Returns true only on the first call after construction, show or hide, and false on later
     * calls until one of those resets the flag.
     */
    public final boolean consumeFirstUpdate() {
        boolean wasFirst = firstFrame;
        firstFrame = false;
        return wasFirst;
    }

    public final void paint(Graphics g) {
        // The box is drawn at the clip origin, so the caller places it by setting the clip.
        int xOff = g.getClipX();
        int yOff = g.getClipY();

        if (fullBar == false) {
            g.drawImage(hourglassImage, xOff, yOff, Graphics.TOP | Graphics.LEFT);
            return;
        }

        g.setFont(font);

        g.setColor(14803425);
        g.fillRect(xOff, yOff, barWidth, height);

        g.setColor(0);
        g.drawRect(xOff, yOff, barWidth - 1, height - 1);

        int currentY = yOff + 1;

        g.drawString(title, xOff + 3, currentY, Graphics.TOP | Graphics.LEFT);

        currentY += fontHeight + 1;

        g.setColor(0xffffff);
        g.fillRect(xOff + padding, currentY, barInnerWidth, barHeight);

        g.setColor(FtpMid.lColor + 0x1010);
        g.fillRect(xOff + padding, currentY, filled, barHeight);

        g.setColor(0);
        g.drawRect(xOff + padding, currentY, barInnerWidth - 1, barHeight - 1);

        currentY += barHeight + 1;

        g.drawString(message, xOff + (barWidth / 2), currentY,
                     Graphics.TOP | Graphics.HCENTER);
    }

    public final void setCurrent(long value) {
        current = value;

        if (total != 0L) {
            if (current <= total) {
                // The product is formed in long before dividing: 30 of 120 on a 222-pixel bar
                // gives 30*222/120 = 55. A zero total, or a value past total, fills the whole bar.
                filled = (int) ( (current * barInnerWidth) / total);
            } else {
                filled = barInnerWidth;
            }
        } else {
            filled = barInnerWidth;
        }

        // A hidden bar still tracks progress but is not redrawn.
        if (visible == true) {
            canvas.repaint();
        }
    }

    public final void show() {
        visible = true;
        firstFrame = true;
        canvas.repaint();
    }

    public final void hide() {
        visible = false;
        firstFrame = true;
        canvas.repaint();
    }

    public final void handleKey(int key) {
        // Keys are ignored in hourglass mode.
        if ( (key == cancelKeyCode || key == '7') && fullBar == true) {
            hide();
            midlet.progressBarCancel();
        }
    }
}
