package unnamed;

/**
 * Error of the text editor: text or font that cannot be laid out.
 */
public class EditorException extends Exception {

	public EditorException(String message) {
		super(message);
	}
}
