import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

// A chat server that handles multiple connections at
// the same time.
//
// Starts a new thread for each connection you create.
public class ChatServer extends Thread {
	// A variable to hold the port number for the server.
	private int port;

	// The array list that holds all of the clients.
	private ArrayList<ChatServerClient> clients = new ArrayList<>();

	// Is the server running?
	private volatile boolean running;

	// The context.
	private Context context;

	// The server ID.
	private String serverID;

	// Constructor.
	public ChatServer(int port, Context context) {
		this.port = port;
		this.context = context;
		running = true;
		serverID = "";
	}

	// Get number of clients connected to this server.
	public int getClientCount() {
		// Read under the lock because client threads add and remove entries concurrently.
		synchronized (clients) {
			return clients.size();
		}
	}

	// A small interface to handle updating status/logs.
	public static interface Context {
		void logMessage(String msg);

		void logStatus(String stat);
	};

	// Send a message to every client.
	public void broadcast(ChatServerClient owner, String message) {
		if (owner == null) {
			context.logMessage(message);
			// A null owner marks a system message: it is logged bare but sent with the "[System]
			// :: " prompt, which clients split on.
			message = "[System] :: " + message;
		} else
			context.logMessage("[" + owner.getClientName() + "] " + message);

		// Held for the whole loop, so one slow send delays every other broadcast, join and leave.
		synchronized (clients) {
			for (ChatServerClient c : clients)
				c.send(message);
		}
	}

	// Tell every client the name of each connected client.
	public void wwhhoo(ChatServerClient owner) {
		context.logMessage("[" + owner.getClientName() + "] wwhhoo");
		String msg;
		synchronized (clients) {
			// Every name goes to every client, so 3 clients give 9 lines in total.
			for (ChatServerClient c : clients) {
				msg = "WWHHOO: " + c.getClientName();
				for (ChatServerClient c1 : clients)
					c1.send(msg);
			}
		}
	}

	public void logEliza(String message, ChatServerClient owner) {
		context.logMessage("Eliza -> [" + owner.getClientName() + "] "
				+ message);
	}

	// Add a pending connection to the clients.
	public void addClient(Socket clientSocket) {
		final int count;

		// Create the client.
		synchronized (clients) {
			ChatServerClient cli = new ChatServerClient(this, clientSocket);
			clients.add(cli);
			// Started while still holding the lock, so the new thread's first broadcast waits
			// until it is in the list and counts itself.
			cli.start();
			count = clients.size();
		}

		context.logStatus(serverID
				+ (count == 0 ? ", idle"
						: count == 1 ? ", 1 client active "
								: ", " + count + " clients active"));
	}

	// Remove a client from the connections list.
	public void removeClient(ChatServerClient cli) {
		final int count;
		synchronized (clients) {
			clients.remove(cli);
			count = clients.size();
		}

		context.logStatus(serverID
				+ (count == 0 ? ", idle"
						: count == 1 ? ", 1 client active "
								: ", " + count + " clients active"));
	}

	// Loop and listen for connections.
	@Override
	public void run() {
		ServerSocket server = null;
		try {
			server = new ServerSocket(port);
		} catch (java.io.IOException exc) {
			context.logMessage(exc.toString());
			// Keeps the accept loop from running on a null socket.
			running = false;
		}

		// Only announce the server if the server socket was opened.
		if (running) {
			// Stringify our server ID.
			try {
				serverID = InetAddress
						.getLocalHost().getHostName() + ":" + server.getLocalPort();
			} catch (UnknownHostException exc) {
				serverID = "unknown:" + server.getLocalPort();
			}

			context.logStatus(serverID + ", idle");
			context.logMessage("Server at " + serverID
					+ " ready to accept new clients...");
		}

		while (running) {
			try {
				addClient(server.accept());
			} catch (java.io.IOException exc) {
				context.logMessage(exc.toString());
				// Any accept failure stops the server for good.
				running = false;
			}
		}

		// Release the port once the server stops.
		if (server != null) {
			try {
				server.close();
			} catch (java.io.IOException exc) {
			}
		}

		context.logStatus(serverID + ":" + port + ", dead");
		context.logMessage("Done.");
	}

	// Start a server on the port given first, printing its log and status lines.
	public static void main(String[] args) {
		new ChatServer(Integer.parseInt(args[0]), new Context() {
			public void logMessage(String msg) {
				System.out.println(msg);
			}

			public void logStatus(String stat) {
				System.out.println("Status: " + stat);
			}
		}).start();
	}
}
