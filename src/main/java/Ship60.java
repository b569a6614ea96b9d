/*
 * Builds the MIDlet's screens once and starts the controller thread that drives them; every screen
 * reaches the others through the fields here. Since display is set only on the first call, later
 * startApp calls return early and the current game is kept. destroyApp stops the controller loop
 * and the menu music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Ship60 extends MIDlet {

	Display display;
	GameCanvas menuCanvas;
	BattleCanvas battleCanvas;
	Controller controller;
	Scores scores;
	UserForm userForm;
	MultiplayerScreen multiplayerScreen;
	ScoreSubmitter scoreSubmitter;
	/**
	 * 0 while a multiplayer game is joined, 1 while waiting for the opponent's move.
	 */
	int joinMode;

	protected final void startApp() {
		if (this.display != null) {
			return;
		}
		this.display = Display.getDisplay(this);
		// Scores first, since the screens read it.
		this.scores = new Scores();
		this.menuCanvas = new GameCanvas(this);
		this.menuCanvas.setFullScreenMode(true);
		this.battleCanvas = new BattleCanvas(this);
		this.battleCanvas.setFullScreenMode(true);
		this.userForm = new UserForm(this);
		this.multiplayerScreen = new MultiplayerScreen(this);
		this.scoreSubmitter = new ScoreSubmitter(this);
		this.scoreSubmitter.setFullScreenMode(true);
		// The controller is created last and started after the menu canvas is current, because its
		// loop reads menuCanvas and the other screens.
		this.controller = new Controller(this);
		this.display.setCurrent(this.menuCanvas);
		new Thread(this.controller).start();
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(final boolean unconditional) {
		this.controller.running = false;
		try {
			this.menuCanvas.player.stop();
		} catch (Exception ignored) {
		}
	}
}
