package sum.util;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Sends NetworkMessages on the object stream of the current node-manager connection. store hands
 * in the stream of a new connection; restore closes it when the connection ends.
 */
public class StateStore {

	private ObjectOutputStream stream;

	protected synchronized void store(ObjectOutputStream stream) {
		this.stream = stream;
	}

	protected synchronized void restore() throws IOException {
		ObjectOutputStream old = stream;
		stream = null;
		if (old != null) {
			old.close();
		}
	}

	public synchronized void sendMessage(NetworkMessage message) throws IOException {
		if (stream == null) {
			throw new IOException("not connected");
		}
		stream.writeObject(message);
		stream.flush();
		stream.reset();
	}

	public void send(NetworkMessage message) throws IOException {
		sendMessage(message);
	}
}
