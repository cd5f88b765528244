/*
 * Exposes StateStore's store and restore through protected methods, passing writeState's stream on
 * to store.
 */
package sum.jli.instrumentor;

import java.io.IOException;
import java.io.ObjectOutputStream;

import sum.util.StateStore;

public final class PersistentState extends StateStore {

	protected void writeState(
		ObjectOutputStream streamInstance) {
		store(streamInstance);
	}

	protected void restoreState() throws IOException {
		restore();
	}

}
