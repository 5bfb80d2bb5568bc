package com.fenvavio.debugcommon.stub;

import com.fenvavio.utils.general.Reporter;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A TCP server on 127.0.0.1 to which the debug stub connects to send its messages. One connection
 * is read at a time, until the stub closes it; then the next one is accepted. Each chunk read goes
 * to every listener, on the server's thread.
 */
public class StubMsgServer {

	private final int requestedPort;
	private final CopyOnWriteArrayList<IStubServerListener> listeners = new CopyOnWriteArrayList<IStubServerListener>();
	private volatile ServerSocket serverSocket;
	private volatile Socket socket;
	private volatile boolean killed;

	/**
	 * @param port the port to listen on, 0 for one the system chooses
	 */
	public StubMsgServer(int port) {
		requestedPort = port;
	}

	/**
	 * Opens the server socket and starts the thread that accepts and reads; returns at once.
	 */
	public void run() throws IOException {
		serverSocket = new ServerSocket(requestedPort, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, getClass().getSimpleName() + ':' + getPort());
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		byte[] buffer = new byte[4096];
		while (!killed && !serverSocket.isClosed()) {
			try (Socket s = serverSocket.accept(); InputStream in = s.getInputStream()) {
				socket = s;
				int n;
				while ((n = in.read(buffer)) > 0) {
					received(buffer, n);
				}
			} catch (IOException e) {
				// closed by kill(), or the connection broke: accept the next one
			}
		}
	}

	/** Hands a chunk to every listener; one that throws does not stop the others. */
	protected void received(byte[] buffer, int length) {
		for (IStubServerListener listener : listeners) {
			try {
				listener.bufferReceived(buffer, length);
			} catch (Exception e) {
				Reporter.log(e);
			}
		}
	}

	/** The port listened on, -1 before run(). */
	public int getPort() {
		return (serverSocket != null) ? serverSocket.getLocalPort() : -1;
	}

	public void addListener(IStubServerListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(IStubServerListener listener) {
		listeners.remove(listener);
	}

	/** Closes the sockets and so ends the thread; calling it again does nothing. */
	public void kill() {
		killed = true;
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
	}
}
