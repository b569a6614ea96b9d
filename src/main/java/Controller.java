/**
 * Drives the game on its own thread, waking every 100 ms to serve whichever screen mode names: it
 * repaints canvases so their paint-driven states move on, or steps the multiplayer wait. The loop
 * stops when running turns false, which destroyApp does.
 */
public final class Controller implements Runnable {

	Ship60 ship;
	/**
	 * The live screen: 0 menu canvas, 1 battle canvas, 3 score submitter, 4 multiplayer screen.
	 */
	int mode;
	boolean running = true;

	public Controller(final Ship60 midlet) {
		this.ship = midlet;
	}

	public final void run() {
		// -1 while the loading screen runs, so the music starts once it has finished.
		int live = -1;
		while (this.running) {
			final GameCanvas canvas = this.ship.menuCanvas;
			final int now = (this.mode == 0 && canvas.state == 0) ? -1 : this.mode;
			switch (now) {
			case 0:
				// Music starts only when the menu canvas becomes live: each Player.start adds a
				// listener.
				if (live != 0) {
					canvas.resumeMusic();
				} else {
					canvas.repaint();
				}
				break;
			case 1:
				this.ship.battleCanvas.repaint();
				break;
			case 3:
				this.ship.scoreSubmitter.repaint();
				break;
			case 4:
				this.ship.multiplayerScreen.step();
				break;
			default:
				canvas.repaint();
			}
			// Keeping the last tick's value means resumeMusic runs only on the tick that returns
			// to the menu canvas. For example, after mode 1 switches to 0 it resumes once, then
			// repaints.
			live = now;
			try {
				Thread.sleep(100);
			} catch (InterruptedException ignored) {
			}
		}
	}
}
