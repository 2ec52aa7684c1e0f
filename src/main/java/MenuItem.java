/*
 * Builds a tree of pop-up menu levels over a TextCanvas, where each label may own a child level
 * linked by addChild. At most one child per level is open, held in openChild, so keys sent to the
 * root pass down that chain to the deepest open level. That level moves its selection, opens a
 * child, steps back, or on a leaf hides the tree from its root and reports the row and its level's
 * id to the midlet. paint follows the same chain, drawing each child beside its parent's selected
 * row.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Overlay menu list drawn by TextCanvas. Up/down move; fire or the left soft key opens the child
 * menu of an item or, for a leaf, closes the whole menu and passes the pick to
 * FtpMid.__commandActionMenu; the right soft key or '7' goes back one level.
 */
public final class MenuItem {
    /**
     * From canvas.nextId(); sent with the picked row so the midlet can tell which level the pick
     * came from.
     */
    public int id;
    private String[] items;
    private MenuItem[] children;
    private MenuItem parent;
    private MenuItem openChild;
    private TextCanvas canvas;
    private FtpMid midlet;
    private int selected;
    private boolean open;
    /**
     * Set whenever this level opens or closes; needsRepaint reads and clears it.
     */
    private boolean dirty;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public MenuItem(String[] items, TextCanvas canvas, FtpMid midlet) {
        this.items = items;
        this.canvas = canvas;
        this.midlet = midlet;
        // One slot per label; a null slot makes that label a leaf.
        children = new MenuItem[items.length];
        id = canvas.nextId();
    }

    public final void addChild(MenuItem child, int index) {
        children[index] = child;
        child.parent = this;
    }

    public final void show() {
        open = true;
        selected = 0;
        openChild = null;
        dirty = true;
        canvas.repaint();
    }

    public final void hide() {
        open = false;
        if (openChild != null) {
            openChild.hide();
            openChild = null;
        }
        dirty = true;
        canvas.repaint();
    }

    public final boolean isOpen() {
        return open;
    }

    /**
     * True once after the menu shrank, so the content under it must be painted again.
     */
    public final boolean needsRepaint() {
        boolean d = dirty;
        dirty = false;
        return d;
    }

    /**
     * Paints the list with its bottom-left corner at x, bottomY, and an open child beside it.
     */
    public final void paint(Graphics g, int x, int bottomY) {
        if (!open) {
            return;
        }
        int h = font.getHeight() + 2;
        int w = 0;
        for (int i = 0; i < items.length; i++) {
            w = Math.max(w, font.stringWidth(items[i]));
        }
        w += 8;
        // With a font 12 pixels high, h is 14, and three rows give top = bottomY - 43.
        int top = bottomY - h * items.length - 1;
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.fillRect(x, top, w, h * items.length);
        g.setColor(FtpMid.lColor);
        g.fillRect(x, top + selected * h, w, h);
        g.setColor(0);
        g.drawRect(x, top, w, h * items.length);
        for (int i = 0; i < items.length; i++) {
            String s = children[i] != null ? items[i] + " >" : items[i];
            g.drawString(s, x + 4, top + i * h + 1, Graphics.TOP | Graphics.LEFT);
        }
        if (openChild != null) {
            // The child's bottom edge lines up with the bottom of the selected row, and its left
            // edge sits at half this level's width.
            openChild.paint(g, x + w / 2, top + (selected + 1) * h);
        }
    }

    public final void keyPressed(int key) {
        if (openChild != null) {
            openChild.keyPressed(key);
            return;
        }
        if (key == Capabilities.cancelKey || key == Canvas.KEY_NUM7) {
            back();
            return;
        }
        int action = key == Capabilities.leftSoftKey ? Canvas.FIRE : canvas.getGameAction(key);
        if (action == Canvas.UP || key == Canvas.KEY_NUM2) {
            // Adding items.length - 1 instead of subtracting 1 keeps the value non-negative: with
            // 3 rows, 0 wraps to 2.
            selected = (selected + items.length - 1) % items.length;
        } else if (action == Canvas.DOWN || key == Canvas.KEY_NUM8) {
            selected = (selected + 1) % items.length;
        } else if (action == Canvas.FIRE || key == Canvas.KEY_NUM5) {
            if (children[selected] != null) {
                openChild = children[selected];
                openChild.show();
                return;
            }
            // Climbs to the root so its hide closes every level before the pick is reported.
            MenuItem root = this;
            while (root.parent != null) {
                root = root.parent;
            }
            root.hide();
            midlet.__commandActionMenu(selected, id);
            return;
        }
        canvas.repaint();
    }

    /**
     * Held cancel, 7, 5, fire or left soft keys are dropped so they never act twice; other held
     * keys repeat as presses.
     */
    public final void keyRepeated(int key) {
        if (key != Capabilities.cancelKey && key != Capabilities.leftSoftKey && key != Canvas.KEY_NUM7
            && key != Canvas.KEY_NUM5 && canvas.getGameAction(key) != Canvas.FIRE) {
            keyPressed(key);
        }
    }

    /**
     * Closes only this level and clears the parent's openChild, so keys go to the parent again; on
     * the root this closes the menu.
     */
    private void back() {
        open = false;
        dirty = true;
        if (parent != null) {
            parent.openChild = null;
            parent.dirty = true;
        }
        canvas.repaint();
    }
}
