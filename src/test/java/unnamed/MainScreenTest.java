/*
 * Drives the main screen as a user would, on one emulator that startPhone starts once. The tests
 * run in name order and share the panels, so most of them first return to the roots listing with
 * menu(0, 0). zExitSavesAndEnds sorts last on purpose, because it ends the program.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Start, browse the drive, disconnect, mark, register, help, about, exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainScreenTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		start(true);
		// the about box first, then the nag screen, then the main screen
		until(() -> current() == midlet.infoForm);
		// The about box carries this notice at start, and registerRefusesWrongAndEmptyCodes checks
		// that it is still there after both codes are refused.
		assertTrue(midlet.infoText.getText().indexOf("Ch\u01b0a \u0111\u0103ng ky\u0301") > 0);
		skipAbout();
	}

	@Test
	public void startListsRoots() throws Exception {
		// listing() joins the entry names with single spaces, so the two roots compare as one
		// string.
		assertEquals("c/ e/", listing());
	}

	@Test
	public void browseEntersGoesUpRefreshesAndSwitchesPanels() throws Exception {
		new File(drive, "docs/inner").mkdirs();
		// .hidden is never listed below, so with the default settings names starting with a dot
		// stay out of the panel.
		new File(drive, ".hidden").createNewFile();
		new File(drive, "b.txt").createNewFile();
		menu(0, 0);
		until(() -> listing().equals("c/ e/"));
		key(FIRE);
		until(() -> listing().equals("docs/ b.txt"));
		key(FIRE);
		until(() -> listing().equals("inner/"));
		menu(1, 0);
		until(() -> listing().equals("docs/ b.txt"));
		// a.txt only appears after menu(1, 4), and then before b.txt: folders come first and files
		// follow by name.
		new File(drive, "a.txt").createNewFile();
		menu(1, 4);
		until(() -> listing().equals("docs/ a.txt b.txt"));
		// Key 0 leaves c/ and shows the roots again.
		key(Canvas.KEY_NUM0);
		until(() -> listing().equals("c/ e/"));
		key(RIGHT);
		// No wait is needed here, because key() returns only after the event thread has handled
		// the press, and the other panel starts empty.
		assertEquals("", listing());
		menu(0, 0);
		until(() -> listing().equals("c/ e/"));
		key(LEFT);
		assertEquals(0, ((PanelManager) screen().content).current);
	}

	@Test
	public void disconnectEmptiesThePanel() throws Exception {
		menu(0, 0);
		until(() -> listing().equals("c/ e/"));
		menu(0, 2);
		until(() -> listing().equals(""));
		menu(0, 0);
		until(() -> listing().equals("c/ e/"));
	}

	@Test
	public void markOneAllAndNone() throws Exception {
		menu(0, 0);
		until(() -> listing().equals("c/ e/"));
		// Nothing is marked yet, so selection() yields the cursor entry, the first root.
		FilePanel panel = ((PanelManager) screen().content).panels[((PanelManager) screen().content).current];
		assertEquals("c/", panel.selection()[0].name);
		// Two # presses leave both roots in the selection, and a third brings it back to c/ alone.
		key(Canvas.KEY_POUND);
		key(Canvas.KEY_POUND);
		assertEquals(2, panel.selection().length);
		key(Canvas.KEY_POUND);
		assertEquals("c/", panel.selection()[0].name);
		menu(2, 5);
		assertEquals(1, panel.selection().length);
		menu(2, 4);
		assertEquals(2, panel.selection().length);
		// Clears the marks again so that later tests start unmarked.
		menu(2, 5);
	}

	@Test
	public void registerRefusesWrongAndEmptyCodes() throws Exception {
		menu(7, 1);
		type("12345");
		// A wrong code and an empty code each end in the error alert, and the program stays
		// unregistered.
		answer(ERROR, true);
		menu(7, 1);
		type("");
		answer(ERROR, true);
		menu(7, 3);
		until(() -> ABOUT.equals(current().getTitle()));
		assertTrue(midlet.infoText.getText().indexOf("Ch\u01b0a \u0111\u0103ng ky\u0301") > 0);
		skipAbout();
	}

	@Test
	public void helpShowsTheKeys() throws Exception {
		menu(7, 2);
		until(() -> current() == midlet.infoForm);
		assertTrue(midlet.infoText.getText().indexOf("#") >= 0);
		answer("Tr\u01a1\u0323 giu\u0301p", true);
	}

	@Test
	public void zExitSavesAndEnds() throws Exception {
		// ftpMode is set before exit and reset afterwards, so a fresh Settings(null) reading 3
		// proves that exit stored the value.
		Settings.ftpMode = 3;
		menu(8);
		until(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		Settings.ftpMode = 0;
		new Settings(null);
		assertEquals(3, Settings.ftpMode);
	}
}
