/*
 * Stand-in for the node manager, a separate program of the product that is not part of this
 * repository. It is no licence server: it refuses every licence request and has no way to approve
 * one.
 *
 * Start: java -cp target/classes stubs/NodeManager.java <port>
 * It listens on 127.0.0.1:<port> (the agent's SRV/PORT), prints every NetworkMessage it receives,
 * answers each licence request ("Hello A", "pls_co...") with "r_pls_co,-1" and nothing else, and
 * sends each line typed on its standard input to the connected agents as a NetworkMessage
 * (for example "Analysis Off", "Analysis On", "Threads Dump", "findDeadLock", "findDL,ui").
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sum.util.NetworkMessage;

public class NodeManager {

	private static final String REFUSAL = "r_pls_co,-1";

	private static final List<ObjectOutputStream> agents = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("node manager stand-in listening on 127.0.0.1:" + port);
		Thread console = new Thread(NodeManager::readConsole, "console");
		console.setDaemon(true);
		console.start();
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket), "agent " + socket.getPort()).start();
		}
	}

	private static void serve(Socket socket) {
		ObjectOutputStream out = null;
		try {
			// output first: the peer's ObjectInputStream waits for this stream header
			out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			agents.add(out);
			while (true) {
				Object o = in.readObject();
				if (!(o instanceof NetworkMessage)) {
					continue;
				}
				String message = ((NetworkMessage) o).getMessageContent();
				System.out.println("< " + message);
				if (message.equals("Hello A") || message.startsWith("pls_co")) {
					send(out, REFUSAL);
				}
			}
		} catch (IOException | ClassNotFoundException e) {
			System.out.println("agent connection closed: " + e);
		} finally {
			agents.remove(out);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static void send(ObjectOutputStream out, String text) throws IOException {
		synchronized (out) {
			out.writeObject(new NetworkMessage(text));
			out.flush();
		}
		System.out.println("> " + text);
	}

	private static void readConsole() {
		try {
			BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = console.readLine()) != null) {
				if (agents.isEmpty()) {
					System.out.println("no agent connected");
				}
				for (ObjectOutputStream out : agents) {
					try {
						send(out, line);
					} catch (IOException e) {
						System.out.println("not sent: " + e);
					}
				}
			}
		} catch (IOException e) {
			System.out.println("console closed: " + e);
		}
	}
}
