/*
 * Runs as a background thread that reads 32-byte packets from an HtcSocket and decodes each one
 * with PacketFormatter.parseSignaling into one reused CANCommandSet. It hands every non-null
 * command to the listener, then empties the set before the next packet. The loop ends on end of
 * stream, on a packet whose first byte is the terminate byte, after forceStop, or when any
 * exception is thrown.
 */
package com.caltazo.can;

import android.util.Log;

import java.io.DataInputStream;

public class SocketReader extends Thread {
    public SocketReader(HtcSocket socket, PacketFormatter packetForrmatter,
			CANMessageUpdateListener updateListener) {
		super();
		this.socket = socket;
		this.packetFormatter = packetForrmatter;
		this.updateListener = updateListener;
	}

    /**
     * True from construction until the loop exits normally. An exception leaves it true, because
     * the catch does not reset it.
     */
    public boolean isStillRunning() {
		return stillRunning;
	}

	@Override
    public void run()
    {
        int iReadLen = 0;
        CANCommandSet cmdSet;

        try
        {
            DataInputStream in = new DataInputStream(socket.getInputStream());

            // One buffer is reused for every packet. The full-length read refills all 32 bytes
            // each time, so no stale bytes from the previous packet remain.
            byte []bData = new byte[PacketFormatter.MAX_IN_PACKET_BYTE_LEN];
            cmdSet = new CANCommandSet();
            while(!stop)
            {
                // A packet that arrives in parts is read on until all of it is in.
                iReadLen = in.read(bData, 0, PacketFormatter.MAX_IN_PACKET_BYTE_LEN);
                // If read returns 10, readFully fills the other 22 bytes from offset 10. If the
                // stream ends mid-packet, readFully throws EOFException and the thread ends
                // through the catch.
                if(iReadLen > 0 && iReadLen < PacketFormatter.MAX_IN_PACKET_BYTE_LEN)
                    in.readFully(bData, iReadLen, PacketFormatter.MAX_IN_PACKET_BYTE_LEN - iReadLen);
                // With a length of 32, read returns either -1 or 1..32, so -1 is the only
                // end-of-stream case.
                if(iReadLen != -1)
                    stillRunning = true;
                if(iReadLen == -1)
                    break;
                // Checked before parsing so the terminate packet is never decoded as signaling.
                if (bData[0] == PacketFormatter.TERMINATE_CONTROL_BYTE)
                {
                	Log.d("test24H","read the terminate packet, so break");
                    break;
                }

                // The return value is ignored, and commands are taken from cmdSet instead.
                // iReadLen here is the first read's count, not 32, when the packet arrived in
                // parts.
                packetFormatter.parseSignaling(bData, iReadLen, cmdSet);
                if (updateListener != null)
                {
                    for (int index = 0; index < cmdSet.getCount(); index++)
                    {
                        CANCommand currentCommand = cmdSet.getCommand(index);
                        if (currentCommand != null)
                            updateListener.onUpdate(currentCommand);
                    }
                }
                else
                    Log.d("test24H","updateListener is null");
                // Emptied so that commands from this packet are not delivered again with the next
                // one.
                cmdSet.reset();
            }
			Log.d("test24H","SocketReader is going to end.");
            stillRunning = false;
            // Reached only on a normal exit. An exception skips destroy.
            cmdSet.destroy();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The flag is checked only between packets, so it does not interrupt a read that is already
     * blocked.
     */
    public void forceStop() {
    	 stop = true;
    }

    private boolean stop = false;
    private boolean stillRunning = true;

    private HtcSocket socket = null;
    private PacketFormatter packetFormatter = null;
    private CANMessageUpdateListener updateListener = null;
}
