// Stand-in for the head unit's CAN daemon (cand), as com.htc.CANMesgClient.CANMesgAgent reaches it over TCP
// when the abstract local sockets are absent. Test code only.
package stubserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Listens on 127.0.0.1:12877 (control) and :12878 (data). A client connects the control port and
 * gets its PID (32 bytes: type 4, PID at 4), connects the data port and sends that PID (24 bytes:
 * type 1, PID at 4), then registers signals on the control port (type 17: PID at 4, CAN id at 8,
 * mask at 12) and may write signals (type 18: CAN id at 4, value at 8, mask at 16) or end (type 2).
 * The daemon pushes each frame that a client registered on its data port (32 bytes: type 33, CAN
 * id at 4, PID at 8, tick at 12, frame data at 16, the client's mask at 24), when the frame is
 * set and when the client registers; all fields little-endian.
 *
 * Tests: start(), set(commandId, value) with the command ids of the car's signals (0x823202 is
 * the charge warning), reset() in @Before, stop() to close it.
 */
public class CanDaemon {

	public static final int CONTROL_PORT = 12877;
	public static final int DATA_PORT = 12878;

	/** The car's signals: command id (CAN id shifted left 8, plus an index) to its bits, high and low. */
	private static final Map<Integer, int[]> SIGNALS = new HashMap<Integer, int[]>();

	static {
		SIGNALS.put(0x821000, new int[] { 55, 48 });	// outside temperature, +40 deg C
		SIGNALS.put(0x821001, new int[] { 39, 24 });	// instant fuel use, 0.1 L/100km
		SIGNALS.put(0x821100, new int[] { 63, 48 });	// average fuel use, 0.1 L/100km
		SIGNALS.put(0x823200, new int[] { 39, 38 });	// ABS failed
		SIGNALS.put(0x823201, new int[] { 37, 36 });	// oil pressure lamp
		SIGNALS.put(0x823202, new int[] { 35, 34 });	// charge lamp
		SIGNALS.put(0x823203, new int[] { 33, 32 });	// SRS lamp
		SIGNALS.put(0x823204, new int[] { 29, 28 });	// low brake fluid
		SIGNALS.put(0x823205, new int[] { 27, 26 });	// engine or gearbox unit
		SIGNALS.put(0x823206, new int[] { 23, 0 });		// odometer, km
		SIGNALS.put(0x823207, new int[] { 55, 40 });	// engine speed, 0.125 rpm
		SIGNALS.put(0xB80700, new int[] { 63, 63 });	// phone misc (written by the head unit)
	}

	private static ServerSocket sControl;
	private static ServerSocket sData;
	private static long sStartTime;
	private static int sLastPid = 0;
	/** CAN id to the frame's current data. */
	private static final Map<Integer, Long> sFrames = new HashMap<Integer, Long>();
	private static final Map<Integer, Client> sClients = new HashMap<Integer, Client>();

	private static class Client {
		int pid;
		Socket control;
		OutputStream data;
		/** CAN id to the mask the client registered. */
		final Map<Integer, Long> masks = new HashMap<Integer, Long>();
	}

	/** Starts listening (later calls do nothing). */
	public static synchronized void start() {
		if (sControl != null) {
			return;
		}
		try {
			InetAddress loopback = InetAddress.getByName("127.0.0.1");
			sControl = new ServerSocket();
			sControl.setReuseAddress(true);
			sControl.bind(new InetSocketAddress(loopback, CONTROL_PORT));
			sData = new ServerSocket();
			sData.setReuseAddress(true);
			sData.bind(new InetSocketAddress(loopback, DATA_PORT));
		} catch (IOException e) {
			throw new IllegalStateException("CAN daemon cannot listen on " + CONTROL_PORT + "/" + DATA_PORT, e);
		}
		sStartTime = System.currentTimeMillis();
		final ServerSocket control = sControl;
		final ServerSocket data = sData;
		daemon("can-control", () -> {
			while (true) {
				Socket s = control.accept();
				daemon("can-client", () -> serveControl(s));
			}
		});
		daemon("can-data", () -> {
			while (true) {
				Socket s = data.accept();
				daemon("can-client-data", () -> serveData(s));
			}
		});
	}

	/** Closes the ports and every client. */
	public static synchronized void stop() {
		reset();
		close(sControl);
		close(sData);
		sControl = null;
		sData = null;
	}

	/** Forgets the signal values and drops the connected clients. */
	public static synchronized void reset() {
		for (Client c : sClients.values()) {
			close(c.control);
			close(c.data);
		}
		sClients.clear();
		sFrames.clear();
	}

	/** Sets a signal (command id, e.g. 0x823202) to a raw value and pushes its frame to the clients that registered it. */
	public static synchronized void set(int commandId, long value) {
		long mask = mask(commandId);
		int canId = commandId >> 8;
		long frame = sFrames.containsKey(canId) ? sFrames.get(canId) : 0L;
		sFrames.put(canId, (frame & ~mask) | ((value << SIGNALS.get(commandId)[1]) & mask));
		for (Client c : new ArrayList<Client>(sClients.values())) {
			push(c, canId);
		}
	}

	/** True when a connected client has registered the signal (command id). */
	public static synchronized boolean isRegistered(int commandId) {
		long mask = mask(commandId);
		for (Client c : sClients.values()) {
			Long m = c.masks.get(commandId >> 8);
			if (m != null && (m & mask) == mask) {
				return true;
			}
		}
		return false;
	}

	private static long mask(int commandId) {
		int[] bits = SIGNALS.get(commandId);
		if (bits == null) {
			throw new IllegalArgumentException("no CAN signal " + Integer.toHexString(commandId));
		}
		long mask = 0L;
		for (int i = bits[1]; i <= bits[0]; i++) {
			mask |= 1L << i;
		}
		return mask;
	}

	private static void serveControl(Socket s) throws IOException {
		Client client = new Client();
		synchronized (CanDaemon.class) {
			client.pid = nextPid();
			client.control = s;
			sClients.put(client.pid, client);
		}
		byte[] ack = new byte[32];
		ack[0] = 4;
		putInt(ack, 4, client.pid);
		s.getOutputStream().write(ack);
		s.getOutputStream().flush();
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] p = new byte[24];
		try {
			while (true) {
				in.readFully(p);
				synchronized (CanDaemon.class) {
					if (p[0] == 17) {
						int canId = getInt(p, 8);
						client.masks.put(canId, getLong(p, 12));
						push(client, canId);
					} else if (p[0] == 18) {
						write(getInt(p, 4), getLong(p, 8), getLong(p, 16));
					} else if (p[0] == 2) {
						break;
					}
				}
			}
		} finally {
			drop(client);
		}
	}

	private static void serveData(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] p = new byte[24];
		in.readFully(p);
		synchronized (CanDaemon.class) {
			Client client = p[0] == 1 ? sClients.get(getInt(p, 4)) : null;
			if (client == null) {
				close(s);
				return;
			}
			client.data = s.getOutputStream();
			for (Integer canId : client.masks.keySet()) {
				push(client, canId);
			}
		}
	}

	/** A client's write goes onto the bus: the frame takes the value's bits and is pushed. */
	private static void write(int canId, long value, long mask) {
		long frame = sFrames.containsKey(canId) ? sFrames.get(canId) : 0L;
		sFrames.put(canId, (frame & ~mask) | (value & mask));
		for (Client c : new ArrayList<Client>(sClients.values())) {
			push(c, canId);
		}
	}

	/** Sends the frame to the client if it registered it, has its data socket and the frame has a value. */
	private static void push(Client c, int canId) {
		Long mask = c.masks.get(canId);
		Long frame = sFrames.get(canId);
		if (mask == null || frame == null || c.data == null) {
			return;
		}
		byte[] p = new byte[32];
		p[0] = 33;
		putInt(p, 4, canId);
		putInt(p, 8, c.pid);
		putInt(p, 12, (int) (System.currentTimeMillis() - sStartTime));
		putLong(p, 16, frame);
		putLong(p, 24, mask);
		try {
			c.data.write(p);
			c.data.flush();
		} catch (IOException e) {
			drop(c);
		}
	}

	private static synchronized void drop(Client c) {
		if (sClients.get(c.pid) == c) {
			sClients.remove(c.pid);
		}
		if (c.data != null) {
			byte[] end = new byte[32];
			end[0] = 3;
			putInt(end, 4, c.pid);
			try {
				c.data.write(end);
			} catch (IOException e) {
				// the client has gone already
			}
			close(c.data);
		}
		close(c.control);
	}

	/** The agent reads the PID's low byte only: PIDs run 1..127, skipping those in use. */
	private static int nextPid() {
		do {
			sLastPid = sLastPid % 127 + 1;
		} while (sClients.containsKey(sLastPid));
		return sLastPid;
	}

	private interface Body {
		void run() throws IOException;
	}

	private static void daemon(String name, Body body) {
		Thread t = new Thread(() -> {
			try {
				body.run();
			} catch (IOException e) {
				// socket closed: the connection or the daemon ends
			}
		}, name);
		t.setDaemon(true);
		t.start();
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private static void putInt(byte[] b, int at, int v) {
		for (int i = 0; i < 4; i++) {
			b[at + i] = (byte) (v >> (8 * i));
		}
	}

	private static void putLong(byte[] b, int at, long v) {
		for (int i = 0; i < 8; i++) {
			b[at + i] = (byte) (v >> (8 * i));
		}
	}

	private static int getInt(byte[] b, int at) {
		int v = 0;
		for (int i = 3; i >= 0; i--) {
			v = (v << 8) | (b[at + i] & 0xff);
		}
		return v;
	}

	private static long getLong(byte[] b, int at) {
		long v = 0;
		for (int i = 7; i >= 0; i--) {
			v = (v << 8) | (b[at + i] & 0xff);
		}
		return v;
	}
}
