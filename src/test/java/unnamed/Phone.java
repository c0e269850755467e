package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import elnenor.ElneNor;

/**
 * Test helper: runs ElneNor in MicroEmulator's headless host and acts as the user.
 */
public class Phone {

	// titles of ElneNor's screens
	static final String ABOUT = "Th\u00f4ng tin", NAG = "Ch\u01b0a \u0111\u01b0\u01a1\u0323c \u0110\u0103ng ky\u0301", ERROR = "L\u00f4\u0303i", CONFIRM = "Xa\u0301c nh\u00e2\u0323n";

	static ElneNor midlet;
	// the phone's drive c/
	static File drive;

	// Starts the program on a fresh home folder, with or without the file API
	static void start(boolean fileApi) throws Exception {
		File home = Files.createTempDirectory("elnenor").toFile();
		System.setProperty("user.home", home.getPath());
		System.setProperty("java.awt.headless", "true");
		drive = new File(home, ".microemulator/filesystem/c");
		String jad = new File("src/main/jad/ElneNor.jad").getAbsolutePath();
		Headless.main(fileApi ? new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system", "--rms", "memory", "--propertiesjad", jad, "elnenor.ElneNor"}
			: new String[] {"--appclassloader", "system", "--rms", "memory", "--propertiesjad", jad, "elnenor.ElneNor"});
		until(() -> MIDletBridge.getCurrentMIDlet() instanceof ElneNor);
		midlet = (ElneNor) MIDletBridge.getCurrentMIDlet();
	}

	// Waits for the program until the condition holds
	static void until(BooleanSupplier condition) throws InterruptedException {
		for (int k = 0; k < 200 && !condition.getAsBoolean(); k++) {
			Thread.sleep(50);
		}
		assertTrue("timed out on " + (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet ? "" : current().getTitle() + (current() == midlet.errorAlert ? ": " + midlet.errorAlert.getString() : "")), condition.getAsBoolean());
	}

	// Waits until the condition holds and the program has done all it was asked
	static void transferred(BooleanSupplier condition) throws Exception {
		until(condition);
		idle();
	}

	// Waits until no task runs or waits to run; not while the program asks something
	static void idle() throws Exception {
		Field field = ElneNor.class.getDeclaredField("app");
		field.setAccessible(true);
		Application app = (Application) field.get(midlet);
		until(() -> {
			synchronized (app) {
				return app.tasks.isEmpty();
			}
		});
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	static Screen screen() {
		return (Screen) current();
	}

	// the shown entries of the current panel
	static String listing() {
		if (!(current() instanceof Screen)) {
			return "";
		}
		StringBuilder names = new StringBuilder();
		for (FileEntry file : panel().files) {
			names.append(file.name).append(' ');
		}
		return names.toString().trim();
	}

	// the emulator's arrow, fire and soft keys
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;

	// Presses a key and waits until the program has taken it
	static void key(int code) throws InterruptedException {
		boolean[] taken = {false};
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
		Display.getDisplay(midlet).callSerially(() -> taken[0] = true);
		until(() -> taken[0] || MIDletBridge.getCurrentMIDlet() != midlet);
	}

	// Opens the menu with the soft key and chooses the items down the path
	static void menu(int... path) throws InterruptedException {
		until(() -> current() instanceof Screen);
		key(SOFT);
		until(() -> !screen().open.isEmpty());
		for (int item : path) {
			Menu menu = (Menu) screen().open.lastElement();
			for (int k = 0; k < 30 && menu.selected() != item; k++) {
				key(DOWN);
			}
			key(FIRE);
		}
	}

	// true, if the program waits on the current screen for an answer
	static boolean waiting() {
		try {
			Field waiter = ElneNor.class.getDeclaredField("waitThread");
			waiter.setAccessible(true);
			return waiter.get(midlet) != null;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	// Chooses OK or Back on the screen with that title once it shows
	static void answer(String title, boolean ok) throws InterruptedException {
		until(() -> current() != null && title.equals(current().getTitle()) && (current() != midlet.confirmAlert && current() != midlet.passwordForm || waiting()));
		choose(current(), ok ? midlet.okCommand : midlet.backCommand);
	}

	// Chooses a command as the user does: on the event thread
	static void choose(Displayable on, Command c) throws InterruptedException {
		boolean[] done = {false};
		Display.getDisplay(midlet).callSerially(() -> {
			midlet.commandAction(c, on);
			done[0] = true;
		});
		until(() -> done[0]);
	}

	// Types text into the input box and confirms it
	static void type(String text) throws InterruptedException {
		until(() -> current() == midlet.inputBox && waiting());
		midlet.inputBox.setString(text);
		choose(midlet.inputBox, midlet.okCommand);
	}

	// the current panel
	static FilePanel panel() {
		return ((PanelManager) screen().content).panels[((PanelManager) screen().content).current];
	}

	// Moves the cursor to the entry with that name
	static void select(String name) throws InterruptedException {
		until(() -> listing().indexOf(name) >= 0);
		for (int k = 0; k < 50 && !panel().cursorEntry().name.equals(name); k++) {
			key(DOWN);
		}
	}

	static File write(File folder, String path, String content) throws Exception {
		File file = new File(folder, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (java.io.IOException e) {
			return null;
		}
	}

	// Goes from the roots into c/ in the current panel
	static void openDrive() throws Exception {
		menu(0, 0);
		select("c/");
		key(FIRE);
		until(() -> panel().path.equals("file:///c/"));
	}

	// Lets the about box and the nag screen pass
	static void skipAbout() throws InterruptedException {
		answer(ABOUT, true);
		until(() -> NAG.equals(current().getTitle()));
		until(() -> current() instanceof Screen);
	}
}
