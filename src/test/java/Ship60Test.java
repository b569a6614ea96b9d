/*
 * Drives the whole MIDlet in MicroEmulator's headless host through its menus, battles, score
 * submission and multiplayer relay, with an in-process HTTP server answering every request. The
 * proxy properties send the game's HTTP connections to that server, whatever host the URLs name.
 * The tests run in name order and share one MIDlet. Each therefore starts from the screen, battle
 * and record-store contents the previous one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

/**
 * The jobs of the game, run in MicroEmulator's headless host in this order, one after another,
 * with the server's stand-in on a free port behind the proxy settings.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Ship60Test {

	/**
	 * Directions and fire are sent as keypad digits, which the handlers match directly; -7 is the
	 * code BattleCanvas pauses on.
	 */
	static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
			RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static HttpServer server;
	static Ship60 ship;
	static GameCanvas menu;
	static BattleCanvas battle;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the proxy setting.
		server = ScoreServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		System.setProperty("java.awt.headless", "true");
		// Ship60 is launched by class name, and the running instance is then fetched from the
		// bridge.
		Headless.main(new String[] { "--appclassloader", "system", "Ship60" });
		ship = (Ship60) MIDletBridge.getCurrentMIDlet();
		menu = ship.menuCanvas;
		battle = ship.battleCanvas;
	}

	// Keys go to the live screen through the phone's event queue, and wait until it has handled
	// them.
	static void press(final int... keys) throws InterruptedException {
		for (final int key : keys) {
			MIDletBridge.getMIDletAccess(ship).getDisplayAccess().keyPressed(key);
		}
		// callSerially queues the flag setter behind the key events, so the wait ends once they
		// have been handled. After 50 tries of 100 ms it gives up without failing.
		final boolean[] done = { false };
		ship.display.callSerially(() -> done[0] = true);
		for (int i = 0; i < 50 && !done[0]; ++i) {
			Thread.sleep(100);
		}
	}

	// The controller's repaints run the states that act inside paint.
	static void await(final int state) throws InterruptedException {
		// Polls for about five seconds, then fails if the state still differs.
		for (int i = 0; i < 50 && menu.state != state; ++i) {
			Thread.sleep(100);
		}
		assertEquals(state, menu.state);
	}

	// Opens main menu entry index with 5.
	static void open(final int index) throws InterruptedException {
		// Jumps straight to the main menu with the entry selected, without navigating to it.
		menu.state = 2;
		menu.selectedIndex = index;
		ship.controller.mode = 0;
		ship.display.setCurrent(menu);
		press(FIRE);
	}

	// The x range of the white text that a screen shows, which must sit centred on the screen.
	static void assertCentred() {
		final Image image = Image.createImage(176, 208);
		menu.paint(image.getGraphics());
		final int[] row = new int[176];
		int left = 176, right = -1;
		for (int y = 0; y < 208; ++y) {
			image.getRGB(row, 0, 176, 0, y, 176, 1);
			for (int x = 0; x < 176; ++x) {
				// Only pure white pixels count, matching drawText's colour, so any pure white in
				// the background art would widen the range.
				if ((row[x] & 0xFFFFFF) == 0xFFFFFF) {
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
			}
		}
		assertTrue(left > 0 && right < 175);
		// For a span centred on 176 pixels, left + right is 175 (for example 20 to 155). The check
		// allows the sum to be off by up to 6.
		assertTrue(Math.abs(left + right - 175) <= 6);
	}

	@Test
	public void t01StartLoadsThenIntroThenMainMenuWithMusic() throws Exception {
		// State 1 follows loading; the music starts once the controller sees the menu canvas
		// become live.
		await(1);
		for (int i = 0; i < 10 && menu.player.getState() != Player.STARTED; ++i) {
			Thread.sleep(100);
		}
		assertEquals(Player.STARTED, menu.player.getState());
		press(LEFT_SOFT);
		assertEquals(2, menu.state);
	}

	@Test
	public void t02MainMenuWrapsAndOpensEntries() throws Exception {
		menu.selectedIndex = 0;
		// UP from entry 0 wraps to 6, the last of seven entries.
		press(UP);
		assertEquals(6, menu.selectedIndex);
		press(DOWN);
		assertEquals(0, menu.selectedIndex);
		press(DOWN, FIRE);
		assertEquals(11, menu.state);
	}

	@Test
	public void t03InstructionsAndAboutAreCentredAndReturn() throws Exception {
		open(1);
		assertCentred();
		press(FIRE);
		assertEquals(2, menu.state);
		open(5);
		assertEquals(15, menu.state);
		assertCentred();
		press(FIRE);
		assertEquals(2, menu.state);
	}

	@Test
	public void t04SoundTogglesLabelAndPlayer() throws Exception {
		open(2);
		await(2);
		assertEquals("Sound OFF", menu.mainMenu[2]);
		assertFalse(menu.player.getState() == Player.STARTED);
		open(2);
		await(2);
		assertEquals("Sound ON", menu.mainMenu[2]);
		assertEquals(Player.STARTED, menu.player.getState());
	}

	@Test
	public void t05TopScoreShowsTheStoredScores() throws Exception {
		// A fresh Scores reads the record store, which holds no battle yet, so the best score is
		// 0.
		assertEquals(0, new Scores().topScores[0]);
		open(3);
		assertEquals(13, menu.state);
		menu.paint(Image.createImage(176, 208).getGraphics());
		press(FIRE);
		assertEquals(2, menu.state);
	}

	@Test
	public void t10SingleplayerBattleStartsFromTheList() throws Exception {
		open(0);
		assertEquals(10, menu.state);
		// The four moves end two entries down in state 10, and 5 there opens the battle list,
		// state 31.
		press(DOWN, DOWN, UP, DOWN, FIRE);
		assertEquals(31, menu.state);
		press(UP);
		assertEquals(2, menu.battleIndex);
		press(DOWN, DOWN, FIRE);
		assertSame(battle, ship.display.getCurrent());
		assertEquals(1, ship.controller.mode);
		// Five ships means only the computer's fleet exists so far, one per FLEET entry.
		assertEquals(5, battle.ships.size());
	}

	@Test
	public void t11PlacingRefusesOffSeaAndOverlapAndRotates() throws Exception {
		// Ten RIGHT presses stop at column 9, where the horizontal length-5 ship would end at 14,
		// so 5 places nothing. Rotated to vertical from row 0, it ends at 5 and fits.
		press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
		assertEquals(0, battle.placing);
		press(Canvas.KEY_NUM0, FIRE);
		assertEquals(1, battle.placing);
		// The vertical length-4 ship at the same cell would overlap the first one, so placing
		// stays at 1 until LEFT moves it to column 8.
		press(FIRE);
		assertEquals(1, battle.placing);
		press(LEFT, FIRE);
		assertEquals(2, battle.placing);
		// The last three ships go vertical in columns 7, 6 and 5, starting from row 0.
		press(LEFT, FIRE, LEFT, FIRE, LEFT, FIRE);
		assertEquals(5, battle.placing);
	}

	@Test
	public void t12FiringCountsHitsAndMissesOnce() throws Exception {
		// An added enemy ship on cells 0 and 1 of sea 1 makes the shot at cell 0 a sure hit.
		battle.ships.addElement(new Ship(1, 0, 0, 2, true));
		press(UP, UP, UP, UP, UP, UP, UP, UP, UP, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT,
				LEFT, LEFT, LEFT, FIRE);
		assertEquals(1, battle.shotsFired);
		assertEquals(1, battle.hits);
		assertEquals(10, battle.score);
		// A second shot at the same cell is ignored, so shotsFired stays 1.
		press(FIRE);
		assertEquals(1, battle.shotsFired);
		// Cell 91 may hold one of the computer's random ships, so the expected hit count is worked
		// out from the board.
		final boolean hit = battle.shipAt(1 + 9 * 10, 1) != null;
		press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, RIGHT, FIRE);
		assertEquals(2, battle.shotsFired);
		assertEquals(hit ? 2 : 1, battle.hits);
		// Each counted shot drew one computer shot, so bit value 1 is set in exactly two cells.
		int shotsAtMe = 0;
		for (int i = 0; i < 100; ++i) {
			shotsAtMe += battle.grid[i] & 1;
		}
		assertEquals(2, shotsAtMe);
	}

	@Test
	public void t13PauseMenuContinuesOrLeaves() throws Exception {
		// The right soft key opens the pause menu and sets controller mode 0.
		press(RIGHT_SOFT);
		assertEquals(3, menu.state);
		assertEquals(0, ship.controller.mode);
		// UP from entry 0 wraps to 3, so the pause menu has four entries; DOWN wraps back to 0,
		// whose 5 continues the battle with its counts kept.
		press(UP);
		assertEquals(3, menu.selectedIndex);
		press(DOWN, FIRE);
		for (int i = 0; i < 50 && ship.controller.mode != 1; ++i) {
			Thread.sleep(100);
		}
		assertSame(battle, ship.display.getCurrent());
		assertEquals(2, battle.shotsFired);
		press(RIGHT_SOFT);
		// Entry 1 leaves the battle for state 10, and the test expects gameInProgress cleared.
		press(DOWN, FIRE);
		await(10);
		assertFalse(battle.gameInProgress);
		// Entry 2 of the pause menu, set directly, leads back to the main menu.
		menu.state = 3;
		menu.selectedIndex = 2;
		press(FIRE);
		await(2);
	}

	@Test
	public void t14FleetAllHitEndsTheBattleAndSavesTheScore() throws Exception {
		battle.resetBoard();
		battle.ships.addElement(new Ship(1, 0, 0, 5, true));
		battle.ships.addElement(new Ship(0, 0, 0, 5, true));
		battle.placing = 5;
		// The computer's only cell left to shoot is the last of this phone's fleet.
		Arrays.fill(battle.grid, 1);
		battle.grid[4] = 0;
		battle.score = 170;
		battle.fire(50);
		assertEquals(1, ship.scores.battles);
		assertEquals(0, ship.scores.battlesWon);
		battle.grid = new int[100];
		// Value 2 marks cells 0 to 3 of sea 1 as shot, so the shot at cell 4 hits the enemy's last
		// cell and wins before the computer answers. One win gives rank 1.
		battle.grid[0] = battle.grid[1] = battle.grid[2] = battle.grid[3] = 2;
		battle.fire(4);
		assertEquals(2, ship.scores.battles);
		assertEquals(1, ship.scores.battlesWon);
		assertEquals(1, ship.scores.rank);
		assertEquals(25, menu.state);
		press(FIRE, FIRE);
		assertEquals(29, menu.state);
		press(RIGHT_SOFT);
		assertEquals(2, menu.state);
		// The winning hit lifts the score from 170 to 180, and the screens from state 25 to 29
		// stored it as the best score.
		assertEquals(180, new Scores().topScores[0]);
	}

	@Test
	public void t20SubmitPromptSendsTheScoreWithTheUser() throws Exception {
		final UserForm form = ship.userForm;
		menu.state = 29;
		press(LEFT_SOFT);
		assertSame(form, ship.display.getCurrent());
		// Back returns to the submit prompt, state 29; the left soft key there opens the form
		// again.
		form.commandAction(new Command("Back", Command.BACK, 1), form);
		assertEquals(29, menu.state);
		press(LEFT_SOFT);
		form.nameField.setString("Ann");
		form.emailField.setString("ann@example.com");
		form.commandAction(form.ok, form);
		assertEquals(60, menu.state);
		// RIGHT, DOWN and 5 pick a country and start the submission, after which the saved record
		// joins name, email and country with '::'.
		press(RIGHT, DOWN, FIRE);
		assertEquals("Ann::ann@example.com::Bangladesh::", new Scores().userRecord);
		assertEquals("Ann", new UserForm(ship).nameField.getString());
		for (int i = 0; i < 50 && !ship.scoreSubmitter.done; ++i) {
			Thread.sleep(100);
		}
		// The submitter shows the server's reply body as it came.
		assertEquals("Global rank: 1", ship.scoreSubmitter.message);
		press(FIRE);
		assertEquals(2, menu.state);
		assertEquals(0, ship.controller.mode);
	}

	@Test
	public void t21GlobalScorecardListsTheServersBestTen() throws Exception {
		open(4);
		// On the global scorecard prompt, the right soft key backs out and the left soft key
		// fetches the list, state 28.
		press(RIGHT_SOFT);
		assertEquals(2, menu.state);
		open(4);
		press(LEFT_SOFT);
		assertEquals(28, menu.state);
		assertEquals(10, menu.globalScores.length);
		assertEquals("1. Ann 180", menu.globalScores[0]);
		press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, UP);
		assertEquals(4, menu.scrollOffset);
		press(FIRE);
		assertEquals(2, menu.state);
		// A port closed straight after binding has no listener, so the fetch fails and the menu
		// goes back to state 2.
		final ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		open(4);
		press(LEFT_SOFT);
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		assertEquals(2, menu.state);
		// A reply with fewer than ten rows, the last of them missing.
		final HttpContext three = server.createContext("/backend/globalhighscore1.asp", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("1. Ann 180~~2. -~~{3".getBytes());
			exchange.close();
		});
		open(4);
		press(LEFT_SOFT);
		server.removeContext(three);
		assertEquals(28, menu.state);
		// Painting a list with fewer than ten rows must not throw.
		menu.paint(Image.createImage(176, 208).getGraphics());
		press(FIRE);
	}

	@Test
	public void t30MultiplayerMovesGoThroughTheRelay() throws Exception {
		final MultiplayerScreen screen = ship.multiplayerScreen;
		open(0);
		press(UP, FIRE);
		assertSame(screen, ship.display.getCurrent());
		screen.gameField.setString("sea");
		screen.commandAction(screen.join, screen);
		// The relay holds nothing for a new game name, so this phone becomes player 0.
		assertEquals(0, battle.player);
		// Five presses of 5, with a DOWN between each, place the five ships horizontally in rows 0
		// to 4 from column 0. The last placement ends the move at state 18.
		press(FIRE, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE);
		assertEquals(18, menu.state);
		// 5 on state 18 sends the move, after which joinMode becomes 1 and step starts polling.
		press(FIRE);
		for (int i = 0; i < 50 && ship.joinMode != 1; ++i) {
			Thread.sleep(100);
		}
		// A later repaint of the menu canvas must not send the move again.
		menu.paint(Image.createImage(176, 208).getGraphics());
		final Client relay = new Client();
		final String sent = relay.send(new Hashtable(), relay.resolve("sea"));
		// The turn after 'c' is 1, the opponent's, so the relay now holds this phone's move.
		assertEquals("1d", sent.substring(sent.indexOf('c') + 1));
		// The opponent places a ship of one cell and fires at this phone's cell 0.
		final Hashtable move = new Hashtable();
		// The opponent's message sets cell 0 to 1, a shot into sea 0. It keeps the other 99 cells
		// and the ships from the sent text after its first cell's digit, adds a one-cell ship of
		// player 1 at (0, 0) and hands the turn to player 0.
		move.put("Data", "a1" + sent.substring(2, sent.indexOf('c')) + "10011;c0d");
		relay.send(move, relay.resolve("sea"));
		for (int i = 0; i < 50 && ship.controller.mode != 1; ++i) {
			Thread.sleep(100);
		}
		assertSame(battle, ship.display.getCurrent());
		assertEquals(1, battle.grid[0]);
		assertEquals(6, battle.ships.size());
		assertEquals("00051;", battle.ships.firstElement().toString());
		assertEquals("10011;", battle.ships.lastElement().toString());
		assertEquals(0, battle.turn);
	}

	@Test
	public void t31SentShotOnTheLastShipWinsTheBattle() throws Exception {
		final int won = ship.scores.battlesWon;
		// The cursor, left at row 4, moves up to cell 0, where the opponent's only ship lies. The
		// shot ends the move, and after 5 sends it, step finds sea 1 all hit and wins.
		press(UP, UP, UP, UP, FIRE);
		assertEquals(18, menu.state);
		press(FIRE);
		await(25);
		assertEquals(won + 1, ship.scores.battlesWon);
	}

	@Test
	public void t99ExitEndsTheMidlet() throws Exception {
		// Entry 6, the last main menu entry, exits: the controller loop stops and the bridge no
		// longer reports this MIDlet.
		open(6);
		for (int i = 0; i < 50 && ship.controller.running; ++i) {
			Thread.sleep(100);
		}
		assertFalse(ship.controller.running);
		assertNotSame(ship, MIDletBridge.getCurrentMIDlet());
	}
}
