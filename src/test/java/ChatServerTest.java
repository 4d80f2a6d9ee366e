import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

// The server's jobs through a real ChatServer on a loopback port, with clients on sockets.
public class ChatServerTest {
	// What the server logged, status lines marked.
	private final BlockingQueue<String> log = new LinkedBlockingQueue<>();

	// The port the server took.
	private int port;

	// A connected client, reading lines back.
	private class Client {
		Socket socket = new Socket("localhost", port);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
		// The name the server gave, from its own join notice.
		String name;

		Client() throws IOException {
			socket.setSoTimeout(5000);
			name = line().replaceAll("\\[System\\] :: New client \\[(.*)\\]", "$1");
		}

		String line() throws IOException {
			return in.readLine();
		}
	}

	// Starts a server with a recording Context.
	private ChatServer start(int port) {
		ChatServer server = new ChatServer(port, new ChatServer.Context() {
			public void logMessage(String msg) {
				log.add(msg);
			}

			public void logStatus(String stat) {
				log.add("Status: " + stat);
			}
		});
		server.setDaemon(true);
		server.start();
		return server;
	}

	// Waits for a logged line that matches the regex, skipping others.
	private String awaitLog(String regex) throws InterruptedException {
		for (String line; (line = log.poll(5, TimeUnit.SECONDS)) != null;)
			if (line.matches(regex))
				return line;
		throw new AssertionError("not logged: " + regex);
	}

	// Connects a second client, reading the first one's notices up to its join.
	private Client joinAfter(Client a) throws IOException {
		a.line();
		Client b = new Client();
		a.line();
		return b;
	}

	@Before
	public void startServer() throws InterruptedException {
		start(0);
		port = Integer.parseInt(awaitLog("Status: .+:\\d+, idle").replaceAll(".*:(\\d+), idle", "$1"));
	}

	// Job 1: the server is ready; on a port in use it logs the failure and dies.
	@Test
	public void startsOrDies() throws Exception {
		awaitLog("Server at .+:" + port + " ready to accept new clients\\.\\.\\.");
		try (ServerSocket taken = new ServerSocket(0)) {
			start(taken.getLocalPort());
			awaitLog("java\\.net\\.BindException.*");
			awaitLog("Status: :" + taken.getLocalPort() + ", dead");
			awaitLog("Done\\.");
		}
	}

	// Job 2: every client hears of a join, the lone one is told so, and the status counts.
	@Test
	public void joins() throws Exception {
		Client a = new Client();
		assertTrue(a.line().startsWith("[System] :: It seems that you are alone"));
		awaitLog("Status: .*, 1 client active ");
		Client b = new Client();
		assertEquals("[System] :: New client [" + b.name + "]", a.line());
		awaitLog("Status: .*, 2 clients active");
		b.out.println("bob :: hi");
		assertEquals("bob :: hi", b.line());
	}

	// Job 3: a line goes to every client, sender included, and is logged with its sender.
	@Test
	public void chats() throws Exception {
		Client a = new Client(), b = joinAfter(a);
		a.out.println("ann :: hello :: all");
		assertEquals("ann :: hello :: all", a.line());
		assertEquals("ann :: hello :: all", b.line());
		awaitLog("\\[" + a.name + "\\] ann :: hello :: all");
	}

	// Job 4: wwhhoo lists every client's name to every client.
	@Test
	public void who() throws Exception {
		Client a = new Client(), b = joinAfter(a);
		a.out.println("ann :: wwhhoo");
		for (Client c : new Client[] { a, b }) {
			assertEquals("WWHHOO: " + a.name, c.line());
			assertEquals("WWHHOO: " + b.name, c.line());
		}
	}

	// Job 5: a lone client talks with Eliza; with company, Eliza declines.
	@Test
	public void eliza() throws Exception {
		Client a = new Client();
		a.line();
		a.out.println("talk eliza");
		assertEquals("talk eliza", a.line());
		assertTrue(a.line().startsWith("Eliza :: Hello! My name is Eliza"));
		assertTrue(a.line().startsWith("Eliza ::  It seems that we are alone"));
		a.out.println("ann :: I feel sad");
		assertEquals("ann :: I feel sad", a.line());
		assertEquals("Eliza :: Why do you feel sad?", a.line());
		Client b = new Client();
		b.out.println("talk eliza");
		assertEquals("talk eliza", b.line());
		assertEquals("Eliza :: We are not alone!", b.line());
	}

	// Job 6: a leaving client is removed, its socket closed, and the others are told.
	@Test
	public void leaves() throws Exception {
		Client a = new Client(), b = joinAfter(a);
		awaitLog("Status: .*, 2 clients active");
		b.socket.shutdownOutput();
		assertEquals(null, b.line());
		assertEquals("[System] :: Client [" + b.name + "] disconnected", a.line());
		awaitLog("Status: .*, 1 client active ");
	}
}
