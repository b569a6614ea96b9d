/*
 * Collects the player's name and email for a score submission and keeps the details saved last
 * time. The constructor splits the stored user record at its '::' marks to fill the fields in
 * advance. OK copies the fields into name and email and moves the menu canvas on to the country
 * pick. save separately enters the finished battle's score into the top five and records its place
 * in entryId.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class UserForm extends Form implements CommandListener {

	Ship60 ship;
	String name;
	String email;
	String country;
	/**
	 * Set by "Yes" on the submit prompt.
	 */
	boolean submitScore;
	/**
	 * The place in the top five that save gave the battle's score, or -1.
	 */
	int entryId = -1;
	TextField nameField;
	TextField emailField;
	Command ok = new Command("OK", Command.OK, 1);

	public UserForm(final Ship60 midlet) {
		super("Your details");
		this.ship = midlet;
		// The record is name::email::country::, or empty before the first user is saved.
		final String record = midlet.scores.userRecord;
		final int cut = record.indexOf("::");
		this.name = cut < 0 ? "" : record.substring(0, cut);
		// The email is the text between the first and second '::'. In "name::mail::land::" the
		// name ends at index 4 and the email spans indexes 6 to 10.
		this.email = cut < 0 ? "" : record.substring(cut + 2, record.indexOf("::", cut + 2));
		this.nameField = new TextField("Name", this.name, 30, TextField.ANY);
		this.emailField = new TextField("Email", this.email, 60, TextField.EMAILADDR);
		this.append(this.nameField);
		this.append(this.emailField);
		this.addCommand(this.ok);
		this.addCommand(new Command("Back", Command.BACK, 1));
		this.setCommandListener(this);
	}

	public final void commandAction(final Command command, final Displayable displayable) {
		// OK goes on to the country pick (state 60), Back to the submit prompt (state 29).
		if (command == this.ok) {
			this.name = this.nameField.getString();
			this.email = this.emailField.getString();
			this.ship.menuCanvas.state = 60;
		} else {
			this.ship.menuCanvas.state = 29;
		}
		this.ship.display.setCurrent(this.ship.menuCanvas);
	}

	// Enters the battle's score into the top five, best first.
	final void save() {
		final int[] top = this.ship.scores.topScores;
		final int score = this.ship.battleCanvas.score;
		this.entryId = -1;
		for (int i = 0; i < top.length; ++i) {
			// Strict greater-than puts a score that ties a stored one below it, and a score that
			// beats none leaves entryId at -1. With top {50, 30, 20, 0, 0} and score 30, the score
			// takes place 2, giving {50, 30, 30, 20, 0}.
			if (score > top[i]) {
				System.arraycopy(top, i, top, i + 1, top.length - 1 - i);
				top[i] = score;
				this.entryId = i;
				return;
			}
		}
	}
}
