/*
 * Draws and drives one scrollable file list on a shared canvas. refresh takes a new listing with a
 * fresh mark flag per entry and a clamped focus, and paint moves the visible window so that the
 * focused line stays in view. Key presses move the focus or toggle marks, and the fire key hands
 * the focused entry to the MIDlet, which enters the folder, goes up or opens the file.
 * getSelectedEntries gives the controller either the marked entries or the focused one.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One file list. Entry 0 is the current folder, drawn as "..". Up/down move the focus, fire opens
 * the focused entry, '0' marks or unmarks it.
 */
public final class FilePanel extends CanvasScreen {
    private PanelModel model;
    private FtpMid midlet;
    public String path = "";
    private FileEntry[] entries = new FileEntry[0];
    /**
     * Parallel to entries by index, so it is replaced together with every new listing.
     */
    private boolean[] marked = new boolean[0];
    /**
     * Index into entries of the highlighted line; 0 is the ".." line.
     */
    private int focus;
    /**
     * Index of the first entry drawn; paint adjusts it to the focus and the clip height.
     */
    private int top;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public FilePanel(PanelModel model, FtpMid midlet) {
        super(model.canvas, null);
        this.model = model;
        this.midlet = midlet;
    }

    /**
     * Shows a new listing; the focus stays where it was within the same folder.
     */
    public final synchronized void refresh(FileEntry[] entries, String path) {
        // A new folder starts at the top; within the same folder the old index is kept and only
        // clamped below.
        if (!path.equals(this.path)) {
            focus = 0;
            top = 0;
        }
        this.entries = entries;
        this.path = path;
        // Every refresh drops all marks, since indexes may now point at other entries.
        marked = new boolean[entries.length];
        // Clamps to the new list: focus 9 with 5 entries becomes 4, and an empty list gives
        // min(focus, -1) and then max 0, so focus is 0.
        focus = Math.max(0, Math.min(focus, entries.length - 1));
        model.updateTitle();
    }

    /**
     * The focused entry, or null on "..".
     */
    public final FileEntry getFocusedEntry() {
        // Also null when the list is empty and focus 0 is out of range.
        return focus > 0 && focus < entries.length ? entries[focus] : null;
    }

    /**
     * The marked entries, else the focused one; entry 0 never counts.
     */
    public final FileEntry[] getSelectedEntries() {
        // First pass counts the marks so that the result array has the exact size; index 0 is
        // skipped because ".." cannot be marked.
        int n = 0;
        for (int i = 1; i < entries.length; i++) {
            if (marked[i]) {
                n++;
            }
        }
        if (n == 0) {
            FileEntry f = getFocusedEntry();
            return f == null ? new FileEntry[0] : new FileEntry[] { f };
        }
        FileEntry[] result = new FileEntry[n];
        n = 0;
        for (int i = 1; i < entries.length; i++) {
            if (marked[i]) {
                result[n++] = entries[i];
            }
        }
        return result;
    }

    public final void setAllSelected(boolean selected) {
        // Starts at 1 so that the ".." line is never marked.
        for (int i = 1; i < marked.length; i++) {
            marked[i] = selected;
        }
        repaint();
    }

    public final void keyPressed(int key) {
        // Both game actions and the digit keys 2, 8, 5 are accepted, so phones whose keypad has no
        // such action mapping still work.
        int action = canvas.getCanvas().getGameAction(key);
        if (action == Canvas.UP || key == Canvas.KEY_NUM2) {
            if (focus > 0) {
                focus--;
            }
        } else if (action == Canvas.DOWN || key == Canvas.KEY_NUM8) {
            if (focus < entries.length - 1) {
                focus++;
            }
        } else if (key == Canvas.KEY_NUM0) {
            // The ".." line cannot be marked, which keeps marked[0] false.
            if (focus > 0) {
                marked[focus] = !marked[focus];
            }
        } else if (action == Canvas.FIRE || key == Canvas.KEY_NUM5) {
            // The MIDlet is handed the work and the method returns without repainting, since the
            // panel gets a new listing or the screen changes.
            if (focus == 0) {
                midlet.ParentDir(this);
            } else if (entries[focus].isDirectory()) {
                midlet.changeDir(entries[focus].path, this);
            } else {
                FtpMid.blDubleClick = true;
                midlet.Menu_OpenFile();
            }
            return;
        }
        repaint();
    }

    public final synchronized void paint(Graphics g) {
        int x = g.getClipX();
        int y = g.getClipY();
        int h = font.getHeight();
        // At least one line, even when the clip is lower than a font line.
        int lines = Math.max(1, g.getClipHeight() / h);
        // Scrolls only as far as needed: with a 100 pixel clip and 20 pixel lines, 5 lines fit;
        // focus 7 with top 0 makes top 3, showing entries 3 to 7.
        if (focus < top) {
            top = focus;
        } else if (focus >= top + lines) {
            top = focus - lines + 1;
        }
        g.setFont(font);
        for (int i = top; i < entries.length && i < top + lines; i++) {
            int ly = y + (i - top) * h;
            if (i == focus) {
                g.setColor(FtpMid.lColor);
                g.fillRect(x, ly, g.getClipWidth(), h);
            }
            // Marked entries are drawn in dark red, all others in black.
            g.setColor(marked[i] ? 0xC00000 : 0);
            g.drawString(i == 0 ? ".." : entries[i].path, x + 2, ly, Graphics.TOP | Graphics.LEFT);
        }
    }
}
