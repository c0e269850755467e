/*
 * Runs in name order on one emulator opened at drive c/. The test starting with a enters settings
 * through the form and checks them both on screen and as reread by new Settings(null). The test
 * starting with b relies on the .hid file and on the hidden-files setting left by the first one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The settings take effect and are saved; landscape screens and keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		start(true);
		skipAbout();
		openDrive();
	}

	// true, if the title bar is painted along the right edge instead of the top
	static boolean turned() {
		// Paints the screen into an offscreen image and samples one pixel two columns from the
		// right edge at mid-height. Alpha is masked off before it is compared with the title bar
		// colour.
		int width = screen().getWidth();
		int height = screen().getHeight();
		Image image = Image.createImage(width, height);
		screen().paint(image.getGraphics());
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, width - 2, height / 2, 1, 1);
		return (pixel[0] & 0xFFFFFF) == 0x191970;
	}

	@Test
	public void aSettingsTakeEffectAndAreSaved() throws Exception {
		write(drive, ".hid", "h");
		menu(1, 4);
		// .hid is not shown under the defaults.
		until(() -> listing().equals(""));
		menu(7, 0);
		until(() -> current() == midlet.settingsForm);
		assertEquals("4", midlet.bufferField.getString());
		midlet.settingsChoice.setSelectedIndex(1, true);
		// An empty buffer size is refused with the error alert, and the form is reopened.
		midlet.bufferField.setString("");
		choose(midlet.settingsForm, midlet.okCommand);
		answer(ERROR, true);
		menu(7, 0);
		until(() -> current() == midlet.settingsForm);
		midlet.settingsChoice.setSelectedIndex(2, false);
		midlet.anonymousPassField.setString("me@");
		midlet.bufferField.setString("8");
		midlet.ftpModeChoice.setSelectedIndex(3, true);
		choose(midlet.settingsForm, midlet.okCommand);
		// Once the form is accepted, .hid becomes visible, and the stored values match what was
		// typed.
		until(() -> listing().equals(".hid"));
		Settings stored = new Settings(null);
		assertTrue(stored.showHidden);
		assertFalse(stored.passive);
		assertEquals("me@", stored.anonymousPassword);
		assertEquals(8, stored.bufferKb);
		assertEquals(3, Settings.ftpMode);
		// new sites take the defaults
		menu(0, 1, 0);
		until(() -> current() == midlet.connectForm);
		assertFalse(midlet.secureChoice.isSelected(0));
		assertEquals(3, midlet.siteFtpModeChoice.getSelectedIndex());
		choose(midlet.connectForm, midlet.backCommand);
	}

	@Test
	public void bLandscapeTurnsScreensAndKeys() throws Exception {
		write(drive, "a.txt", "a");
		menu(1, 4);
		until(() -> listing().equals(".hid a.txt"));
		assertFalse(turned());
		menu(5, 2);
		until(() -> current() == midlet.editorSettingsForm);
		midlet.editorModeChoice.setSelectedIndex(0, true);
		choose(midlet.editorSettingsForm, midlet.okCommand);
		menu(7, 0);
		until(() -> current() == midlet.settingsForm);
		// Choice 0 turns the screen, and turned() then finds the title bar on the right edge.
		midlet.settingsChoice.setSelectedIndex(0, true);
		choose(midlet.settingsForm, midlet.okCommand);
		until(() -> current() instanceof Screen && turned());
		// Waits for pending tasks, so that the key presses below reach the turned screen.
		idle();
		// left is down on the turned screen, up is left
		key(LEFT);
		// The cursor moves from .hid to a.txt.
		assertEquals("a.txt", panel().cursorEntry().name);
		key(UP);
		assertEquals(1, ((PanelManager) screen().content).current);
		// down is right: back to panel 1
		key(DOWN);
		assertTrue(new Settings(null).landscape);
		// FIRE opens a.txt, and the editor is painted turned as well.
		key(FIRE);
		until(() -> current() instanceof Screen && screen().content instanceof TextEditor && turned());
	}
}
