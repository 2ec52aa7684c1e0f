/*
 * Fills the whole canvas with the colour in FtpMid.lColor, then draws the given text in black,
 * centred horizontally with its baseline at half the canvas height.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Start screen with one line of text.
 */
public final class SplashCanvas extends Canvas {
    private final String text;

    public SplashCanvas(String text) {
        this.text = text;
    }

    protected final void paint(Graphics g) {
        g.setColor(FtpMid.lColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawString(text, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
    }
}
