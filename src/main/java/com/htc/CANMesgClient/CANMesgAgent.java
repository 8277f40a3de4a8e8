/*
 * Connects to a local CAN daemon over two channels, each of which tries an abstract-namespace
 * LocalSocket first and falls back to TCP on loopback. init opens the control channel, reads an
 * agent id from it, opens the message channel, sends that id there, and then starts a reader
 * thread that parses each fixed-size incoming packet into signaling commands and hands each one to
 * the listener. registerMesg, writeMesg and switchHMIEventTransition write requests on the control
 * channel through the shared PacketFormatter, and deInit sends a terminate packet before closing
 * everything. initial and notifyOBUNaviFinish keep their own socket, stream and formatter fields
 * and never read or set m_bInit.
 */
package com.htc.CANMesgClient;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class CANMesgAgent 
{
	static private final String  TAG = "LGPCANMesgAgent";

	static private final String  SERVERIP = "127.0.0.1"; 		// server address

	/**
	 * TCP ports are used only when the matching local socket name below cannot be connected.
	 */
	static private final int CONTROLPORT = 12877; 				// server control port
	static private final int READPORT    = 12878; 				// server writing data port

	static private final String LOCALSOCKET_CTRL = "cand.socket.ctrl";
	static private final String LOCALSOCKET_MSG = "cand.socket.msg";

	// main flag to decide the init result 
	private boolean                     m_bInit              = false;

	// some control members
	private int                         m_iId                = -1;	// id information, 'P'

	// control socket related
	private HtcSocket                   m_controlSocket      = null;
	/**
	 * The one control-channel writer used by every request method; init sets it and deInit closes
	 * it.
	 */
	private DataOutputStream            m_controlSocketOutput= null;

	// writing socket related
	private HtcSocket                   m_readSocket         = null;

	// worker thread of reader
	private Thread                      m_readWorker         = null;

	// callback data variable
	private CANMesgUpdateListener   m_updateListener = null;

	/**
	 * Created in init and shared by the reader thread for parsing and by the public methods for
	 * writing.
	 */
	private PacketFormatter         m_packetFormatter = null;

	///// this task is used to parse the read command
	private class SocketReader implements Runnable
	{
		private HtcSocket m_socket = null;

		public SocketReader(HtcSocket sk)
		{
			m_socket = sk;
		}

		/**
		 * Reuses one buffer, one command and one command set for every packet; the loop ends on
		 * end of stream, a terminate byte or any exception, which is printed and ends the thread.
		 */
		public void run()
		{
			CANCommandSet cmdSet    = null;
			CANCommand    cmd       = null;
			DataInputStream is      = null;
			int           iReadLen  = 0;

			try 
			{
				is      = new DataInputStream(m_socket.getInputStream());
				// Every read is topped up to this full length by readFully, so each packet is
				// treated as exactly this size; a stream that ends mid-packet makes readFully
				// throw and ends the thread.
				byte[] bData  = new byte[PacketFormatter.MAX_IN_PACKET_BYTE_LEN];
				cmd     = new CANCommand();

				cmdSet = new CANCommandSet();
				cmdSet.init();

				while (true)
				{
					// read the data
					iReadLen = is.read(bData, 0, PacketFormatter.MAX_IN_PACKET_BYTE_LEN);
					// A packet that arrives in parts is read on until all of it is in.
					if (iReadLen > 0 && iReadLen < PacketFormatter.MAX_IN_PACKET_BYTE_LEN)
						is.readFully(bData, iReadLen, PacketFormatter.MAX_IN_PACKET_BYTE_LEN - iReadLen);
					// A -1 skips the top-up above because that branch needs a positive length, and
					// it marks the closed stream.
					if (iReadLen == -1)
					{
						break;
					}

			        // packet id 3 is the terminate packet
			        if (bData[0] == PacketFormatter.TERMINATE_CONTROL_BYTE)
			        {
			        	Log.w(TAG, "read the terminate packet, so break");
			        	break;
			        }

			        // parse the signaling
			        Log.d(TAG, "parseSignaling");
		            // The buffer holds a whole packet here.
		            m_packetFormatter.parseSignaling(bData, iReadLen, cmdSet);
		            Log.d(TAG, "iReadLen");
		            // call the listener
		            if (m_updateListener != null)
		            {
		            	Log.d(TAG, "m_updateListener");
		            	// The count is taken once, each entry is copied into the shared cmd before
		            	// onUpdate, and raw data is always passed as null; the set is then reset
		            	// whether or not a listener exists.
		            	int iCount = cmdSet.getCount();
			            for (int iIdx = 0; iIdx < iCount; iIdx++)
			            {
			            	Log.d(TAG, "iIdx");
			            	if (cmdSet.get(iIdx, cmd) == true)
			            	{
			            		Log.d(TAG, "onUpdate");
			            		// call the listener
				            	m_updateListener.onUpdate(cmd.m_iCmdId, cmd.m_lCmdVal, null, cmd.m_lCmdTick);
			            	}
			            }
		            }

		            // reset the cmdSet
		            cmdSet.reset();
				}

				// de-init the command set
				cmdSet.deInit();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * onUpdate runs on the reader thread, not on the thread that called init.
	 */
	public interface CANMesgUpdateListener
	{
		public void onUpdate(int iCmdId, long lCmdVal, byte[] bData, long lCmdTick);
	}

	/**
	 * Getters and close act on whichever of the two sockets m_type names; a type other than the
	 * two known values makes the getters return null and close do nothing.
	 */
	public class HtcSocket
	{
		private final int TYPE_SOCKET		= 1;
		private final int TYPE_LOCALSOCKET	= 2;

		private int m_type;
		private Socket m_sock;
		private LocalSocket m_localsock;

		/**
		 * Tries the abstract local name first; only if that connect throws does it open TCP to
		 * addr and port, and a TCP failure throws out of the constructor.
		 */
		public HtcSocket(InetAddress addr, int port, String localsocketname) throws IOException {

			m_type		= -1;	// init as unknown type
			m_sock		= null;
			m_localsock	= null;

			m_localsock = new LocalSocket();
			if (m_localsock == null) {
				Log.e(TAG, "fail to new the LocalSocket");
			}

			try {
				// localsocket will be used as the top priority
				Log.d(TAG, "try to use LocalSocket first");
				m_localsock.connect(
					new LocalSocketAddress(
						localsocketname,
						LocalSocketAddress.Namespace.ABSTRACT));
				m_type = TYPE_LOCALSOCKET;
			}
			catch (IOException e) {
				Log.d(TAG, "use LocalSocket failed, try to use Socket");
				m_sock = new Socket(addr, port);
				if (m_sock == null) {
					Log.e(TAG, "fail to init the Socket");
				}
				else {
					// now, local socket cannot be used, so use socket
					m_type = TYPE_SOCKET;
				}
			}

			if (m_type == -1) {
				throw new IOException ("cannot open any socket");
			}
		}

		public InputStream getInputStream() throws IOException {
			if(m_type == TYPE_SOCKET) {
				if(m_sock != null) {
					return m_sock.getInputStream();
				}
			}
			else if(m_type == TYPE_LOCALSOCKET) {
				if(m_localsock != null) {
					return m_localsock.getInputStream();
				}
			}
			return null;
		}

		public OutputStream getOutputStream() throws IOException {
			if(m_type == TYPE_SOCKET) {
				if(m_sock != null) {
					return m_sock.getOutputStream();
				}
			}
			else if(m_type == TYPE_LOCALSOCKET) {
				if(m_localsock != null) {
					return m_localsock.getOutputStream();
				}
			}
			return null;
		}

		public void close() throws IOException {
			if(m_type == TYPE_SOCKET) {
				if(m_sock != null) {
					m_sock.close();
				}
			}
			else if(m_type == TYPE_LOCALSOCKET) {
				if(m_localsock != null) {
					m_localsock.close();
				}
			}
		}

		/**
		 * Values other than the two known types are ignored, and a change only redirects the
		 * getters to the other field without connecting it.
		 */
		public void setType(int type) {
			if(type == TYPE_SOCKET || type == TYPE_LOCALSOCKET) {
				m_type = type;
			}
		}

		public int getType() {
			return m_type;
		}

		public void showType() {
			if(m_type == TYPE_SOCKET) {
				Log.d(TAG, "now use socket");

			}
			else if(m_type == TYPE_LOCALSOCKET) {
				Log.d(TAG, "now use local socket");
			}
			else {
				Log.e(TAG, "socket type is not specified");
			}
		}
	}

	///// ****************************************************************************************************
	///// The following is the public interface
	public boolean init(CANMesgUpdateListener listener)
	{
		// A second call returns true at once, without reconnecting or replacing the listener.
		if (m_bInit == true)
		{
			return true;
		}

		try {

			// Loopback address, used only by the TCP fallback of each channel.
			InetAddress serverAddr = InetAddress.getByName(SERVERIP);

			///////// Control Socket ///////////////////////////////////////////////////////
			// Connect to the server
			m_controlSocket = new HtcSocket(serverAddr, CONTROLPORT, LOCALSOCKET_CTRL);
			m_controlSocket.showType();

			// outputstream is used to write the data, so we must init it
			m_controlSocketOutput = new DataOutputStream(m_controlSocket.getOutputStream());
			if (m_controlSocketOutput == null) 
			{
				Log.e(TAG, "fail to init the control socket output stream");
				return false;
			}

			// inputstream is used to read the agent id, so we must init this stream here
			DataInputStream in = new DataInputStream(m_controlSocket.getInputStream());
			if (in == null) 
			{
				Log.e(TAG, "fail to init the control socket input stream");
				return false;
			}

			///////// Init the packet formmater //////////////////////////////////////////////
			m_packetFormatter = new PacketFormatter();
			m_packetFormatter.init();

			///////// Read socket ///////////////////////////////////////////////////////////
			// read the agent ID
			m_iId = m_packetFormatter.readPId(in);
			if (m_iId == -1L)
			{
				Log.e(TAG, "fail to read the PID from socket");
				return false;
			}
			Log.i(TAG, "CANAgent Id = " + m_iId);

			// this socket is used to read the agent data
			m_readSocket = new HtcSocket(serverAddr, READPORT, LOCALSOCKET_MSG);
			m_readSocket.showType();

			DataOutputStream out = new DataOutputStream(m_readSocket.getOutputStream());
			if (out == null)
			{
				Log.e(TAG, "fail to create the outstream of the read socket");
				return false;
			}
			// The same id goes out on the message channel before the reader thread starts reading
			// from it.
			m_packetFormatter.writePId(out, m_iId);

			// The listener is set before the thread starts, so the reader sees it from the first
			// packet.
			m_updateListener = listener;

			// new a reading thread
			m_readWorker = new Thread(new SocketReader(m_readSocket));
			m_readWorker.start();

			m_bInit = true;

			return true;

		} catch (UnknownHostException e1) {

			e1.printStackTrace();
			return false;
		} catch (IOException e1) {

			e1.printStackTrace();
			return false;
		}
	}

	public boolean deInit()
	{
		// if not yet init, return init false
		if (m_bInit != true)
		{
			// Returns true when not initialised, so repeated deInit calls do nothing further.
			Log.w(TAG, "CanMesg is not yet init or already deinit");
			return true;
		}

		boolean bRet = false;

		// send the terminate packet to server
		if (m_packetFormatter != null)
		{
			// Whether the terminate packet was written becomes the return value; close errors
			// below are only printed.
			bRet = m_packetFormatter.wirteTerminate(m_controlSocketOutput, m_iId);			
		}

		// close all the connection
		try 
		{
			if (m_packetFormatter != null)
			{
				m_packetFormatter.deInit(); 
			}

			if (m_controlSocketOutput != null)
			{
				m_controlSocketOutput.close(); 
			}

			if (m_controlSocket != null)
			{
				m_controlSocket.close(); 
			}
			
			if (m_readWorker != null)
			{
				// The reader gets up to 300 ms after the control socket closes, and the read
				// socket is closed only after that wait.
				m_readWorker.join(300); 
			}

			if (m_readSocket != null)
			{
				m_readSocket.close(); 
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Cleared even when closing threw, so a later init opens fresh connections.
		m_bInit = false;
		return bRet;
	}

	public boolean registerMesg(int iCmd)
	{
		if (m_bInit != true)
		{
			return false;
		}

		// Sends the agent id with the id being registered; it returns false before init, otherwise
		// the formatter's result.
		return m_packetFormatter.registerSignaling(m_controlSocketOutput, m_iId, iCmd);
	}

	/**
	 * A null or empty array returns false without writing anything.
	 */
	public boolean registerMesg(int iCmds[])
	{
		if (m_bInit != true || iCmds == null || iCmds.length == 0)
		{
			return false;
		}

		return m_packetFormatter.registerSignaling(m_controlSocketOutput, m_iId, iCmds);
	}

	public boolean writeMesg(int iCmd, long lVal)
	{
		if (m_bInit == false)
		{
			return false;
		}

		// Unlike the register calls, no agent id is sent with the value.
		return m_packetFormatter.writeSignaling(m_controlSocketOutput, iCmd, lVal);
	}

	public boolean switchHMIEventTransition(boolean bEnabled)
	{
		// Writes the enabled flag on the control channel and returns the formatter's result.
		boolean bRet= m_packetFormatter.writeHMIEventTransition(m_controlSocketOutput,bEnabled);
		return bRet;
	}

	/**
	 * State for initial and notifyOBUNaviFinish, separate from the init connection fields and
	 * filled lazily.
	 */
	private boolean initSuccess = false;
	private HtcSocket controlSocket = null;
	private DataOutputStream controlSocketOutPut = null;
	private PacketFormatter packetFormatter = null;
			
			
	/**
	 * Opens its own control connection and formatter without reading an agent id or starting a
	 * reader; it returns true only when both exist, and any exception is printed and gives false.
	 */
	public boolean initial()
	{
		boolean bRet = false;
		try
		{
			InetAddress serverInetAddress = InetAddress.getByName(SERVERIP);

			controlSocket = new HtcSocket(serverInetAddress, CONTROLPORT, LOCALSOCKET_CTRL);
			if (controlSocket == null)
			{
				Log.i("CANMesgAgent", "-------------------------fail to initial the control socket");
			}else{
				controlSocketOutPut = new DataOutputStream(controlSocket.getOutputStream());
				if (controlSocketOutPut == null) 
				{
					Log.i("CANMesgAgent", "-------------------------fail to initial the control socket output stream");
				}else{
					packetFormatter = new PacketFormatter();
					packetFormatter.init();
					bRet = true;
					Log.i("CANMesgAgent", "-------------------------initial the control socket output stream OK");
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.i("CANMesgAgent", "-------------------------initial error");
		}

		return bRet;
	}

	/**
	 * Retries initial on each call until it succeeds, then writes CMD_HTCMODE_PHONE_MISC as 1 and
	 * then 0, back to back.
	 */
	public void notifyOBUNaviFinish()
	{
		Log.d("test24H", "CANMesgAgent notifyOBUNaviFinish() begin");
		if(! initSuccess)
		{
			Log.d("test24H", "CANMesgAgent initSuccess == false");
			initSuccess = initial();	
		}
		
		if(controlSocketOutPut  != null)
		{
			Log.d("test24H", "CANMesgAgent controlSocketOutPut != null");
			packetFormatter.writeSignaling(controlSocketOutPut, CANMesgHashMap.CMD_HTCMODE_PHONE_MISC, 0x01L );
			packetFormatter.writeSignaling(controlSocketOutPut, CANMesgHashMap.CMD_HTCMODE_PHONE_MISC, 0x00L );
		}else{
			Log.d("test24H", "CANMesgAgent controlSocketOutPut == null");
		}
		Log.d("test24H", "CANMesgAgent notifyOBUNaviFinish() done");
	}
	
	/**
	 * Returns true without sending anything.
	 */
	public boolean registerHMIMesgs()
	{
		return true;
	}

}
