/*
 * Sends the player's details and the battle's score to the score server on a background thread and
 * shows the reply. submit resets message and done and starts run. The controller's repaints show
 * whatever text run has left, and a key returns to the main menu only after run has set done.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScoreSubmitter extends Canvas implements Runnable {

	Ship60 ship;
	Client client = new Client();
	String message = "";
	boolean done;

	public ScoreSubmitter(final Ship60 midlet) {
		this.ship = midlet;
	}

	final void submit(final int entryId, final String name) {
		this.message = "Submitting...";
		this.done = false;
		// A new thread keeps the blocking HTTP request off the event thread, so the screen keeps
		// repainting meanwhile.
		new Thread(this).start();
	}

	public final void run() {
		final UserForm user = this.ship.userForm;
		final Hashtable params = new Hashtable();
		params.put("name", user.name);
		params.put("email", user.email);
		params.put("country", user.country);
		params.put("score", "" + this.ship.battleCanvas.score);
		final String reply = this.client.send(params,
				"http://www.examplesoft.example/backend/submitscore.asp");
		// A failed request shows a fixed text; otherwise the reply body is shown as it came.
		this.message = reply == null ? "Submission failed" : reply;
		this.done = true;
	}

	protected final void paint(final Graphics graphics) {
		graphics.drawImage(this.ship.menuCanvas.menuBackground, 0, 0, 20);
		TextRenderer.drawText(graphics, this.message, 88, 90, 20, TextRenderer.normalFont);
		if (this.done) {
			TextRenderer.drawText(graphics, "Press any key", 88, 120, 20, TextRenderer.normalFont);
		}
	}

	// Once the answer is shown, a key returns to the main menu.
	protected final void keyPressed(final int keyCode) {
		if (this.done) {
			this.ship.menuCanvas.state = 2;
			this.ship.controller.mode = 0;
			this.ship.display.setCurrent(this.ship.menuCanvas);
		}
	}
}
