/*
 * Runs as a thread that connects to a CAN daemon on the loopback address, registers the signals
 * the navigation side needs, waits until told to stop or until the reader thread ends, and then
 * tears everything down. Setup opens a control socket, reads an id from it with readPId, opens a
 * second data socket, writes that id back there and starts a SocketReader that is given the update
 * listener. The control stream and id are shared with notifyOBUNaviFinish and speedWarning, which
 * retry setup if it failed and then write signaling on the same stream. Call start() once;
 * forceStop() ends the wait loop.
 */
package com.caltazo.can;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;

public class CANMessageAgent extends Thread {
	// 1. connect
	// 2. read
	// 3. load
	// 4. write
	// 5. destroy

	private static final String SERVERIP = "127.0.0.1";
	private static final int CONTROLPORT = 12877;
	private static final int READPORT = 12878;
	private static final String LOCALSOCKET_CTRL = "cand.socket.ctrl";
	private static final String LOCALSOCKET_MSG = "cand.socket.msg";

	/**
	 * Set by run() and retried by the public senders; forceStop() acts only when it is true.
	 */
	private boolean initSuccess = false;
	/**
	 * Stays -1 until readPId succeeds; the same id is written on the data socket and passed with
	 * every registration and the terminate message.
	 */
	private int mPid = -1;

	// ----------------------------------------------------------
	// New Can Daemon
	private HtcSocket controlSocket = null;
	private HtcSocket readSocket = null;
	private Thread readWorker = null;

	private DataOutputStream controlSocketOutput = null;
	private DataInputStream controlSocketInput = null;
	private CANMessageUpdateListener updateListener = null;

	private PacketFormatter packetFormatter = null;
	private SocketReader socketReader = null;
	private boolean stop = false;

	/**
	 * Only stores the listener; no socket work happens until the thread runs.
	 */
	public CANMessageAgent(CANMessageUpdateListener listener) throws Exception {
		updateListener = listener;
	}

	public CANMessageAgent() throws Exception {
		this(new SGCANMessageUpdateListener());
	}

	/**
	 * Returns true only when both sockets connect, a valid id is read and the reader thread is
	 * started; any exception in the chain is caught and logged, leaving result false and keeping
	 * whatever fields were already assigned.
	 */
	private boolean initial() {
		boolean result = false;

		// init the socket
		InetAddress serverInetAddress;
		try {
			serverInetAddress = InetAddress.getByName(SERVERIP);

			// build a control socket to CAN Daemon
			controlSocket = new HtcSocket(serverInetAddress, CONTROLPORT,
					LOCALSOCKET_CTRL);
			if (controlSocket == null) {
				Log.d("test24H", "CANMessageAgent fail to init the control socket");
			} else {
				controlSocketOutput = new DataOutputStream(
						controlSocket.getOutputStream());
				if (controlSocketOutput == null) {
					Log.d("test24H", "CANMessageAgent fail to init the control socket output stream");
				} else {
					Log.d("test24H", "CANMessageAgent Navi+ init the control socket output stream output OK");
					controlSocketInput = new DataInputStream(
							controlSocket.getInputStream());
					if (controlSocketInput == null) {
						Log.d("test24H", "CANMessageAgent fail to init the control socket input stream\ufffdC");
					} else {

						// formatter
						packetFormatter = new PacketFormatter();
						packetFormatter.init();

						// read the PID from socket
						mPid = packetFormatter.readPId(controlSocketInput);
						// readPId reports failure as -1, and the data socket is opened only after
						// a valid id.
						if (mPid == -1) {
							Log.d("test24H", "CANMessageAgent fail to read the PID from socket");
						} else {
							// connect the data socket
							Log.d("test24H", "CANMessageAgent Navi+ before readSocket");
							readSocket = new HtcSocket(serverInetAddress,
									READPORT, LOCALSOCKET_MSG);
							if (readSocket == null) {
								Log.d("test24H", "CANMessageAgent fail to build CAN socket\ufffdAconnect OBU plz\ufffdC");
							} else {
								// write back Pid from daemon
								DataOutputStream out;
								out = new DataOutputStream(
										readSocket.getOutputStream());
								packetFormatter.writePId(out, mPid);

								// read message
								socketReader = new SocketReader(readSocket,
										packetFormatter, updateListener);
								socketReader.start();
								// Blocks for one second before returning true; notifyOBUNaviFinish
								// and speedWarning inherit this delay when they retry setup.
								try {
									Thread.sleep(1000);
								} catch (Exception e) {
									e.printStackTrace();
								}
								Log.d("test24H", "CANMessageAgent Navi+ connect to CAN Success");
								result = true;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.d("test24H", "CANMessageAgent Navi+ connect to CAN failed\ufffdG" + e.getMessage());
		}
		return result;
	}

	/**
	 * Unlike the array form this catches nothing, so it throws if setup never assigned
	 * packetFormatter.
	 */
	protected boolean registerMessage(int iCmd) {
		boolean bRet;
		bRet = packetFormatter.registerSignaling(controlSocketOutput, mPid,
				iCmd);
		return bRet;
	}

	/**
	 * A null or empty array returns false without writing; any exception, including the one from a
	 * null packetFormatter after failed setup, is turned into false.
	 */
	protected boolean registerMessage(int[] iCmds) {
		boolean bRet = true;
		if ((null == iCmds) || (0 == iCmds.length)) {
			bRet = false;
		} else {
			try {
				bRet = packetFormatter.registerSignaling(controlSocketOutput,
						mPid, iCmds);
			} catch (Exception excp) {
				bRet = false;
				Log.d("test24H", "CANMessageAgent no CAN Daemon");
			}
		}
		return bRet;
	}

	/**
	 * Registers 15 ids, all defined in CANMessageHashMap; run() calls this even after failed
	 * setup, and then it returns false.
	 */
	protected boolean registerNaviUseOnlyMessage() {
		return registerMessage(new int[] {
				// 0x8202
				CANMessageHashMap.CMD_VEHICLE_SPEED,
				CANMessageHashMap.CMD_BCM_LTurnLp_Sta,
				CANMessageHashMap.CMD_BCM_RTurnLp_Sta,
				CANMessageHashMap.CMD_CAN_GEAR_SEL_ETCU,
				// FECU
				CANMessageHashMap.CMD_FECU_LoBeamRly_Sta,
				CANMessageHashMap.CMD_FECU_HiBeamRly_Sta,
				CANMessageHashMap.CMD_FECU_TailLpRly_Sta,
				// Fuel gauge
				CANMessageHashMap.CMD_FuelGauge,
				CANMessageHashMap.CMD_ParkBrake,
				CANMessageHashMap.CMD_AvailableTrip,
				CANMessageHashMap.CMD_ODOMETER,
				CANMessageHashMap.CMD_FuelAverage,
				CANMessageHashMap.CMD_RPM,
				// etc
				CANMessageHashMap.CMD_HTCMODE_PHONE_MISC, 	// for OBU Mode
				CANMessageHashMap.CMD_SPEED_WRN  			// 0x24B 
		});
	}

	/**
	 * Retries setup if needed, then writes value 1 and then 0 for the single-bit 0xB80700 command,
	 * a set-then-clear pulse; if the control stream is still null nothing is sent.
	 */
	public void notifyOBUNaviFinish() {
        if (!initSuccess) {
        	Log.i("test24H", "CANMessageAgent init fail. try to init again.");
            initSuccess = initial();
        }
		if (controlSocketOutput != null) {
			Log.d("test24H", "CANMessageAgent Exit OBU Navi notify start");
			packetFormatter.writeSignaling(controlSocketOutput,
					CANMessageHashMap.CMD_HTCMODE_PHONE_MISC, 1);

			packetFormatter.writeSignaling(controlSocketOutput,
					CANMessageHashMap.CMD_HTCMODE_PHONE_MISC, 0);
			Log.d("test24H", "CANMessageAgent Exit OBU Navi notify end");
		} else {
			Log.d("test24H", "CANMessageAgent Exit OBU Navi notify failed");
		}
	}

	/**
	 * Writes SWState for the bit-32 command of frame 0x24B; true only means the control stream
	 * existed, because the outcome of the write itself is not checked.
	 */
	public boolean speedWarning(int SWState) {
		if (!initSuccess) {
			Log.i("test24H", "CANMessageAgent First initiation is failed. It will try to init again.");
			initSuccess = initial();
		}

		boolean result = false;
		if (controlSocketOutput != null) {
			packetFormatter.writeSignaling(controlSocketOutput, CANMessageHashMap.CMD_SPEED_WRN, SWState);
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Only sets the flag that run() polls, so teardown happens later on the agent thread, within
	 * about one poll interval of a second.
	 */
	public void forceStop() {
		if (!this.initSuccess) {
			Log.i("test24H", "CANMessageAgent Init fail. No need to stop.");
		} else {
			stop = true;
		}
	}

	/**
	 * Order matters: the terminate message goes out on the control stream first, then the reader
	 * is stopped and joined for up to one second, then the formatter, control stream and sockets
	 * are released. The terminate result is overwritten with true when all closes succeed, so the
	 * return value only tells whether cleanup threw.
	 */
	private boolean end() {
		boolean result = false;
		Log.i("test24H", "CANMessageAgent Trying to finalize CAN Agent");
		// packetFormatter is still null when setup failed before creating it, so terminate is
		// skipped.
		if (packetFormatter != null) {
			result = packetFormatter.wirteTerminate(controlSocketOutput, mPid);
		}

		// stop the socket reading thread.
		if (socketReader != null) {
			socketReader.forceStop();
			try {
				socketReader.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		try {
			if (packetFormatter != null)
				packetFormatter.destroy();

			if (controlSocketOutput != null)
				controlSocketOutput.close();

			if (controlSocket != null)
				controlSocket.close();

			if (readWorker != null)
				readWorker.join(300);

			if (readSocket != null)
				readSocket.close();

			result = true;
		} catch (Exception e) {
			Log.e("test24H", "CANMessageAgent Error occurred when try to finish CAN Agent.", e);
		}

		return result;
	}

	/**
	 * Sets up, registers, then polls once a second; when setup never started a reader the loop is
	 * skipped and end() runs at once.
	 */
	@Override
	public void run() {
		boolean result = false;
		Log.i("test24H", "CANMessageAgent Start a CAN Thread.");

		initSuccess = this.initial();
		if (!initSuccess)
			Log.w("test24H", "CANMessageAgent CAN Thread init fail.");

		// The registration result is kept only until end() overwrites it.
		result = this.registerNaviUseOnlyMessage();

		if (socketReader != null) {
			while (!stop && socketReader.isStillRunning()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		Log.i("test24H", "CANMessageAgent CAN Thread been stopped.");
		result = end();
		Log.i("test24H", new StringBuilder("CANMessageAgent Stop Thread ")
				.append(result ? "OK." : "FAIL!").toString());
	}
}
