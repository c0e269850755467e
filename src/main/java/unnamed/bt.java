package unnamed;

/**
 * Error of the text editor: text or font that cannot be laid out.
 */
public class bt extends Exception {

	public bt(String message) {
		super(message);
	}
}
