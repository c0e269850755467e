package unnamed;

import static unnamed.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Without the file API: the fatal error, and OK or closing ends the program.
 */
public class NoFileApiTest {

	@Test
	public void fatalErrorEndsTheProgram() throws Exception {
		start(false);
		answer(ERROR, true);
		until(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	@Test
	public void closingAtTheFatalErrorEndsTheProgram() throws Exception {
		start(false);
		until(() -> current() != null && ERROR.equals(current().getTitle()));
		MIDletBridge.getMIDletAccess().destroyApp(true);
	}
}
