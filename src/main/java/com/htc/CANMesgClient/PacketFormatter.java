/*
 * Builds and parses the fixed-size binary packets exchanged with the CAN message service over data
 * streams: 24-byte outgoing packets and 32-byte incoming ones, each with a type code in byte 0 and
 * little-endian int and long fields from byte 4 on. For registration and signaling, the CAN id is
 * the command shifted right by 8; that id is looked up in CANMesgHashMap, and the message found
 * there supplies the command's bit mask. The synchronized init, deInit and registerSignaling
 * methods share a per-CAN-id table of masks already registered, so each registration sends the
 * union of earlier and new bits. init must run before any registration.
 */
package com.htc.CANMesgClient;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

class PacketFormatter
{
    private static final String TAG = "PacketFormatter";

    /**
     * Type code that an incoming terminate packet must carry in byte 0 for readTerminate to accept
     * it.
     */
    protected static final byte TERMINATE_CONTROL_BYTE = 0x03;

    /**
     * Outgoing packets are always written at exactly this size, and unused bytes stay zero.
     */
    protected static final int MAX_OUT_PACKET_BYTE_LEN = 24;
    protected static final int MAX_IN_PACKET_BYTE_LEN = 32;

    /**
     * Maps a CAN id to the OR of every command mask registered for it since init; it is read and
     * written only inside synchronized methods.
     */
    private HashMap<Integer, Long> m_maskTable;
    private boolean m_bInit = false;


    /**
     * Writes iVal little-endian into four bytes from iBeginPos, so 0x12345678 at position 4 gives
     * bytes 4..7 = 78 56 34 12. It always returns true, so the callers' if-blocks always advance
     * their index.
     */
    private boolean intToBytes(int iVal, byte[] bData, int iBeginPos)
    {
        bData[iBeginPos + 3] = (byte) (iVal >> 24);
        bData[iBeginPos + 2] = (byte) (iVal >> 16);
        bData[iBeginPos + 1] = (byte) (iVal >> 8);
        bData[iBeginPos] = (byte) iVal;
        return true;
    }

    /**
     * Uses the same little-endian layout over eight bytes, so the caller must leave room up to
     * iBeginPos + 7.
     */
    private boolean longToBytes(long lVal, byte[] bData, int iBeginPos)
    {
        bData[iBeginPos + 7] = (byte) (lVal >> 56);
        bData[iBeginPos + 6] = (byte) (lVal >> 48);
        bData[iBeginPos + 5] = (byte) (lVal >> 40);
        bData[iBeginPos + 4] = (byte) (lVal >> 32);
        bData[iBeginPos + 3] = (byte) (lVal >> 24);
        bData[iBeginPos + 2] = (byte) (lVal >> 16);
        bData[iBeginPos + 1] = (byte) (lVal >> 8);
        bData[iBeginPos] = (byte) (lVal);
        return true;
    }

    /**
     * Reverses intToBytes. Each byte is masked with 0xff so a negative byte adds its unsigned
     * value: bytes FF 00 00 00 yield 255 rather than -1.
     */
    private int bytesToInt(byte[] bData, int iBeginPos)
    {
        return (((bData[iBeginPos + 3] & 0xff) << 24) + ((bData[iBeginPos + 2] & 0xff) << 16)
                + ((bData[iBeginPos + 1] & 0xff) << 8) + ((bData[iBeginPos] & 0xff)));
    }

    /**
     * Each byte is widened to long before shifting, because an int shift by 56 would use only the
     * low five bits of the count and land at bit 24.
     */
    private long bytesToLong(byte[] bData, int iBeginPos)
    {
        return ((((long) bData[iBeginPos + 7] & 0xff) << 56)
                + (((long) bData[iBeginPos + 6] & 0xff) << 48)
                + (((long) bData[iBeginPos + 5] & 0xff) << 40)
                + (((long) bData[iBeginPos + 4] & 0xff) << 32)
                + (((long) bData[iBeginPos + 3] & 0xff) << 24)
                + (((long) bData[iBeginPos + 2] & 0xff) << 16)
                + (((long) bData[iBeginPos + 1] & 0xff) << 8) + (((long) bData[iBeginPos] & 0xff)));
    }

    /**
     * Replaces the mask table with an empty one, discarding any masks cached earlier.
     */
    protected synchronized boolean init()
    {
        m_maskTable = new HashMap<Integer, Long>();
        m_bInit = true;
        return true;
    }

    /**
     * Needs init to have run first, since the table is only created there.
     */
    protected synchronized boolean deInit()
    {
        m_maskTable.clear();
        m_bInit = false;
        return true;
    }

    protected boolean writePId(DataOutputStream out, int iId)
    {
        /*
            type        [0]
            reserve     [1~3]
            iId         [4~7]
            reserve     [8~23]
        */
        int iIdx = 0;
        boolean bResult = true;
        // A new array is zero-filled, so the reserved bytes go out as zeros.
        byte[] bData = new byte[MAX_OUT_PACKET_BYTE_LEN];
        bData[iIdx] = 1; // PID packet
        iIdx += 4;


        // save iId
        if (intToBytes(iId, bData, iIdx))
        {
        	iIdx += 4;
        }

        try
        {
            out.write(bData);
        } catch (IOException e)
        {
            e.printStackTrace();
            bResult = false;
        }
        return bResult;
    }

    protected int readPId(DataInputStream in)
    {
        /*
            type        [0]
            reserve     [1~3]
            iId         [4~7]
            reserve     [8~31]
        */
        byte[] bData = new byte[MAX_IN_PACKET_BYTE_LEN];
        try
        {
            // The read blocks until all 32 bytes have arrived; end of stream before that gives -1.
            in.readFully(bData, 0, MAX_IN_PACKET_BYTE_LEN);
            int iIdx = 0;
            if (bData[iIdx] == 4) // PID acknowledge packet
            {
                iIdx += 4;
                // The id is read as a little-endian int from the id field.
                return bytesToInt(bData, iIdx);
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        // -1 covers both a packet of another type and a failed or short read.
        return -1;
    }

    protected boolean wirteTerminate(DataOutputStream out, int iId)
    {
        /*
            type        [0]
            reserve     [1~3]
            iId         [4~7]
            reserve     [8~23]
        */
        boolean bResult = false;
        byte[] bData = new byte[MAX_OUT_PACKET_BYTE_LEN];
        bData[0] = 2; // terminate packet

        // save iId
        intToBytes(iId, bData, 4);

        try
        {
            out.write(bData);
            bResult = true;
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return bResult;
    }

    /**
     * Accepts only packets whose byte 0 equals TERMINATE_CONTROL_BYTE and returns the id from
     * bytes 4..7; anything else, or a read failure, gives -1.
     */
    protected int readTerminate(DataInputStream in)
    {
        /*
            type        [0]
            reserve     [1~3]
            iId         [4~7]
            reserve     [8~31]
        */

        byte[] bData = new byte[MAX_IN_PACKET_BYTE_LEN];

        try
        {
            in.readFully(bData, 0, MAX_IN_PACKET_BYTE_LEN);
            if (bData[0] == TERMINATE_CONTROL_BYTE)
            {
                return bytesToInt(bData, 4);
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Decodes an incoming signaling packet of type 33 or 34: CAN id at 4..7, tick count at 12..15,
     * data at 16..23 and mask at 24..31, with bytes 8..11 left unread. It returns -1 for any other
     * type and 0 for a short buffer or an unknown CAN id. Otherwise it returns whatever
     * findSignalingCmds gives after filling cmdSet.
     */
    protected int parseSignaling(byte[] bData, int iLen, CANCommandSet cmdSet)
    {
        // Fields are read up to byte 31 (the mask at 24..31), so the buffer must hold 32 bytes.
        // iLen is never consulted.
        if (bData.length < MAX_IN_PACKET_BYTE_LEN)
        {
            Log.e(TAG, "signaling packet length is wrong");
            return 0;
        }
        else if(bData[0] == 33 ||
                bData[0] == 34)
        {
            int iCANId = bytesToInt(bData, 4);
            int iTickCount = bytesToInt(bData, 12);
            long lData = bytesToLong(bData, 16);
            long lMask = bytesToLong(bData, 24);

            // parse values
            CANMesg mesg = CANMesgHashMap.getInstance().getCANMesg(iCANId);
            if (null != mesg)
            {
                return mesg.findSignalingCmds(lData, lMask, iTickCount, cmdSet);
            }
        }
        else
        {
            Log.e(TAG, "unknown signaling packet header");
            return -1;
        }
        return 0;
    }

    /**
     * Sends one signaling send packet (type 18) for a command; for example, iCmd 0x823207 gives
     * CAN id 0x8232. It returns false without writing when the CAN message is unknown, when the
     * command has no mask, or when a nonzero lVal maps to 0 through getCmdVal.
     */
    protected boolean writeSignaling(DataOutputStream out, int iCmd, long lVal)
    {
        /*
            type        [0]
            reserve     [1~3]
            iId         [4~7]
            lVal        [8~15]
            lMask       [16~23]
        */

        int iCANId = iCmd >> 8;
        Log.d("test24H","PacketFormatter writeSignaling begin. iCmd="+iCmd+" ,iCANId="+iCANId+" ,lVal="+lVal);
        CANMesg mesg = CANMesgHashMap.getInstance().getCANMesg(iCANId);

        // get the mask register
        if ( null == mesg )
        {
        	Log.d("test24H","PacketFormatter writeSignaling . mesg==null");
            return false;
        }

        long lMask = mesg.getCmdMask(iCmd);
        if ( 0 == lMask )
        {
        	Log.d("test24H","PacketFormatter writeSignaling . lMAsk==0");
            return false;
        }

        // parse the cmd (shift and mask)
        long lCmdVal = lVal;
        // A zero value is sent as zero without going through getCmdVal, since a zero result from
        // getCmdVal counts as a rejection.
        if (0 != lCmdVal)
        {
            lCmdVal = mesg.getCmdVal(lVal, lMask);
        	Log.d("test24H","PacketFormatter writeSignaling . lCmdVal=="+lCmdVal);
            if ( 0 == lCmdVal )
            {
            	Log.d("test24H","PacketFormatter writeSignaling . lCmdVal==0");
                return false;
            }
        }

        // write to output
        int iIdx = 0;
        boolean bResult = true;
        // The three fields fill the packet exactly: id at 4..7, value at 8..15 and mask at 16..23.
        byte[] bData = new byte[MAX_OUT_PACKET_BYTE_LEN];
        bData[iIdx] = 18; // signaling send packet
        iIdx += 4;

        // save iCANId
        if (intToBytes(iCANId, bData, iIdx))
        {
            iIdx += 4;
        }

        // save lVal
        if (longToBytes(lCmdVal, bData, iIdx))
        {
            iIdx += 8;
        }

        // save lMask
        if (longToBytes(lMask, bData, iIdx))
        {
            iIdx += 8;
        }

        try
        {
        	Log.d("test24H","PacketFormatter writeSignaling. bData=="+bData);
            out.write(bData);
        } catch (IOException e)
        {
            e.printStackTrace();
            bResult = false;
        }
        return bResult;
    }

    /**
     * Registers a single command for process id iPId. The command's mask is merged into the cached
     * mask for its CAN id and the packet carries the merged value, so an earlier 0x0F plus a new
     * 0xF0 sends 0xFF.
     */
    protected synchronized boolean registerSignaling(DataOutputStream out, int iPId, int iCmd)
    {
        if (!m_bInit)
        {
            Log.e(TAG, "init is NOT done");
            return false;
        }

        int iCANId = iCmd >> 8;
        CANMesg mesg = CANMesgHashMap.getInstance().getCANMesg(iCANId);
        if ( null == mesg )
        {
            Log.w(TAG, "unknown can mesg Id "+iCANId);
            return false;
        }

        long lMask = mesg.getCmdMask(iCmd);
        if ( 0 == lMask )
        {
            return false;
        }

        // The table is updated before the write, so a failed write still leaves the new bits
        // cached.
        Long lCachedMask = m_maskTable.get(iCANId);
        if ( null == lCachedMask )
        {
            m_maskTable.put(iCANId, lMask);
        }
        else
        {
            lMask |= lCachedMask;
            m_maskTable.put(iCANId, lMask);
        }

        /*
            type        [0]
            reserve     [1~3]
            iPId        [4~7]
            iCANId      [8~11]
            lMask       [12~19]
        */
        int iIdx = 0;
        boolean bResult = false;
        byte[] bData = new byte[MAX_OUT_PACKET_BYTE_LEN];
        bData[iIdx] = 17; // signaling register packet
        iIdx += 4;

        // save iPId
        if (intToBytes(iPId, bData, iIdx))
        {
            iIdx += 4;
        }

        // save iCANId
        if (intToBytes(iCANId, bData, iIdx))
        {
            iIdx += 4;
        }

        // save lMask
        if (longToBytes(lMask, bData, iIdx))
        {
            iIdx += 8;
        }

        try
        {
            out.write(bData);
            bResult = true;
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        return bResult;
    }

    /**
     * Registers several commands at once: they are first merged into one mask per CAN id, then one
     * register packet is written per CAN id. For example, {0x823200, 0x823201, 0x821000} gives two
     * packets, for 0x8232 and 0x8210, in HashMap iteration order. It returns false at the first
     * unknown id, zero mask or write failure, after any earlier packets have already been sent and
     * cached.
     */
    protected synchronized boolean registerSignaling(DataOutputStream out, int iPId, int[] iCmds)
    {
        if (!m_bInit)
        {
            Log.e(TAG, "init is NOT done");
            return false;
        }

        Long lCachedMask;
        HashMap<Integer, Long> cmdMap = new HashMap<Integer, Long>();
        if (!mergeCmds(iCmds, cmdMap))
        {
            Log.e(TAG, "unable to merge the commands");
            return false;
        }

        // An empty command array leaves the map empty and ends here.
        if (cmdMap.isEmpty())
        {
            Log.w(TAG, "ilegal commands");
            return false;
        }
        else
        {
            Set<Integer> keys = cmdMap.keySet();
            Iterator<Integer> it = keys.iterator();

            while (it.hasNext())
            {
                int iCANId = it.next();
                CANMesg mesg = CANMesgHashMap.getInstance().getCANMesg(iCANId);
                if ( null == mesg )
                {
                    Log.w(TAG, "unknown can mesg Id "+iCANId);
                    return false;
                }

                long lMask = cmdMap.get(iCANId);
                // A merged mask of zero means none of that id's commands had a mask.
                if ( 0 == lMask )
                {
                    return false;
                }

                lCachedMask = m_maskTable.get(iCANId);
                if ( null == lCachedMask )
                {
                    m_maskTable.put(iCANId, lMask);
                }
                else
                {
                    lMask |= lCachedMask;
                    m_maskTable.put(iCANId, lMask);
                }

                // write to output
                int iIdx = 0;
                byte[] bData = new byte[MAX_OUT_PACKET_BYTE_LEN];
                bData[iIdx] = 17; // signaling register packet
                iIdx += 4;

                // save iPId
                if (intToBytes(iPId, bData, iIdx))
                {
                    iIdx += 4;
                }

                // save iCANId
                if (intToBytes(iCANId, bData, iIdx))
                {
                    iIdx += 4;
                }

                // save lMask
                if (longToBytes(lMask, bData, iIdx))
                {
                    iIdx += 8;
                }

                try
                {
                    out.write(bData);
                } catch (IOException e)
                {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Groups commands by CAN id and ORs their masks together; zero masks are stored as they are
     * and checked by the caller. It stops at the first command whose CAN id is unknown and returns
     * false, leaving the map partly filled.
     */
    private boolean mergeCmds(int[] iCmds, HashMap<Integer, Long> cmdMap)
    {
        boolean bResult = true;
        Long lCachedMask;
        for ( int iIdx = 0; iIdx < iCmds.length; iIdx++)
        {
            int iCANId = iCmds[iIdx] >> 8;
            CANMesg mesg = CANMesgHashMap.getInstance().getCANMesg(iCANId);
            if ( null == mesg )
            {
                Log.e(TAG, "un-matched CANId");
                bResult = false;
                break;
            }

            long lMask = mesg.getCmdMask(iCmds[iIdx]);
            lCachedMask = cmdMap.get(iCANId);
            if ( null == lCachedMask )
            {
                cmdMap.put(iCANId, lMask);
            }
            else
            {
                lMask |= lCachedMask;
                cmdMap.put(iCANId, lMask);
            }
        }
        return bResult;
    }

    /**
     * Sends an HMI event transition packet (type 49) whose bytes 4..7 hold 1 when enabled and 0
     * otherwise.
     */
    protected boolean writeHMIEventTransition(DataOutputStream out, boolean bEnabled)
    {
        /*
            type        [0]
            reserve     [1~3]
            bEnabled    [4~7]
            reserve     [8~23]
        */
        int iIdx = 0;
        boolean bResult = true;
        byte[] bData = new byte[MAX_OUT_PACKET_BYTE_LEN];
        bData[iIdx] = 49; // HMI event transition packet
        iIdx += 4;


        // save bEnabled
        if (intToBytes(bEnabled?1:0, bData, iIdx))
        {
            iIdx += 4;
        }

        try
        {
            out.write(bData);
        } catch (IOException e)
        {
            e.printStackTrace();
            bResult = false;
        }
        return bResult;
    }
}
