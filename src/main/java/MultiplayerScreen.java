/*
 * Joins a two-phone game through an HTTP relay that keeps the latest message for each game name.
 * Join reads the relay and resets the battle canvas, loads any message found, then hands the
 * display to the battle. While joinMode is 1, the controller calls step every 100 ms. step polls
 * the relay on every 30th call and returns to the battle once a message carrying this phone's turn
 * arrives.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class MultiplayerScreen extends Form implements CommandListener {

	Ship60 ship;
	/**
	 * The last message sent.
	 */
	String data;
	Hashtable params = new Hashtable();
	Client client = new Client();
	TextField gameField = new TextField("Game name", "", 20, TextField.ANY);
	StringItem status = new StringItem("", "");
	Command join = new Command("Join", Command.OK, 1);
	int ticks;

	public MultiplayerScreen(final Ship60 midlet) {
		super("Multiplayer");
		this.ship = midlet;
		this.append(this.gameField);
		this.append(this.status);
		this.addCommand(this.join);
		this.addCommand(new Command("Back", Command.BACK, 1));
		this.setCommandListener(this);
	}

	public final void commandAction(final Command command, final Displayable displayable) {
		final BattleCanvas battle = this.ship.battleCanvas;
		if (command != this.join) {
			this.ship.menuCanvas.state = 2;
			this.ship.controller.mode = 0;
			this.ship.display.setCurrent(this.ship.menuCanvas);
		} else if (this.ship.joinMode == 0) {
			// An empty relay makes this phone player 0; a message there makes it player 1.
			this.client.address = this.gameField.getString();
			// A failed request leaves the form on screen, so Join can be pressed again.
			final String reply = this.latest();
			if (reply == null) {
				return;
			}
			battle.resetBoard();
			battle.multiplayer = true;
			if (reply.length() > 0) {
				battle.load(reply);
				battle.player = 1;
			}
			battle.startGame();
			this.showBattle();
		}
	}

	// The waiting step, run by the controller: the battle ends when the sent move hit the
	// opponent's last ship, or goes on once the opponent's move arrives.
	final void step() {
		final BattleCanvas battle = this.ship.battleCanvas;
		final String text = this.ship.joinMode == 0 ? "" : "Waiting for the opponent's move";
		if (!text.equals(this.status.getText())) {
			this.status.setText(text);
		}
		if (this.ship.joinMode == 0) {
			return;
		}
		if (battle.allHit(1 - battle.player)) {
			battle.endBattle(true);
		} else if (++this.ticks % 30 == 0) {
			final String reply = this.latest();
			// The digit after 'c' is the turn. Only a message whose turn is this phone's player
			// counts, so this phone's own move, still on the relay, is ignored.
			if (reply != null && reply.indexOf('c') > 0
					&& reply.charAt(reply.indexOf('c') + 1) - '0' == battle.player) {
				battle.load(reply);
				// The loaded grid carries the opponent's shots, so this phone's fleet may now be
				// all hit.
				if (battle.allHit(battle.player)) {
					battle.endBattle(false);
				} else {
					this.showBattle();
				}
			}
		}
	}

	// The relay's latest message of this game, empty when it holds none, or null on a failure.
	private String latest() {
		return this.client.send(new Hashtable(), this.client.resolve(this.client.address));
	}

	private void showBattle() {
		try {
			// Any exception from stopping the menu music is ignored, so the battle still shows.
			this.ship.menuCanvas.player.stop();
		} catch (Exception ignored) {
		}
		this.ship.controller.mode = 1;
		this.ship.display.setCurrent(this.ship.battleCanvas);
	}
}
