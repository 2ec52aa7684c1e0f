import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds the file panels and shows the active one; left/right switch panels, other keys go to the
 * active panel. The title is the active panel's folder.
 */
public final class PanelModel extends CanvasScreen {
    public int activePanel;
    private FilePanel[] panels = new FilePanel[0];

    public PanelModel(TextCanvas canvas) {
        super(canvas, "");
    }

    public final void addPanel(FilePanel panel) {
        FilePanel[] p = new FilePanel[panels.length + 1];
        System.arraycopy(panels, 0, p, 0, panels.length);
        p[panels.length] = panel;
        panels = p;
        updateTitle();
    }

    /**
     * Called by a panel after its listing changed.
     */
    public final void updateTitle() {
        title = panels[activePanel].path;
        repaint();
    }

    public final void keyPressed(int key) {
        int action = canvas.getCanvas().getGameAction(key);
        if (action == Canvas.LEFT || key == Canvas.KEY_NUM4 || action == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
            activePanel = (activePanel + 1) % panels.length;
            updateTitle();
        } else {
            panels[activePanel].keyPressed(key);
        }
    }

    public final void paint(Graphics g) {
        panels[activePanel].paint(g);
    }
}
