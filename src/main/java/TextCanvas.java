import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * This full-screen canvas draws a title bar, the current panel, an overlay list and a progress bar.
 * Menu-bar visibility is shared through AppSettings.menuBarShown.
 */
public final class TextCanvas extends Canvas implements CanvasHolder {
	private int softKeyLeft; // Left soft key

	private int menuKey; // '7', a second key for the list

	// title (static font, information area)
	private Font font = null;

	private int topBarHeight;

	private int bottomBarHeight;

	private boolean showTitle = true;

	/**
	 * This starts from the static AppSettings.menuBarShown, and toggleMenu writes it back, so every
	 * canvas shares the last choice.
	 */
	private boolean showMenu = AppSettings.menuBarShown;

	private String title = null;

	// overlay list
	public MenuItem list = null;

	private int listX;

	private int listY;

	// overlay progress bar or hourglass
	public ProgressBar progressBar = null;

	private int barX;

	private int barY;

	private int hourglassX;

	private int hourglassY;

	// Screen content
	private CanvasScreen currentPanel = null;

	private int contentHeight;

	private int contentWidth;

	// Invalidate content area
	private boolean repaintNeeded = true;

	// id-related
	private int idCounter = 0;

	private boolean layoutDirty = true;

	public TextCanvas(FtpMid midletRef) {
		this(null, midletRef);
	}

	public TextCanvas(String title, FtpMid midletRef) {
		// detect device capabilities
		Capabilities.detect();
		// progressBar must exist before applyTitle, which reads its sizes. Capabilities.detect must also
		// run first, since applyTitle reads leftSoftKey.
		progressBar = new ProgressBar(this, midletRef);
		setFullScreenMode(true);
		applyTitle(title);
	}

	public final void applyTitle(String setTitle) {
		font = Font.getFont(
				Font.FACE_SYSTEM,
				Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		title = setTitle;
		softKeyLeft = Capabilities.leftSoftKey;
		menuKey = KEY_NUM7;
		if (setTitle == null) { // no title bar
			showTitle = false;
		}
		// setup menubar regions
		topBarHeight = (font.getHeight()) + 2;
		bottomBarHeight = (font.getHeight()) + 2;
		// setup list position
		listX = 1;
		// paint recomputes these positions once, because the height can change after full-screen
		// mode takes effect.
		listY = getHeight() - bottomBarHeight;
		// setup progress bar and hourglass positions
		barX = (getWidth() - progressBar.width(true)) / 2;
		barY = getHeight() - bottomBarHeight - progressBar.height(true) - 8;
		hourglassX = getWidth() - progressBar.width(false) - 10;
		hourglassY = 10 + topBarHeight;
		updateContentHeight();
		contentWidth = getWidth();
	}

	private void paintTitleBar(Graphics g) {
		if (showTitle) {
			g.setColor(FtpMid.lColor);
			g.fillRect(0, 0, getWidth(), topBarHeight);
			g.setColor(0);
			if (currentPanel != null) {
				if (currentPanel.title != null) {
					g.drawString(currentPanel.title, 5, 1, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
	}

	// draw menu bar and подписи
	private void paintMenuBar(Graphics g) {
		// list must be assigned before the first paint or key event. The bottom bar reuses
		// topBarHeight, which equals bottomBarHeight.
		if (showMenu || list.isOpen()) {
			g.setColor(FtpMid.lColor);
			g.fillRect(0, getHeight() - topBarHeight, getWidth(), topBarHeight);
			g.setColor(0);
			if (progressBar.visible) {
				if (progressBar.fullBar) {
					g.drawString("Отмена", getWidth() - 5, getHeight() - 1, Graphics.RIGHT | Graphics.BOTTOM);
				}
			} else if (list.isOpen()) {
				g.drawString("Выбрать", 5, getHeight() - 1, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString("Отмена", getWidth() - 5, getHeight() - 1, Graphics.RIGHT | Graphics.BOTTOM);
			} else {
				g.drawString("Меню", 5, getHeight() - 1, Graphics.LEFT | Graphics.BOTTOM);
			}
		}
	}

	private void paintContent(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		// paint the current panel
		if (currentPanel != null) {
			if (!showTitle) {
				g.setClip(0, 0, contentWidth, contentHeight);
			} else {
				// With a title, the clip starts below the title bar.
				g.setClip(0, topBarHeight, contentWidth, contentHeight);
			}
			currentPanel.paint(g);
			g.setClip(0, 0, getWidth(), getHeight());
		}
	}

	public final void paint(Graphics g) {
		// recompute positions on the first paint
		if (layoutDirty) {
			listY = getHeight() - bottomBarHeight;
			barY = getHeight() - bottomBarHeight - progressBar.height(true) - 8;
			updateContentHeight();
			layoutDirty = false;
		}
		if (progressBar.visible) { // progress is shown
			// The background is redrawn only when the bar asks or the canvas was reshown.
			// Otherwise the bar is painted over the last frame.
			if (progressBar.consumeFirstUpdate() || repaintNeeded) {
				// refresh or replace the background
				paintContent(g);
				repaintNeeded = false;
			}
			// draw the bar or the hourglass
			if (progressBar.fullBar) {
				g.setClip(barX, barY, progressBar.width(true), progressBar.height(true));
			} else { // hourglass
				g.setClip(hourglassX, hourglassY, progressBar.width(false), progressBar.height(false));
			}
			progressBar.paint(g);
			g.setClip(0, 0, getWidth(), getHeight());
		} else if (list.isOpen()) {
			if (list.needsRepaint() || repaintNeeded) {
				paintContent(g);
				repaintNeeded = false;
			}
			list.paint(g, listX, listY);
		} else {
			paintContent(g);
		}
		g.setFont(font);
		// soft key labels and title bar
		paintMenuBar(g);
		paintTitleBar(g);
	}

	// Called whenever the canvas is shown
	public final void showNotify() {
		// whenever model is invalidated we need to repaint
		repaintNeeded = true;
	}

	// called when a key is pressed
	public final void keyPressed(int keyCode) {
		// Keys are routed in order: the progress bar, then an open list, then '*' and the soft keys,
		// then the panel.
		if (progressBar.visible) {
			// delegate the bar's cancel keys
			progressBar.handleKey(keyCode);
			return;
		} else if (list.isOpen()) {
			list.keyPressed(keyCode);
			return;
		}

		if (keyCode == KEY_STAR) {
			this.toggleMenu();
			return;
		} // soft keys open or close the list
		else if (keyCode == softKeyLeft || keyCode == menuKey) {
			if (list.isOpen()) {
				list.hide();
			} else {
				list.show();
			}
			return;
		}
		if (currentPanel != null) {
			// notify the current panel
			currentPanel.keyPressed(keyCode);
		}
	}

	// called by midp UI thread
	public final void keyRepeated(int keyCode) {
		if (progressBar.visible) {
			return;
		} else if (list.isOpen()) {
			list.keyRepeated(keyCode);
			return;
		}
		if (keyCode == KEY_STAR || keyCode == softKeyLeft || keyCode == menuKey) {
			return;
		} else if (currentPanel != null) { // notify the current panel
			currentPanel.keyRepeated(keyCode);
		}
	}

	/**
	 * For example, a 320-pixel screen with both 16-pixel bars visible leaves 288.
	 */
	private void updateContentHeight() {
		// Update the height that is used by content
		if (showMenu) {
			if (showTitle) {
				contentHeight = getHeight() - bottomBarHeight - topBarHeight;
			} else {
				contentHeight = getHeight() - bottomBarHeight;
			}
		} else {
			if (showTitle) {
				contentHeight = getHeight() - topBarHeight;
			} else {
				contentHeight = getHeight();
			}
		}
	}

	// setup user interface after change
	public final boolean toggleMenu() {
		// toggle visibility
		if (showMenu) {
			// Hiding the menu also hides the title. Showing it restores the title only when there
			// is one. Returns true when the menu is now hidden.
			showMenu = false;
			showTitle = false;
		} else {
			showMenu = true;
			if (title != null) {
				showTitle = true;
			}
		}
		updateContentHeight();
		repaint();
		AppSettings.menuBarShown = showMenu;
		if (!showMenu) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isMenuHidden() {
		return !showMenu;
	}

	// current screen
	public final void setCurrentPanel(CanvasScreen panel) {
		// panel must not be null. Its title decides whether the title bar is shown.
		currentPanel = panel;
		title = panel.title;
		showTitle = (title != null);
		updateContentHeight();
	}

	public final Canvas getCanvas() {
		return this;
	}

	// returns the next id
	public final int nextId() {
		// The first id returned is 0.
		return idCounter++;
	}
}
