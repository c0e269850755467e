/*
 * Paints either the panel manager or the text editor on one canvas, with a progress line at the
 * bottom while a job runs and the deepest open menu drawn over both. Keys go first to the open
 * menus, then to the progress line's star-key cancel, then to the content. A chosen menu leaf is
 * passed to the midlet as the item index and the menu id. In landscape each frame is drawn into an
 * offscreen image, blitted a quarter turn, and the arrow keys are remapped to match.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import elnenor.ElneNor;

/**
 * One screen (main or editor): its content, the open menu over it and the progress line.
 */
public class Screen extends Canvas implements CommandListener {

	// root menu
	public Menu rootMenu;

	// progress line
	public ProgressBar progressBar;

	// menus made for this screen, the next menu id
	int menus;

	private ElneNor midlet;
	Object content;
	/**
	 * Stack of open menus; only the last one is painted and gets keys, and LEFT pops it back to
	 * its parent.
	 */
	Vector open = new Vector();
	private boolean landscape;
	private boolean fullScreen;
	/**
	 * Offscreen image for landscape, sized height by width and reused until the canvas size
	 * changes.
	 */
	private Image turned;
	private Command menuCommand = new Command("Menu", Command.SCREEN, 1);

	public Screen(ElneNor midlet, boolean landscape) {
		this.midlet = midlet;
		this.landscape = landscape;
		progressBar = new ProgressBar(this);
		addCommand(menuCommand);
		setCommandListener(this);
	}

	// shows the panels
	public void show(PanelManager panels) {
		content = panels;
		repaint();
	}

	// shows the editor
	public void show(TextEditor editor) {
		content = editor;
		repaint();
	}

	// paints the screen turned 90 degrees
	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
		repaint();
	}

	// toggles full screen
	public void toggleFullScreen() {
		fullScreen = !fullScreen;
		setFullScreenMode(fullScreen);
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public void showTitle(String title) {
		setTitle(title);
	}

	public void commandAction(Command c, Displayable d) {
		// The Menu command sends the same code as the first menu key, so either one opens or
		// closes the menu stack.
		keyPressed(-6);
	}

	protected void paint(Graphics screen) {
		int width = getWidth();
		int height = getHeight();
		Graphics g = screen;

		if (landscape) {
			if (turned == null || turned.getWidth() != height || turned.getHeight() != width) {
				turned = Image.createImage(height, width);
			}
			g = turned.getGraphics();
			// From here on width and height are those of the turned image, so the content lays out
			// as if the screen were rotated.
			width = height;
			height = turned.getHeight();
		}
		g.setFont(Font.getDefaultFont());
		int line = g.getFont().getHeight();
		int body = progressBar.running ? height - line : height;
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		// The clip keeps the content from painting over the progress line; it is reset afterwards
		// so the progress line and the menu can use the full height.
		g.setClip(0, 0, width, body);
		if (content instanceof PanelManager) {
			((PanelManager) content).paint(g, width, body);
		} else if (content instanceof TextEditor) {
			((TextEditor) content).paint(g, width, body);
		}
		g.setClip(0, 0, width, height);
		g.setFont(Font.getDefaultFont());
		if (progressBar.running) {
			progressBar.paint(g, body, width, line);
		}
		// Each nested level is shifted 8 pixels right and stands on the top edge of the progress
		// line.
		if (!open.isEmpty()) {
			((Menu) open.lastElement()).paint(g, (open.size() - 1) * 8, body, body);
		}
		if (landscape) {
			screen.drawRegion(turned, 0, 0, width, height, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected void keyPressed(int key) {
		int action = 0;

		// getGameAction throws IllegalArgumentException for an invalid key code; action then stays
		// 0 and matches no arrow or FIRE.
		try {
			action = getGameAction(key);
		} catch (IllegalArgumentException e) {
		}
		// The turned image shows its top at the right edge, so RIGHT becomes UP, LEFT becomes
		// DOWN, UP becomes LEFT and DOWN becomes RIGHT.
		if (landscape) {
			// the top of the content is at the right of the screen
			action = action == RIGHT ? UP : action == LEFT ? DOWN : action == UP ? LEFT : action == DOWN ? RIGHT : action;
		}
		// These two codes toggle the whole stack: they push the root menu when none is open,
		// otherwise they close every level.
		if (key == -6 || key == -7) {
			if (open.isEmpty()) {
				open.addElement(rootMenu);
			} else {
				open.removeAllElements();
			}
		} else if (!open.isEmpty()) {
			Menu menu = (Menu) open.lastElement();
			// move(0) leaves the selection as it is, since (s + 0 + n) % n is s, and returns the
			// current item's submenu.
			Menu sub = menu.move(0);
			if (action == UP || action == DOWN) {
				menu.move(action == UP ? -1 : 1);
			} else if (action == LEFT) {
				open.removeElement(menu);
			} else if ((action == FIRE || action == RIGHT) && sub != null) {
				open.addElement(sub);
			} else if (action == FIRE) {
				open.removeAllElements();
				repaint();
				// The stack is cleared before the call, so a handler that shows another screen or
				// menu starts with none open.
				midlet.menuCommandAction(menu.selected(), menu.id);
			}
		} else if (progressBar.running && key == KEY_STAR) {
			midlet.progressBarCancel();
		} else if (content instanceof PanelManager) {
			((PanelManager) content).key(action, key);
		} else if (content instanceof TextEditor) {
			((TextEditor) content).key(action);
		}
		repaint();
	}

	protected void keyRepeated(int key) {
		keyPressed(key);
	}

	protected void pointerPressed(int px, int py) {
		int line = Font.getDefaultFont().getHeight();

		// The rotation puts the bottom of the content at the left edge, so in landscape a touch
		// within one line of x = 0 hits the progress line.
		if (progressBar.running && (landscape ? px < line : py >= getHeight() - line)) {
			midlet.progressBarCancel();
		}
	}
}
