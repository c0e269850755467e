package unnamed;

/**
 * Checks what the platform offers.
 */
public class Platform {

	// true, if the JSR-75 file API is there
	public static boolean hasFileApi() {
		return System.getProperty("microedition.io.file.FileConnection.version") != null;
	}

	// true, if secure (ssl://) connections are there
	public static boolean hasSecureConnection() {
		try {
			Class.forName("javax.microedition.io.SecureConnection");
			return true;

		} catch (Throwable t) {
			return false;
		}
	}
}
