import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import net.peldenex.Eliza.Eliza;

// A class to handle the clients that have
// connected to us. Each contains one of their
// own objects so that they can all live by
// themselves and communication is done through
// messaging.
public class ChatServerClient extends Thread {
	// Not a socket, derp.
	private ChatServer server;

	// A socket for speaking with the client.
	private Socket socket;

	// A print writer to send info out.
	private PrintWriter out;

	// Is the client running? If we are running, then they probably are too.
	private volatile boolean running;

	// The host name of the client. It can be used for identifying the user.
	private String clientName;

	// Eliza (If they've been called out)
	private Eliza eliza;

	// Constructor.
	public ChatServerClient(ChatServer myserver, Socket myconnection) {
		server = myserver;
		socket = myconnection;
		out = null;
		running = true;
		eliza = null;

		// Numeric address, so the name is set before the thread starts. run() later swaps in the
		// host name, which may need a lookup.
		clientName = socket.getInetAddress().getHostAddress() + ":"
				+ socket.getPort();
	}

	// Get client name
	public String getClientName() {
		return clientName;
	}

	// Allow the server to send a message through the client.
	public void send(String message) {
		// Locked so lines from several broadcasting threads don't interleave. Messages sent before
		// run() opens the stream are dropped.
		synchronized (this) {
			if (out == null)
				return;

			if (message == null)
				return;

			out.println(message);
			out.flush();
		}
	}

	// Message back to the client so that they know it is
	// not from another client but from eliza.
	private void sendFromEliza(String eliza_message) {
		server.logEliza(eliza_message, this);
		send("Eliza :: " + eliza_message);
	}

	// Handler for server responses
	private void respondToMessage(String message) {
		String sendingMessage;
		// Limit 2 keeps later ":: " inside the body, e.g. "bob :: a :: b" gives "bob " and "a ::
		// b".
		String[] two_pieces = message.split(":: ", 2);
		if (two_pieces.length == 0)
			sendingMessage = two_pieces[0]; // "[System]: Hello!"
		else if (two_pieces[0].trim().length() == 0 && two_pieces.length >= 2)
			sendingMessage = two_pieces[1]; // Error case, shouldn't happen
											// usually. Just allow the message.
		else if (two_pieces.length >= 2)
			sendingMessage = two_pieces[1]; // "Hello!"
		else // out of our hands captain... Probably not a "Hello!" message...
				// either "Hello!" with no prompt, or ":: Hello!" with wrong
				// prompt.
			sendingMessage = two_pieces[0]; // "[System]: Hello!"

		// Only an exact "wwhhoo" after the prompt lists names, and it is not broadcast.
		if (sendingMessage.equals("wwhhoo")) {
			server.wwhhoo(this);
		} else {
			// Eliza answers only while this client is alone. Once others join, messages are just
			// broadcast, though eliza stays set. The reply goes to this client only.
			if (server.getClientCount() == 1 && eliza != null) {
				server.broadcast(this, message);
				// The eliza object is only allocated if we have been
				// called upon.
				sendFromEliza(eliza.processInput(sendingMessage));
			} else if (eliza == null) {
				if (sendingMessage.equalsIgnoreCase("talk eliza")) {
					server.broadcast(this, message);
					if (server.getClientCount() > 1) {
						sendFromEliza("We are not alone!");
					} else {
						// Created at most once per client. The script path is relative to the
						// working directory.
						eliza = new Eliza(true, "eliza-script.txt");
						sendFromEliza("Hello! My name is Eliza and I am the psychoterapist. ");
						sendFromEliza(" It seems that we are alone... Please tell me your problem.");
					}
				} else
					server.broadcast(this, message);
			} else
				server.broadcast(this, message);
		}
	}

	// Handle the client's connection.
	@Override
	public void run() {
		BufferedReader in = null;

		try {
			clientName = socket.getInetAddress().getHostName() + ":"
					+ socket.getPort();

			in = new BufferedReader(new InputStreamReader(
					socket.getInputStream(), "utf-8"));
			out = new PrintWriter(new OutputStreamWriter(
					socket.getOutputStream(), "utf-8"), true);

			server.broadcast(null, "New client [" + this.getClientName() + "]");

			if (server.getClientCount() == 1 && eliza == null)
				send("[System] :: It seems that you are alone in the chat room. "
						+ "Reply with 'talk eliza' if you want to bring up Eliza...");
		} catch (java.io.IOException exc) {
			running = false;
		}

		while (running) {
			try {
				// Null means the client closed the stream.
				final String message = in.readLine();
				if (message == null) {
					running = false;
					break;
				}

				respondToMessage(message);
			} catch (java.io.IOException exc) {
				running = false;
			}
		}

		// Removed first, so the departing client is not sent its own disconnect notice.
		server.removeClient(this);
		// Close the socket, and its streams with it, so no connection is leaked.
		try {
			socket.close();
		} catch (java.io.IOException exc) {
		}
		server.broadcast(null, "Client [" + getClientName() + "] disconnected");
	}
}
