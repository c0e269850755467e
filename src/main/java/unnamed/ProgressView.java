package unnamed;

/**
 * Progress view handed to the application logic.
 */
public class ProgressView {

	// the progress line of the active screen
	public ProgressBar bar;

	// set, when the user cancels the operation
	boolean cancelled;

	private boolean animate;

	public ProgressView(ProgressBar state) {
		bar = state;
	}

	// Shows the progress line
	public void show(boolean animate) {
		this.animate = animate;
		cancelled = false;
		bar.set(true, "", animate ? -1 : 0);
	}

	// Shows text and the share of done in total
	void show(String text, long done, long total) {
		bar.set(true, text, animate || total <= 0 ? -1 : (int) (Math.min(done, total) * 100 / total));
	}

	void end() {
		bar.set(false, "", 0);
	}
}
