/*
 * Base for screens drawn on a shared canvas. Subclasses must paint and may override the key
 * handlers, which ignore keys by default, while repaint forwards to the holder.
 */
import javax.microedition.lcdui.Graphics;

public abstract class CanvasScreen
{
    public CanvasHolder canvas;
    public String title = null;

    public CanvasScreen(CanvasHolder ch, String title)
    {
	super();
	canvas = ch;
	this.title = title;
    }

    public final void repaint()
    {
	canvas.repaint();
    }

    public void keyPressed(int key)
    {
    }

    public void keyRepeated(int key)
    {
    }

    public abstract void paint(Graphics g);
}
