/**
 * One ship of a fleet. Its text is five digits, owner, x, y, length and 1 when horizontal, then
 * ';', and the constructor taking a String reads it back.
 */
public final class Ship {

	/**
	 * The player whose sea the ship lies in, 0 or 1.
	 */
	int owner;
	int x;
	int y;
	int length;
	boolean horizontal;

	public Ship(final int owner, final int x, final int y, final int length,
			final boolean horizontal) {
		this.owner = owner;
		this.x = x;
		this.y = y;
		this.length = length;
		this.horizontal = horizontal;
	}

	/**
	 * Reads only the first five characters, so the trailing ';' is optional. "10011;" gives owner
	 * 1 at (0, 0), length 1, horizontal.
	 */
	public Ship(final String text) {
		this(text.charAt(0) - '0', text.charAt(1) - '0', text.charAt(2) - '0',
				text.charAt(3) - '0', text.charAt(4) == '1');
	}

	// Cell i is x = i % 10, y = i / 10.
	final boolean covers(final int cell) {
		final int cx = cell % 10;
		final int cy = cell / 10;
		if (this.horizontal) {
			// A horizontal ship at x 2, y 3 with length 3 covers cells 32, 33 and 34.
			return cy == this.y && cx >= this.x && cx < this.x + this.length;
		}
		return cx == this.x && cy >= this.y && cy < this.y + this.length;
	}

	public String toString() {
		// Each field is written as a single digit, so coordinates and lengths must stay below 10
		// for the String constructor to read the text back.
		return "" + this.owner + this.x + this.y + this.length + (this.horizontal ? 1 : 0) + ";";
	}
}
