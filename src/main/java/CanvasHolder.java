/*
 * Gives screens the canvas they draw on and a way to request redraws.
 */
import javax.microedition.lcdui.Canvas;

public interface CanvasHolder
{
    Canvas getCanvas();

    void repaint();
}
