/*
 * A phone game's menu canvas that draws every non-battle screen and moves between them through one
 * integer state. `keyPressed` maps keypad codes and game actions onto menu moves, or onto
 * `handleSelect`, which picks the next state or hands the display to other screens of the midlet.
 * `paint` draws the screen for the current state; some states only act, changing flags, starting a
 * network send or exiting, and then move to another state. The global scorecard comes from an HTTP
 * reply that `fetchGlobalScores` reads and `parseScores` splits into rows. The intro MIDI player
 * is stopped and restarted around the game, depending on `soundOff`.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas {

	/**
	 * MIDI player for the intro music. It stays null if creation fails, and every later stop or
	 * start on it sits inside a try that swallows the exception.
	 */
	Player player;
	Ship60 ship;

	/**
	 * Width in pixels of the black part of the splash progress bar, from 0 to 100 in steps of 5.
	 */
	int progress;
	/**
	 * Highlighted row, shared by the main menu (state 2) and the pause menu (state 3).
	 */
	int selectedIndex;
	int introY;
	int screenHeight;

	/**
	 * One text row per global scorecard entry. It is sized from the count in the server reply, and
	 * rows not yet filled stay null.
	 */
	String[] globalScores;

	/**
	 * First scorecard row shown. The keys keep it between 0 and 5.
	 */
	int scrollOffset;
	/**
	 * Raw HTTP reply body. `parseScores` consumes it from the front.
	 */
	private String responseText;
	int scoreCount;
	int screenWidth;
	int centerX;
	int battleIndex;

	/**
	 * 0 means music on and 1 means off. The menu label at `mainMenu[2]` follows it.
	 */
	int soundOff;
	/**
	 * Current screen. 0 to 3 are splash, intro, main menu and pause menu. 10 to 16 are main menu
	 * choices (index plus 10), and 20 to 23 are pause menu choices (index plus 20). The higher
	 * values are the statistics, rank, scorecard, submit, battle list, send and country screens.
	 */
	int state;

	Image introImage;
	Image menuBackground;
	Image logoImage;
	Image pressedButtonImage;
	Image select1Image;
	Image select2Image;
	Image rankImage;
	Image rank1Image;
	Image rank2Image;
	Image rank3Image;
	Image rank4Image;
	Image rank5Image;
	Image rank6Image;
	Image rank7Image;
	Image rank8Image;
	Image rank9Image;
  
	String[] instructions = { "Move your ships around",
			"using the keypad.", "Press 0 to rotate and", "5 to place. Once you", "place all your ships,",
			"the battle commences.", "Use the keypad to", "select a location to", "shoot and 5 to fire",
			"your guns. Good luck!" };
	String[] mainMenu = { "Start Game", "Instructions",
			"Sound ON", "Top Score", "Global Scorecard", "About Examplesoft", "Exit" };
	String[] pauseMenu = { "Continue Game", "New Game", "Main menu",
			"Exit" };
	String[] battleList = { "Battle of Trafalgar", "Battle of Midway",
			"Sevastopol Incident" };
	/**
	 * Game mode highlight on the state 10 screen. 0 boxes the upper image and leads to
	 * multiplayer; 1 boxes the lower image and leads to the battle list.
	 */
	int modeSelected;
	String[] scoreCardInfo = { "Retrieval of Global", "Scorecard will depend", "on carrier networks",
			"and handset compatibility" };
	String[] submitInfo = { "Submit your score to",
			"compete with gamers", "all round the globe.",

			"(This feature will", "depend on carrier ", "networks and handset", "compatibility.)" };
	String[] aboutInfo = { "Did you know that Fugu", "is a fatal delicacy?",
			"Now experience the same", "heart pounding but yet", "deliciously prepared",
			"menu of games @", "www.examplesoft.example.",
			"What r u waiting for?", "Get Hooked!" };

	public GameCanvas(final Ship60 midlet) {
		String[] gameModeList = { "Multiplayer", "Singleplayer" };
        
		this.state = 0;
		this.selectedIndex = 0;
		this.modeSelected = 0;
		this.soundOff = 0;

		this.ship = midlet;

		this.progress = 0;
		// The screen is 176 by 208. centerX 88 is half of 176, and
		// introY 104 is half of 208, so the logo drawn with anchor 3 (HCENTER | VCENTER) sits
		// mid-screen.
		this.screenHeight = 208;
		this.scoreCount = 0;
		this.introY = 104;
		this.screenWidth = 176;
		this.centerX = 88;
		this.letterIndex = 0;
		// All fourteen loads share one try, so if one image fails the images after it stay null.
		try {
			this.logoImage = Image.createImage("/fuguLogo.png");
			this.introImage = Image.createImage("/intro.png");
			this.select1Image = Image.createImage("/select1.png");
			this.select2Image = Image.createImage("/select2.png");
			this.rankImage = Image.createImage("/rank.png");
			this.rank1Image = Image.createImage("/rank1.png");
			this.rank2Image = Image.createImage("/rank2.png");
			this.rank3Image = Image.createImage("/rank3.png");
			this.rank4Image = Image.createImage("/rank4.png");
			this.rank5Image = Image.createImage("/rank5.png");
			this.rank6Image = Image.createImage("/rank6.png");
			this.rank7Image = Image.createImage("/rank7.png");
			this.rank8Image = Image.createImage("/rank8.png");
			this.rank9Image = Image.createImage("/rank9.png");
			
		} catch (Exception ie) {
		}
		// Loaded in its own try, so a failure here leaves the images above unaffected.
		loadImages();
		// Twenty-six rows, one per letter from a to z, indexed by `letterIndex`. Each row ends in
		// "other", and the rows for w and x hold only "other".
		this.countries = new String[][] {
				new String[] { "Algeria", "Argentina", "Armenia",
						"Australia", "Austria", "Azerbaijan", "other" },
				new String[] { "Bahrain", "Bangladesh", "Belgium",
						"Bolivia", "Bosnia", "Botswana", "Brazil", "Brunei",
						"Bulgaria", "other" },
				new String[] { "Cambodia", "Canada", "Chile", "China",
						"Colombia", "Croatia", "Cuba", "Cyprus",
						"Czech Republic", "other" }, new String[] { "Denmark",
								"other" },
								new String[] { "Ecuador", "Egypt", "Estonia", "Ethiopia",
						"other" }, new String[] { "Finland", "France",
								"other" },
								new String[] { "Germany", "Ghana", "Greece", "other" },
								new String[] { "Hong Kong", "Hungary", "other" },
				new String[] { "India", "Indonesia", "Iran", "Ireland",
						"Israel", "Italy", "other" },
				new String[] { "Jamaica", "Japan", "Jordan", "other" },
				new String[] { "Kazakhstan", "Kenya", "Kuwait", "other" },
				new String[] { "Latvia", "Lebanon", "Libya", "Lithuania",
						"other" },
				new String[] { "Macao", "Macedonia", "Malaysia",
						"Mauritius", "Mexico", "Morocco", "other" },
				new String[] { "Namibia", "Nepal", "Netherlands",
						"New Zealand", "Nigeria", "Norway", "other" },
				new String[] { "Oman", "other" },
				new String[] { "Pakistan", "Paraguay", "Peru",
						"Philippines", "Poland", "Portugal", "other" },
				new String[] { "Qatar", "other" },
				new String[] { "Romania", "Russia", "other" },
				new String[] { "Saudi Arabia", "Serbia", "Singapore",
						"Slovakia", "Slovenia", "South Africa", "Spain",
						"Sri Lanka", "Sweden", "Switzerland", "Syria", "other" },
				new String[] { "Taiwan", "Tanzania", "Thailand", "Turkey",
						"other" }, new String[] { "Uganda", "Ukraine",
								"United Arab Emirates", "United Kingdom", "United States",
								"Uruguay", "other" }, new String[] {
										"Venezuela", "Vietnam", "other" }, new String[] { "other" },
								new String[] { "other" }, new String[] { "Yemen", "other" },
				new String[] { "Zambia", "Zimbabwe", "other" } };
		// A missing resource or media failure is printed and leaves `player` null; the canvas
		// still works without sound.
		try {
			this.player = Manager.createPlayer(this
					.getClass()
					.getResourceAsStream("/sound/intro.mid"),
					"audio/midi");
			this.player.prefetch();
			this.player.realize();
		} catch (IOException ie) {
		
			System.out.println("" + ie);
		} catch (MediaException me) {
			me.printStackTrace();
		}

	}

	/**
	 * Loads the menu background and the button image drawn under the country list. It is kept
	 * apart so these two survive a failure among the constructor's other images.
	 */
	final void loadImages() {
		try {
			this.menuBackground = Image.createImage("/menu.png");
			this.pressedButtonImage = Image.createImage("/pess.png");
			
		} catch (Exception ie) {
		}
	}

	/**
	 * Draws a block of text with one string per row, starting at y.
	 */
	private void drawLines(final Graphics graphics, final String[] lines, final int x,
			final int y, final int lineHeight) {
		for (int i = 0; i < lines.length; ++i) {
			// Anchor 20 is TOP | LEFT. Rows are lineHeight pixels apart.
			TextRenderer.drawText(graphics, lines[i], x, y + i * lineHeight, 20,
					TextRenderer.normalFont);
		}
	}

	/**
	 * Draws a vertical menu with rows 20 pixels apart from y. The selected row uses the selected
	 * font and gets a 136 by 2 cyan bar 14 pixels below its top. Example: selected 2 at y 66 puts
	 * the text at y 106 and the bar at y 120.
	 */
	private void drawMenu(final Graphics graphics, final String[] items, final int selected,
			final int y) {
		for (int i = 0; i < items.length; ++i) {
			if (i == selected) {
				TextRenderer.drawText(graphics, items[i], this.centerX, y + i * 20,
						20, TextRenderer.selectedFont);
				graphics.setColor(0, 204, 255);
				graphics.fillRect(20, y + i * 20 + 14, 136, 2);
			} else {
				TextRenderer.drawText(graphics, items[i], this.centerX, y + i * 20,
						20, TextRenderer.normalFont);
			}
		}
	}

	@Override
	public final void paint(final Graphics graphics) {
		// Some states only draw. Others change fields or the current display and switch state, and
		// nothing is drawn until the next paint.
		switch (this.state) {
		case 0: {
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			
			// Each paint adds 5 pixels to the bar. Starting from 0, the twentieth paint makes
			// progress exactly 100, which moves to the intro screen.
			this.progress += 5;
			graphics.drawImage(this.logoImage, this.centerX, this.introY,
					3);
			graphics.setColor(255, 0, 0);
			graphics.fillRect(35, 185, 100, 8);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(35, 185, this.progress, 8);
			if (this.progress == 100) {
				this.state = 1;
				this.progress = 0;
			}
			break;
		}
		case 1: {
			graphics.drawImage(this.introImage, 0, 0, 20);

			break;
		}
		case 2: {
			graphics.drawImage(this.menuBackground, 0, 0, 20);
			this.drawMenu(graphics, this.mainMenu, this.selectedIndex, 66);
			break;
		}
		case 3: {
			graphics.drawImage(this.menuBackground, 0, 0, 20);
			this.drawMenu(graphics, this.pauseMenu, this.selectedIndex, 66);
			break;
		}
		case 10: {
			// Set when the game is paused. Choosing "Continue Game" (state 20) lands here, and
			// this paint stops the music and returns the display to the battle canvas with its
			// flags cleared.
			if (this.ship.battleCanvas.gameInProgress) {
				try {
					if (this.soundOff == 0) {
						this.player.stop();
					}
				} catch (Exception ignored) {
				}
				this.ship.battleCanvas.gameInProgress = false;
				this.ship.battleCanvas.paused = false;
				this.ship.controller.mode = 1;
				this.ship.display.setCurrent(this.ship.battleCanvas);
			} else {
				// Mode selection. The two images hang from `centerX` (anchor 17 is HCENTER | TOP),
				// and a 116 by 30 cyan box outlines the chosen one, 7 pixels above its top.
				graphics.drawImage(this.menuBackground, 0, 0, 20);
				graphics.drawImage(this.select2Image, this.centerX,
						80, 17);
				graphics.drawImage(this.select1Image, this.centerX,
						140, 17);
				graphics.setColor(0, 204, 255);
				switch (this.modeSelected) {
				case 0:
					graphics.drawRect(30, 73, 116, 30);
					break;
				case 1:
					graphics.drawRect(30, 133, 116, 30);
					break;
				}

			}
			break;

		}
		case 11: {
			graphics.drawImage(this.menuBackground, 0, 0, 20);
			this.drawLines(graphics, this.instructions, this.centerX, 66, 13);
			break;
		}
		case 12: {
			// Toggles the sound setting while painting, then returns to the main menu. The updated
			// label is drawn by the repaint this branch requests.
			if (this.soundOff == 0) {
				try {
					this.player.stop();
				} catch (Exception ib) {
				}
				this.soundOff = 1;
				this.mainMenu[2] = "Sound OFF";
				this.state = 2;
				this.repaint();
			} else {
				try {
					this.player.start();
				} catch (Exception ib) {
				}
				this.soundOff = 0;
				this.mainMenu[2] = "Sound ON";
				this.state = 2;
				this.repaint();
			}

			break;
		}
		case 13: {
			graphics.drawImage(this.menuBackground, 0, 0, 20);
			final String[] labels = { "Top5", "1", "2", "3", "4", "5" };
			final String[] values = {
					"Score",
					this.ship.scores.topScores[0] + "",
					this.ship.scores.topScores[1] + "",
					this.ship.scores.topScores[2] + "",
					this.ship.scores.topScores[3] + "",
					this.ship.scores.topScores[4] + "" };

			// Six rows 20 pixels apart from y 80: a header and then the five stored top scores. A
			// red separator lies 15 pixels below each row.
			for (int row = 0; row < labels.length; ++row) {
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				graphics.setColor(255, 255, 255);
				graphics.drawString(labels[row], 50, 80 + row * 20, 17);
				graphics.drawString(values[row], 120, 80 + row * 20,
						17);
				graphics.setColor(255, 0, 0);
				graphics.drawLine(10, 95 + row * 20, 165,
						95 + row * 20);

			}
			break;
		}
		case 14: {
			graphics.drawImage(this.menuBackground, 0, 0, 20);
			this.drawLines(graphics, this.scoreCardInfo, this.centerX, 80, 14);
			TextRenderer.drawText(graphics, "Back", 150, 190, 20,
					TextRenderer.normalFont);
			TextRenderer.drawText(graphics, "Continue", 40, 190, 20,
					TextRenderer.normalFont);
			break;
		}
		case 15: {
			graphics.drawImage(this.menuBackground, 0, 0, 20);
			this.drawLines(graphics, this.aboutInfo, this.centerX, 66, 14);
			break;
		}
		case 16: {
			// Reached from "Exit" in the main menu, and from the pause menu by way of state 23.
			this.ship.destroyApp(false);
			this.ship.notifyDestroyed();
			break;
		}
		case 18: {
			graphics.drawImage(this.introImage, 0, 0, 20);

			break;
		}
		case 20: {
			// "Continue Game" from the pause menu. The return to the battle canvas happens when
			// state 10 is painted.
			this.state = 10;
			break;
		}
		case 21: {
			// "New Game" clears the in-progress flag, so state 10 shows mode selection instead of
			// resuming.
			this.ship.battleCanvas.gameInProgress = false;
			this.state = 10;
			this.selectedIndex = 0;
			break;
		}
		case 22: {
			this.selectedIndex = 0;
			this.state = 2;
			break;
		}

		case 23: {
			this.state = 16;
			break;
		}

		case 25: {
			graphics.drawImage(this.menuBackground, 0, 0, 20);
			TextRenderer.drawText(graphics, "Shots fired: ", 52,
					63, 0, TextRenderer.selectedFont);
			TextRenderer.drawText(graphics, this.ship.battleCanvas.shotsFired
					+ "", 130, 63, 0, TextRenderer.normalFont);
			TextRenderer.drawText(graphics, "Accuracy %: ", 54,
					83, 0, TextRenderer.selectedFont);
			// Guards the integer division. Example: 7 hits from 20 shots shows 7 * 100 / 20 = 35.
			if (this.ship.battleCanvas.shotsFired == 0) {
				TextRenderer.drawText(graphics, "0", 130, 83, 0,
						TextRenderer.normalFont);
			} else {
				TextRenderer.drawText(graphics,
						(this.ship.battleCanvas.hits * 100 / this.ship.battleCanvas.shotsFired)
						+ "", 130, 83, 0, TextRenderer.normalFont);
			}
			TextRenderer.drawText(graphics, "Total number of ", 28,
					103, 0, TextRenderer.selectedFont);
			TextRenderer
			.drawText(graphics, "battles: ", 74, 118, 0, TextRenderer.selectedFont);
			TextRenderer.drawText(graphics, this.ship.scores.battles
					+ "", 130, 118, 0, TextRenderer.normalFont);
			TextRenderer.drawText(graphics, "Total number of ", 28,
					138, 0, TextRenderer.selectedFont);
			TextRenderer.drawText(graphics, "battles won: ", 48,
					153, 0, TextRenderer.selectedFont);
			TextRenderer.drawText(graphics, this.ship.scores.battlesWon
					+ "", 130, 153, 0, TextRenderer.normalFont);
			TextRenderer.drawText(graphics, "Battle success %: ", 20,
					173, 0, TextRenderer.selectedFont);
			// Same guard for the battle success rate, which is also truncated to a whole percent.
			if (this.ship.scores.battles == 0) {
				TextRenderer.drawText(graphics, "0", 130, 173, 0,
						TextRenderer.normalFont);
			} else {
				TextRenderer.drawText(graphics,
						(this.ship.scores.battlesWon * 100 / this.ship.scores.battles)
						+ "", 130, 173, 0, TextRenderer.normalFont);
			}
			TextRenderer.drawText(graphics, "Score: ", 84,
					193, 0, TextRenderer.selectedFont);
			TextRenderer.drawText(graphics, this.ship.battleCanvas.score+"", 130, 193, 0,
					TextRenderer.normalFont);
			break;
		}
		// Rank screen. All nine badges are laid out, then the badge for the stored rank is drawn
		// again and framed by four 2-pixel cyan bars that are 38 pixels tall.
		case 26: {
			graphics.drawImage(this.menuBackground, 0, 0, 20);
			graphics.drawImage(this.rank1Image, 21, 133, 20);
			graphics.drawImage(this.rank2Image, 45, 133, 20);
			graphics.drawImage(this.rank3Image, 69, 133, 20);
			graphics.drawImage(this.rank4Image, 84, 133, 20);
			graphics.drawImage(this.rank5Image, 99, 133, 20);
			graphics.drawImage(this.rank6Image, 115, 133, 20);
			graphics.drawImage(this.rank7Image, 131, 133, 20);
			graphics.drawImage(this.rank8Image, 55, 81, 20);
			graphics.drawImage(this.rank9Image, 88, 81, 20);
			graphics.drawImage(this.rankImage, this.centerX, 81,
					17);
			graphics.drawImage(this.rankImage, this.centerX, 133,
					17);
			// Each case frames its badge with the badge's left x and a width that matches the gap
			// to the next badge. Example: rank 0 frames x 21 to 44, and badge 2 starts at x 45.
			switch (this.ship.scores.rank) {
			case 0:
				graphics.drawImage(this.rank1Image, 21, 133, 20);
				graphics.setColor(0, 204, 255);
				graphics.fillRect(21, 133, 24, 2);
				graphics.fillRect(21, 133, 2, 38);
				graphics.fillRect(21, 169, 24, 2);
				graphics.fillRect(43, 133, 2, 38);
				TextRenderer.drawText(graphics, "RANK: Seaman", this.centerX,
						180, 20, TextRenderer.normalFont);
				break;
			case 1:
				graphics.drawImage(this.rank2Image, 45, 133, 20);
				graphics.setColor(0, 204, 255);
				graphics.fillRect(45, 133, 24, 2);
				graphics.fillRect(45, 133, 2, 38);
				graphics.fillRect(45, 169, 24, 2);
				graphics.fillRect(67, 133, 2, 38);
				TextRenderer.drawText(graphics, "RANK: Chief Petty", this.centerX,
						180, 20, TextRenderer.normalFont);
				break;
			case 2:
				graphics.drawImage(this.rank3Image, 69, 133, 20);
				graphics.setColor(0, 204, 255);
				graphics.fillRect(69, 133, 15, 2);
				graphics.fillRect(69, 133, 2, 38);
				graphics.fillRect(69, 169, 15, 2);
				graphics.fillRect(82, 133, 2, 38);
				TextRenderer.drawText(graphics, "RANK: Lieutentant", this.centerX,
						180, 20, TextRenderer.normalFont);
				break;
			case 3:
				graphics.drawImage(this.rank4Image, 84, 133, 20);
				graphics.setColor(0, 204, 255);
				graphics.fillRect(84, 133, 15, 2);
				graphics.fillRect(84, 133, 2, 38);
				graphics.fillRect(84, 169, 15, 2);
				graphics.fillRect(97, 133, 2, 38);
				TextRenderer.drawText(graphics, "RANK: Commander", this.centerX,
						180, 20, TextRenderer.normalFont);
				break;
			case 4:
				graphics.drawImage(this.rank5Image, 99, 133, 20);
				graphics.setColor(0, 204, 255);
				graphics.fillRect(99, 133, 16, 2);
				graphics.fillRect(99, 133, 2, 38);
				graphics.fillRect(99, 169, 16, 2);
				graphics.fillRect(113, 133, 2, 38);
				TextRenderer.drawText(graphics, "RANK: Captain", this.centerX,
						180, 20, TextRenderer.normalFont);
				break;
			case 5:
				graphics.drawImage(this.rank6Image, 115, 133, 20);
				graphics.setColor(0, 204, 255);
				graphics.fillRect(115, 133, 16, 2);
				graphics.fillRect(115, 133, 2, 38);
				graphics.fillRect(115, 169, 16, 2);
				graphics.fillRect(129, 133, 2, 38);
				TextRenderer.drawText(graphics, "RANK: Rear Admiral", this.centerX,
						180, 20, TextRenderer.normalFont);
				break;
			case 6:
				graphics.drawImage(this.rank7Image, 131, 133, 20);
				graphics.setColor(0, 204, 255);
				graphics.fillRect(131, 133, 25, 2);
				graphics.fillRect(131, 133, 2, 38);
				graphics.fillRect(131, 169, 25, 2);
				graphics.fillRect(154, 133, 2, 38);
				TextRenderer.drawText(graphics, "RANK: Vice Admiral", this.centerX,
						180, 20, TextRenderer.normalFont);
				break;
			case 7:
				graphics.drawImage(this.rank8Image, 55, 81, 20);
				graphics.setColor(0, 204, 255);
				graphics.fillRect(55, 81, 33, 2);
				graphics.fillRect(55, 81, 2, 38);
				graphics.fillRect(55, 117, 33, 2);
				graphics.fillRect(86, 81, 2, 38);
				TextRenderer.drawText(graphics, "RANK: Admiral", this.centerX,
						180, 20, TextRenderer.normalFont);
				break;
			case 8:
				graphics.drawImage(this.rank9Image, 88, 81, 20);
				graphics.setColor(0, 204, 255);
				graphics.fillRect(88, 81, 34, 2);
				graphics.fillRect(88, 81, 2, 38);
				graphics.fillRect(88, 117, 34, 2);
				graphics.fillRect(120, 81, 2, 38);
				TextRenderer.drawText(graphics, "RANK: Fleet Admiral", this.centerX,
						180, 20, TextRenderer.normalFont);
				break;

			}

			break;
		}
		case 28: {
			graphics.drawImage(this.menuBackground, 0, 0, 20);
			TextRenderer.drawText(graphics, "GLOBAL SCORECARD",
					this.centerX, 60, 20, TextRenderer.normalFont);
			// Five ruled rows from y 95, 20 pixels apart, with text 13 pixels above each rule.
			for (int row = 0; row < 5; ++row) {
				graphics.setColor(255, 0, 0);
				graphics.drawLine(10, 95 + row * 20, 165, 95 + row * 20);
				// Rows scrollOffset to scrollOffset + 4 are shown. Rows that the reply did not fill
				// stay blank.
				if (row + this.scrollOffset < this.globalScores.length
						&& this.globalScores[row + this.scrollOffset] != null) {
					TextRenderer.drawText(graphics, this.globalScores[row +
							this.scrollOffset], this.centerX, 82 + row * 20, 20,
							TextRenderer.normalFont);
				}
			}
			// Scroll markers: one shows when rows lie above, and the other until `scrollOffset`
			// reaches its limit of 5.
			if (this.scrollOffset > 0) {
				TextRenderer.drawText(graphics, "{", this.centerX, 190, 20,
						TextRenderer.normalFont);
			}
			if (this.scrollOffset < 5) {
				TextRenderer.drawText(graphics, "}", this.centerX, 184, 20,
						TextRenderer.normalFont);
			}
			break;
		}
		case 29: {
			graphics.drawImage(this.menuBackground, 0, 0, 20);
			this.drawLines(graphics, this.submitInfo, this.centerX, 80, 14);
			TextRenderer.drawText(graphics, "No", 150, 190, 20,
					TextRenderer.normalFont);
			TextRenderer.drawText(graphics, "Yes", 40, 190, 20,
					TextRenderer.normalFont);
			break;
		}
		case 31: {
			graphics.drawImage(this.menuBackground, 0, 0, 20);
			this.drawMenu(graphics, this.battleList, this.battleIndex, 80);
			break;
		}
		case 50: {
			// Sends the local board to the multiplayer peer and flips whose turn it is, 0 or 1.
			this.ship.joinMode = 1;
			if (this.ship.battleCanvas.turn == 0) {
				this.ship.battleCanvas.turn = 1;

			} else {
				this.ship.battleCanvas.turn = 0;

			}

			String gridText = "";
			// All 100 grid cells, each followed by ':'.
			for (int i = 0; i < 100; i++) {
				gridText = (gridText + this.ship.battleCanvas.grid[i] + ":");

			}
			String shipText = "";
			// This loop drains `shipEnumeration`, so every ship's text goes into this message and
			// the enumeration is left empty.
			while (this.ship.battleCanvas.shipEnumeration.hasMoreElements()) {
				shipText = (shipText + this.ship.battleCanvas.shipEnumeration.nextElement().toString());
			}
			// Message layout: "a" then the grid, "b" then the ship text, "c" then the new turn,
			// then "d".
			this.ship.multiplayerScreen.data = ("a" + gridText + "b" + shipText + "c" + this.ship.battleCanvas.turn + "d");
			System.out.println(this.ship.battleCanvas.turn + ""
					+ this.ship.multiplayerScreen.data);
			this.ship.multiplayerScreen.params.put("Data", this.ship.multiplayerScreen.data);
			this.ship.multiplayerScreen.client.send(this.ship.multiplayerScreen.params, this.ship.multiplayerScreen.client
					.resolve(this.ship.multiplayerScreen.client.address));
			this.ship.controller.mode = 4;
			this.ship.display.setCurrent(this.ship.multiplayerScreen);
			// The move is sent once: a later repaint of this canvas shows the main menu.
			this.state = 2;

			break;
		}
		case 60: {
			graphics.setColor(233, 233, 233);
			// Country picker: a letter strip across the top and, below it, that letter's countries
			// 10 pixels apart from y 50.
			graphics.fillRect(0, 0, 240, 320);
			TextRenderer.drawColoredText(graphics, "select your country", this.centerX,
					10, 20, 0, TextRenderer.listFont);
			TextRenderer.drawColoredText(graphics, "{", 10, 30, 20, 0,
					TextRenderer.listFont);
			TextRenderer.drawColoredText(graphics, "}", 167, 30, 20, 0,
					TextRenderer.listFont);
			for (int slot = 0; slot < 15; ++slot) {
				// Up to 'o' the 15-letter strip starts at 'a'. Past that it slides so the chosen
				// letter sits in the last slot. Example: letterIndex 20 shows letters 6 to 20
				// with 'u' highlighted at x 158.
				if (this.letterIndex < 15) {
					if (slot == this.letterIndex) {
						TextRenderer.drawColoredText(graphics, this.alphabet[slot],
								18 + slot * 10, 30, 20, 0, TextRenderer.listSelectedFont);
					} else {
						TextRenderer.drawColoredText(graphics, this.alphabet[slot],
								18 + slot * 10, 30, 20, 0, TextRenderer.listFont);
					}
					
				} else {
					if (slot == 14) {
						TextRenderer.drawColoredText(graphics,
								this.alphabet[slot + (this.letterIndex - 14)], 18 + slot
								* 10, 30, 20, 0, TextRenderer.listSelectedFont);

					} else {
						TextRenderer.drawColoredText(graphics,
								this.alphabet[slot + (this.letterIndex - 14)], 18 + slot
								* 10, 30, 20, 0, TextRenderer.listFont);
					}
				}
			}
			// Every row ends in "other", so countryIndex 0 is always valid after a letter change.
			for (int row = 0; row < this.countries[this.letterIndex].length; ++row) {
				if (row == this.countryIndex) {
					TextRenderer.drawColoredText(graphics,
							this.countries[this.letterIndex][row], this.centerX, 50 + row * 10,
							20, 0, TextRenderer.listSelectedFont);
				} else {
					TextRenderer.drawColoredText(graphics,
							this.countries[this.letterIndex][row], this.centerX, 50 + row * 10,
							20, 0, TextRenderer.listFont);
				}
			}
			// Anchor 17 is HCENTER | TOP.
			graphics.drawImage(this.pressedButtonImage, this.centerX, 190,
					17);
			break;
		}
		}

	}

	/**
	 * Handles one key. Every exception is swallowed, so a key that fails changes nothing further.
	 */
	public final void keyPressed(final int keyCode) {
		try {
			// Keypad keys are matched by their own codes, other keys by their game action.
			switch ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) ? keyCode
					: this.getGameAction(keyCode)) {
			case UP:
			// Moving up wraps from the first row to the last. Example: main menu index 0 becomes 0
			// + 7 - 1 = 6. Mode selection and the scorecard instead stop at 0.
			case KEY_NUM2: {
				if (this.state == 2) {
					if (this.selectedIndex <= 0) {
						this.selectedIndex += this.mainMenu.length - 1;
					} else {
						--this.selectedIndex;
					}
					return;
				}
				if (this.state == 3) {
					if (this.selectedIndex <= 0) {
						this.selectedIndex += this.pauseMenu.length - 1;
					} else {
						--this.selectedIndex;
					}
					return;
				}
				if (this.state == 31) {
					if (this.battleIndex <= 0) {
						this.battleIndex += this.battleList.length - 1;
					} else {
						--this.battleIndex;
					}
					return;
				}
				if (this.state == 10 && this.modeSelected > 0) {
					this.modeSelected--;
					return;
				}
				if (this.state == 28 && this.scrollOffset > 0) {
					this.scrollOffset--;
					return;
				}
				if (this.state == 60) {
					if (this.countryIndex <= 0) {
						this.countryIndex += this.countries[this.letterIndex].length - 1;
					} else {
						--this.countryIndex;
					}
					return;
				}
				break;
			}
			case DOWN:
			// Moving down wraps from the last row to 0. Mode selection stops at 1 and the
			// scorecard offset stops at 5.
			case KEY_NUM8: {
				if (this.state == 2) {
					this.selectedIndex = ((this.selectedIndex >= this.mainMenu.length - 1) ? 0
							: (this.selectedIndex + 1));
					return;
				}
				if (this.state == 3) {
					this.selectedIndex = ((this.selectedIndex >= this.pauseMenu.length - 1) ? 0
							: (this.selectedIndex + 1));
					return;
				}
				if (this.state == 31) {
					this.battleIndex = ((this.battleIndex >= this.battleList.length - 1) ? 0
							: (this.battleIndex + 1));
					return;
				}
				if (this.state == 10 && this.modeSelected < 1) {
					++this.modeSelected;
					return;
				}
				if (this.state == 28 && this.scrollOffset < 5) {
					++this.scrollOffset;
					return;
				}
				if (this.state == 60) {
					this.countryIndex = ((this.countryIndex >= this.countries[this.letterIndex].length - 1)
							? 0 : (this.countryIndex + 1));
					return;
				}
				break;
			}
			case RIGHT:
			case KEY_NUM6: {
				if (this.state == 60) {
					// letterIndex wraps over 0 to 25, one per letter and per countries row, and
					// resets countryIndex so it fits the new row.
					this.letterIndex = ((this.letterIndex >= 25) ? 0 : (this.letterIndex + 1));
					this.countryIndex = 0;
					return;
				}
				break;
			}
			case LEFT:
			case KEY_NUM4: {
				if (this.state == 60) {
					// Moving left wraps from a to z, resets the country row to the first entry,
					// and keeps `letterIndex` within the 26 rows of `countries`.
					this.letterIndex = ((this.letterIndex <= 0) ? 25 : (this.letterIndex - 1));
					this.countryIndex = 0;
					return;
				}
				break;
			}
			case FIRE:
			// The centre key and the fire action both confirm the current screen.
			case KEY_NUM5: {
				this.handleSelect();
				return;
			}
			default: {
				// On the scorecard notice, -6 matches the "Continue" label drawn at the left and
				// fetches the scores, and -7 matches "Back" at the right.
				if (keyCode == -6 && this.state == 14) {
					this.fetchGlobalScores();
					return;
				}
				if (keyCode == -7 && this.state == 14) {
					this.state = 2;
					return;
				}
				// On the submit prompt, -6 is "Yes": it marks the form for submission and opens
				// it.
				if (keyCode == -6 && this.state == 29) {
					this.ship.userForm.submitScore = true;
					this.ship.display.setCurrent(this.ship.userForm);
					return;
				}
				if (keyCode == -7 && this.state == 29) {
					// "No": when the score beats none of the five stored top scores, nothing is
					// saved. Otherwise the form and the score table are saved before returning to
					// the menu.
					if (this.ship.scores.topScores[0] >= this.ship.battleCanvas.score
							&& this.ship.scores.topScores[1] >= this.ship.battleCanvas.score
							&& this.ship.scores.topScores[2] >= this.ship.battleCanvas.score
							&& this.ship.scores.topScores[3] >= this.ship.battleCanvas.score
							&& this.ship.scores.topScores[4] >= this.ship.battleCanvas.score) {
						this.state = 2;
					} else {
						this.ship.userForm.save();
						this.ship.scores.save();
						this.state = 2;
					}
					return;
				}
				// In any other state -6 confirms, like the centre key.
				if (keyCode == -6) {
					this.handleSelect();
					return;
				}
				break;
			}
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Downloads the global scorecard for the stored name and email and parses it. Any failure
	 * (connection, reading or a null form value) sends the canvas back to the main menu.
	 */
	private void fetchGlobalScores() {
		try {
			this.responseText = "";
			// `"" + value` turns a null name or email into the text "null" before encoding.
			final String url = "http://www.examplesoft.example/backend/globalhighscore1.asp?game=BattleShip&name="
					+ encode("" + this.ship.userForm.name) + "&email=" + encode("" + this.ship.userForm.email);
			final HttpConnection httpConnection = (HttpConnection) Connector
					.open(url);
			final InputStream input = httpConnection
					.openInputStream();
			httpConnection.getLength();
			httpConnection.getResponseCode();
			int read;
			// Reads byte by byte and turns each byte into one char, so multi-byte UTF-8 text
			// arrives as several Latin-1 chars.
			while ((read = input.read()) != -1) {
				this.responseText = this.responseText + (char) read;
			}
			input.close();
			httpConnection.close();
			this.parseScores();
		} catch (Exception e) {
			this.state = 2;
			e.printStackTrace();
		}
	}

	// Percent-encodes a value for use as a URL query parameter.
	static String encode(final String value) throws UnsupportedEncodingException {
		// Works on UTF-8 bytes. Letters, digits and - _ . ~ pass through, and every other byte
		// becomes %XX in upper-case hex. Example: space gives "%20", byte 0x0A gives "%0A" through
		// the padding zero, and "é" gives "%C3%A9".
		final byte[] bytes = value.getBytes("UTF-8");
		final StringBuffer out = new StringBuffer();
		for (int i = 0; i < bytes.length; ++i) {
			// Masking removes the sign Java gives bytes at or above 0x80, so they encode as 80 to
			// FF.
			final int c = bytes[i] & 0xFF;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '_' || c == '.' || c == '~') {
				out.append((char) c);
			} else {
				out.append('%');
				if (c < 16) {
					out.append('0');
				}
				out.append(Integer.toHexString(c).toUpperCase());
			}
		}
		return out.toString();
	}

	/**
	 * Expects entries separated by "~~", with the entry count after the first '{' and running to
	 * the end of the reply.
	 */
	private void parseScores() {
		try {
			// Example: "A~~B~~C~~{3" gives count 3. Without a '{', the whole reply is parsed as a
			// number, and that failure is caught with the state left unchanged.
			this.scoreCount = Integer.parseInt(this.responseText.substring(this.responseText
					.indexOf('{') + 1, this.responseText.length()));
			this.globalScores = new String[this.scoreCount];
			int entry = 0;
			// In the example, "A" goes to slot 0 and "B" to slot 1. Reaching slot 2 switches to
			// the scorecard state and shows the menu canvas. "C" then fills slot 2, and the
			// leftover "{3" has no separator, which ends the loop.
			while (this.responseText.indexOf("~~") != -1) {
				this.globalScores[entry] = this.responseText.substring(0, this.responseText
						.indexOf("~~"));
				this.responseText = this.responseText
						.substring(this.responseText.indexOf("~~") + 2);
				// `entry` stops at the last slot, so extra entries overwrite that slot. With a
				// count of 1 the index never moves, so this switch is not reached.
				if (entry < this.scoreCount - 1) {
					++entry;
					if (entry == this.scoreCount - 1) {
						this.state = 28;
						this.ship.display.setCurrent(this.ship.menuCanvas);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Confirms the current screen. Most states map to their next state, and a few hand the display
	 * to another screen of the midlet.
	 */
	private void handleSelect() {
		switch (this.state) {
		case 1: {
			this.state = 2;
			break;
		}
		case 2: {
			// Main menu index i goes to state i + 10. Example: "Top Score", index 3, gives state
			// 13.
			this.state = this.selectedIndex + 10;
			if (this.state == 10) {
				// Choosing "Start Game" resets the shared menu index, so the pause menu later
				// opens on its first row.
				this.selectedIndex = 0;
				return;
			}
			break;
		}
		case 3: {
			// Pause menu index i goes to state i + 20: continue, new game, main menu or exit.
			this.state = this.selectedIndex + 20;
			break;
		}
		case 10: {
			// Multiplayer stops the music (unless sound is off) and opens the multiplayer screen
			// with `joinMode` 0. The state stays 10, so returning to this canvas shows the mode
			// choice again.
			if (this.modeSelected == 0) {
				try {
					if (this.soundOff == 0) {
						this.player.stop();
					}
				} catch (Exception ignored) {
				}
				this.ship.joinMode = 0;
				this.ship.controller.mode = 4;
				this.ship.display.setCurrent(this.ship.multiplayerScreen);
				break;
			}
			this.state = 31;
			break;
		}
		case 11: {
			this.state = 2;
			break;
		}
		case 13: {
			this.state = 2;
			break;
		}
		case 15: {
			this.state = 2;
			break;
		}

		case 18: {
			this.state = 50;
			break;
		}
		case 25: {
			// The post-game chain: statistics (25), then rank (26), then the submit prompt (29).
			this.state = 26;
			break;
		}
		case 26: {
			this.state = 29;
			break;
		}
		case 28: {
			this.state = 2;
			break;
		}
		case 31: {
			try {
				if (this.soundOff == 0) {
					this.player.stop();
				}
			} catch (Exception ignored) {
			}
			// Clears the flag after `startGame`, so it ends false whatever `startGame` set. A
			// later pause can then mark the game as in progress.
			this.ship.battleCanvas.resetBoard();
			this.ship.battleCanvas.startGame();
			this.ship.controller.mode = 1;
			this.ship.battleCanvas.gameInProgress = false;
			this.ship.display.setCurrent(this.ship.battleCanvas);

			break;
		}
		case 60: {
			// Stores the chosen country and builds the user record as name, email and country,
			// each followed by "::". Example: "x::y::Chile::".
			this.ship.userForm.country = this.countries[this.letterIndex][this.countryIndex];
			this.ship.userForm.save();
			this.ship.scores.userRecord = (this.ship.userForm.name + "::"
					+ this.ship.userForm.email + "::" + this.ship.userForm.country + "::");
			this.ship.scores.save();
			// Set by "Yes" on the submit prompt. The score goes to the submitter screen; otherwise
			// the canvas returns to the main menu.
			if (this.ship.userForm.submitScore) {
				this.ship.controller.mode = 3;
				this.ship.scoreSubmitter.submit(this.ship.userForm.entryId,
						this.ship.userForm.name);
				this.ship.display.setCurrent(this.ship.scoreSubmitter);
			} else {
				this.state = 2;
			}
			break;
		}
		}
	}

	/**
	 * Restarts the intro music when sound is on, except on the splash, country, submit, battle
	 * list, mode selection and statistics screens. It then repaints.
	 */
	public final void resumeMusic() {
		try {
			if (this.soundOff == 0 && this.state != 0 && this.state != 60
					&& this.state != 29 && this.state != 31 && this.state != 10
					&& this.state != 25) {
				this.player.start();
			}
		} catch (Exception ignored) {
		}
		this.repaint();
	}

	/**
	 * Chosen letter, 0 to 25. It indexes both `alphabet` and `countries`.
	 */
	int letterIndex;
	/**
	 * Row within `countries[letterIndex]`. It resets to 0 whenever the letter changes.
	 */
	int countryIndex;
	String[][] countries;
	String[] alphabet = { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p",
			"q", "r", "s", "t", "u", "v", "w", "x", "y", "z" };

}
