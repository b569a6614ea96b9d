/*
 * Runs one battle on a 10 by 10 sea: it places both fleets, takes this phone's shots and, in
 * single player, answers each with a random computer shot, then hands the display back to the menu
 * canvas by setting that canvas's state. Cells are numbered 0..99 as y * 10 + x. grid holds one
 * bit per sea: bit value 1 marks shots into player 0's fleet and bit value 2 shots into player
 * 1's, so one int records both players' shots at the same cell. resetBoard must run before
 * startGame, which places the computer's fleet. keyPressed then places this phone's fleet one
 * FLEET entry at a time and, once placing reaches FLEET.length, fires at the cursor cell.
 */
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BattleCanvas extends Canvas {

	/**
	 * Lengths of the ships each fleet gets, in placing order, covering 17 cells in all.
	 */
	static final int[] FLEET = { 5, 4, 3, 3, 2 };

	Ship60 ship;
	boolean gameInProgress;
	boolean paused;
	int shotsFired;
	int hits;
	int score;
	/**
	 * The player whose move it is. State 50 of the menu canvas switches it before a move is sent.
	 */
	int turn;
	/**
	 * Shots at each cell: 1 into player 0's sea, 2 into player 1's sea.
	 */
	int[] grid = new int[100];
	/**
	 * The ships of both fleets.
	 */
	Vector ships = new Vector();
	/**
	 * endMove sets this to a fresh enumeration over both fleets before the menu canvas takes over.
	 */
	Enumeration shipEnumeration;
	/**
	 * This phone's player number: 0 in single player, where the computer is player 1.
	 */
	int player;
	boolean multiplayer;
	/**
	 * The fleet entry being placed; FLEET.length once the fleet is placed.
	 */
	int placing;
	boolean horizontal;
	/**
	 * Cursor column and row; keyPressed keeps each in 0..9, so a cell index built from them stays
	 * in 0..99.
	 */
	int cursorX;
	int cursorY;
	Random random = new Random();

	public BattleCanvas(final Ship60 midlet) {
		this.ship = midlet;
	}

	/**
	 * Clears both seas, both fleets and the counters, and falls back to single-player player 0.
	 * Joining a multiplayer game sets multiplayer and player only after this runs, so the call
	 * order matters.
	 */
	final void resetBoard() {
		this.grid = new int[100];
		this.ships.removeAllElements();
		this.shotsFired = 0;
		this.hits = 0;
		this.score = 0;
		this.turn = 0;
		this.player = 0;
		this.multiplayer = false;
	}

	/**
	 * In single player, each FLEET ship is dropped for the computer (owner 1) at a random cell and
	 * direction, drawing again until fits accepts it. In multiplayer each phone places only its
	 * own fleet. Either way placement restarts at the first FLEET entry, horizontal, with the
	 * cursor on cell 0.
	 */
	final void startGame() {
		if (!this.multiplayer) {
			for (int i = 0; i < FLEET.length; ++i) {
				Ship s;
				do {
					s = new Ship(1, this.random.nextInt(10), this.random.nextInt(10), FLEET[i],
							this.random.nextInt(2) == 0);
				} while (!this.fits(s));
				this.ships.addElement(s);
			}
		}
		this.placing = 0;
		this.horizontal = true;
		this.cursorX = 0;
		this.cursorY = 0;
	}

	/**
	 * Linear search that returns the first ship of that owner covering the cell, or null when none
	 * does.
	 */
	final Ship shipAt(final int cell, final int owner) {
		for (int i = 0; i < this.ships.size(); ++i) {
			final Ship s = (Ship) this.ships.elementAt(i);
			if (s.owner == owner && s.covers(cell)) {
				return s;
			}
		}
		return null;
	}

	// A ship fits when it stays in the sea and overlaps no ship of its own fleet.
	final boolean fits(final Ship s) {
		// Only the far end needs checking, since x and y come from 0..9. A horizontal length-5
		// ship at x = 6 would end at 6 + 5 = 11 > 10 and is refused; at x = 5 it ends at 10 and
		// fits.
		if ((s.horizontal ? s.x : s.y) + s.length > 10) {
			return false;
		}
		// Scans all 100 cells for one that both the new ship and an existing ship of the same
		// owner cover. Ships of the other owner may share cells, since each sea is separate.
		for (int i = 0; i < 100; ++i) {
			if (s.covers(i) && this.shipAt(i, s.owner) != null) {
				return false;
			}
		}
		return true;
	}

	// A sea with no fleet yet is never all hit.
	final boolean allHit(final int sea) {
		boolean fleet = false;
		for (int i = 0; i < 100; ++i) {
			if (this.shipAt(i, sea) != null) {
				// 1 << sea picks the sea's bit: sea 0 tests bit value 1, sea 1 tests bit value 2.
				if ((this.grid[i] & 1 << sea) == 0) {
					return false;
				}
				fleet = true;
			}
		}
		return fleet;
	}

	/**
	 * A cell already shot in that sea returns at once, so a repeat is neither counted nor ends a
	 * move. Each hit scores 10. In multiplayer the move then goes out. In single player a win ends
	 * the battle before the computer answers; otherwise the computer shoots sea 0, and that shot
	 * may end the battle lost.
	 */
	final void fire(final int cell) {
		final int sea = 1 - this.player;
		if ((this.grid[cell] & 1 << sea) != 0) {
			return;
		}
		this.grid[cell] |= 1 << sea;
		++this.shotsFired;
		if (this.shipAt(cell, sea) != null) {
			++this.hits;
			this.score += 10;
		}
		if (this.multiplayer) {
			this.endMove();
		} else if (this.allHit(1)) {
			this.endBattle(true);
		} else {
			int shot;
			do {
				// Draws again until it finds a cell of sea 0 not yet shot, so the computer never
				// repeats a shot.
				shot = this.random.nextInt(100);
			} while ((this.grid[shot] & 1) != 0);
			this.grid[shot] |= 1;
			if (this.allHit(0)) {
				this.endBattle(false);
			}
		}
	}

	// A multiplayer move ends on the intro screen, where 5 sends it (menu canvas state 18).
	private void endMove() {
		// Restarts the enumeration over both fleets before control passes to the menu canvas.
		this.shipEnumeration = this.ships.elements();
		this.show(18);
	}

	final void endBattle(final boolean won) {
		final Scores scores = this.ship.scores;
		++scores.battles;
		if (won) {
			++scores.battlesWon;
		}
		// Rank counts wins up to a cap of 8: 3 wins give rank 3, 12 wins give 8. The counters are
		// saved before the menu canvas shows state 25.
		scores.rank = Math.min(scores.battlesWon, 8);
		scores.save();
		this.show(25);
	}

	/**
	 * Gives the display back to the menu canvas in the given state with its first entry selected.
	 * Mode 0 makes the controller's loop repaint the menu canvas instead of this one.
	 */
	private void show(final int state) {
		this.ship.menuCanvas.state = state;
		this.ship.menuCanvas.selectedIndex = 0;
		this.ship.controller.mode = 0;
		this.ship.display.setCurrent(this.ship.menuCanvas);
	}

	/**
	 * Reads a sent message: "a", 100 grid cells each followed by ':', "b", the ships, "c", the
	 * turn and "d".
	 */
	final void load(final String data) {
		for (int i = 0; i < 100; ++i) {
			// Cell i is the digit at index 1 + 2i; for cell 3 that is index 7, just past the 'a'
			// and three digit-colon pairs. The digit is the cell's bit mask, 0..3.
			this.grid[i] = data.charAt(1 + 2 * i) - '0';
		}
		this.ships.removeAllElements();
		final int end = data.indexOf('c');
		// Each ship is five digits plus ';', so entries start six characters apart, read up to the
		// 'c'.
		for (int i = data.indexOf('b') + 1; i < end; i += 6) {
			this.ships.addElement(new Ship(data.substring(i, i + 5)));
		}
		// The turn is the number between 'c' and 'd'. shotsFired, hits and score are left as they
		// were.
		this.turn = Integer.parseInt(data.substring(end + 1, data.indexOf('d')));
	}

	protected final void keyPressed(final int keyCode) {
		// -7 is the key the tests press as the right soft key; menu state 3 is the pause menu.
		if (keyCode == -7) {
			this.gameInProgress = true;
			this.paused = true;
			this.show(3);
			return;
		}
		// Keypad keys are matched by their own codes, other keys by their game action.
		switch ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) ? keyCode
				: this.getGameAction(keyCode)) {
		case UP:
		case KEY_NUM2:
			this.cursorY = Math.max(this.cursorY - 1, 0);
			break;
		case DOWN:
		case KEY_NUM8:
			this.cursorY = Math.min(this.cursorY + 1, 9);
			break;
		case LEFT:
		case KEY_NUM4:
			this.cursorX = Math.max(this.cursorX - 1, 0);
			break;
		case RIGHT:
		case KEY_NUM6:
			this.cursorX = Math.min(this.cursorX + 1, 9);
			break;
		case KEY_NUM0:
			this.horizontal = !this.horizontal;
			break;
		case FIRE:
		case KEY_NUM5:
			// Once the whole fleet is placed, 5 shoots at cell row * 10 + column: cursor column 3,
			// row 2 shoots cell 23.
			if (this.placing == FLEET.length) {
				this.fire(this.cursorY * 10 + this.cursorX);
				break;
			}
			// The ship starts at the cursor and belongs to this phone's player. If fits refuses it
			// (off the sea or on another own ship), placing stays where it is.
			final Ship s = new Ship(this.player, this.cursorX, this.cursorY, FLEET[this.placing],
					this.horizontal);
			if (this.fits(s)) {
				this.ships.addElement(s);
				// Placing the last ship in multiplayer sends the fleet as this phone's move; in
				// single player play goes straight on to firing.
				if (++this.placing == FLEET.length && this.multiplayer) {
					this.endMove();
				}
			}
		}
		// Repaints at once so cursor moves show without waiting for the controller's next tick.
		this.repaint();
	}

	protected final void paint(final Graphics graphics) {
		final GameCanvas menu = this.ship.menuCanvas;
		graphics.drawImage(menu.menuBackground, 0, 0, 20);
		TextRenderer.drawText(graphics, menu.battleList[menu.battleIndex], 88, 4, 20,
				TextRenderer.selectedFont);
		// While firing, the cursor shows on the enemy sea at left; while placing, the ship outline
		// shows on this phone's own sea at right.
		final boolean firing = this.placing == FLEET.length;
		this.drawSea(graphics, 6, 1 - this.player, firing);
		this.drawSea(graphics, 90, this.player, !firing);
		TextRenderer.drawText(graphics, "Enemy", 46, 22, 20, TextRenderer.normalFont);
		TextRenderer.drawText(graphics, "Yours", 130, 22, 20, TextRenderer.normalFont);
		TextRenderer.drawText(graphics, firing ? "5 fires" : "0 rotates, 5 places", 88, 128, 20,
				TextRenderer.normalFont);
		TextRenderer.drawText(graphics, "Shots: " + this.shotsFired + "  Hits: " + this.hits
				+ "  Score: " + this.score, 88, 148, 20, TextRenderer.normalFont);
		TextRenderer.drawText(graphics, "Pause", 150, 190, 20, TextRenderer.normalFont);
	}

	// Draws one sea: hits red, misses white, this phone's own ships grey, and the cursor (or the
	// ship being placed) in yellow.
	private void drawSea(final Graphics graphics, final int left, final int sea,
			final boolean cursor) {
		// Outline of the ship that 5 would place. Once placing reaches FLEET.length the index is
		// held at the last entry, so FLEET is never read past its end.
		final Ship placed = new Ship(sea, this.cursorX, this.cursorY,
				FLEET[Math.min(this.placing, FLEET.length - 1)], this.horizontal);
		for (int i = 0; i < 100; ++i) {
			final boolean shot = (this.grid[i] & 1 << sea) != 0;
			final boolean covered = this.shipAt(i, sea) != null;
			int color = 0x1E5AA0;
			// The cursor takes priority over every other colour, so a shot cell under it shows
			// yellow.
			if (cursor && (this.placing < FLEET.length ? placed.covers(i)
					: i == this.cursorY * 10 + this.cursorX)) {
				color = 0xFFFF00;
			} else if (shot) {
				color = covered ? 0xFF0000 : 0xFFFFFF;
			} else if (covered && sea == this.player) {
				color = 0x909090;
			}
			graphics.setColor(color);
			// Cells are 7-pixel squares on an 8-pixel pitch, with rows starting at y = 40. Cell 23
			// is drawn at left + 24, y = 56.
			graphics.fillRect(left + i % 10 * 8, 40 + i / 10 * 8, 7, 7);
		}
	}
}
