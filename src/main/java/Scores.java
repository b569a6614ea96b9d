/*
 * Keeps the local top five, the battle counts, the rank and the last user's details in record 1 of
 * the record store "scores". The constructor reads fields in the order save writes them: five
 * ints, battles, battlesWon, rank, then the user record as UTF. On a failure the stack trace is
 * printed, and fields read before it keep their values.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class Scores {

	int[] topScores = new int[5];
	int battles;
	int battlesWon;
	int rank;
	/**
	 * name::email::country:: of the last user, or empty.
	 */
	String userRecord = "";

	public Scores() {
		try {
			final RecordStore store = RecordStore.openRecordStore("scores", true);
			// An empty store, as on first run, leaves every counter at zero and the user record
			// empty.
			if (store.getNumRecords() > 0) {
				final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store
						.getRecord(1)));
				for (int i = 0; i < 5; ++i) {
					this.topScores[i] = in.readInt();
				}
				this.battles = in.readInt();
				this.battlesWon = in.readInt();
				this.rank = in.readInt();
				this.userRecord = in.readUTF();
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final void save() {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < 5; ++i) {
				out.writeInt(this.topScores[i]);
			}
			out.writeInt(this.battles);
			out.writeInt(this.battlesWon);
			out.writeInt(this.rank);
			out.writeUTF(this.userRecord);
			final byte[] data = bytes.toByteArray();
			final RecordStore store = RecordStore.openRecordStore("scores", true);
			// Record 1 is overwritten once it exists, so save never adds a second record.
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
