/*
 * Encodes and decodes the fixed-size binary packets exchanged with a peer. Outgoing packets are
 * always 24 bytes and incoming ones 32. Byte 0 holds a type code, and every multi-byte field is
 * little-endian at a fixed offset. Command codes carry a CAN message id in the bits above their
 * low 8. CANMessageHashMap turns that id into a CANMessage, which supplies the bit masks and
 * values. init() must come before registerSignaling, because it creates the table of masks
 * registered so far per CAN message id. Each registration ORs into that table and sends the
 * accumulated mask, and destroy() clears it.
 */
package com.caltazo.can;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class PacketFormatter {
    /**
     * Incoming packets are 32 bytes and outgoing ones 24. SocketReader uses the incoming size for
     * its reads.
     */
    protected final static int MAX_IN_PACKET_BYTE_LEN  = 32;
    protected final static int MAX_OUT_PACKET_BYTE_LEN = 24;

    protected final static byte TERMINATE_CONTROL_BYTE = 0x03;

    private HashMap<Integer, Long> m_maskTable;
    private boolean m_bInit = false;

    /**
     * Writes iVal little-endian into four bytes starting at iBeginPos, which must leave room for
     * them. For example, 0x01020304 at offset 4 gives bytes 4..7 = 04 03 02 01.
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
     * Writes lVal little-endian into eight bytes from iBeginPos: the lowest byte goes first, and
     * bits 56..63 go to iBeginPos + 7.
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
        bData[iBeginPos] = (byte) lVal;
        return true;
    }

    /**
     * Reverses intToBytes. Each byte is masked with 0xff so a value above 0x7f is not
     * sign-extended: bytes 04 03 02 01 give 0x01020304.
     */
    private int bytesToInt(byte[] bData, int iBeginPos)
    {
        int iTemp = 0;

        iTemp = (bData[iBeginPos + 3] & 0xff) << 24;
        iTemp = iTemp + ((bData[iBeginPos + 2] & 0xff) << 16);
        iTemp = iTemp + ((bData[iBeginPos + 1] & 0xff) << 8);
        iTemp = iTemp + ((bData[iBeginPos + 0] & 0xff));

        return iTemp;
    }

    /**
     * Little-endian read of eight bytes. The bytes at offsets 3 to 7 are widened to long before
     * shifting: shifting an int by 24 would make values above 0x7f negative, and shifts of 32 or
     * more on an int wrap around.
     */
    private long bytesToLong(byte[] bData, int iBeginPos)
    {
        long lTemp = 0;

        lTemp = (bData[iBeginPos + 7] & 0xff);
        lTemp = lTemp << 56;
        lTemp = lTemp + ((long) (bData[iBeginPos + 6] & 0xff) << 48);
        lTemp = lTemp + ((long) (bData[iBeginPos + 5] & 0xff) << 40);
        lTemp = lTemp + ((long) (bData[iBeginPos + 4] & 0xff) << 32);
        lTemp = lTemp + ((long) (bData[iBeginPos + 3] & 0xff) << 24);
        lTemp = lTemp + ((bData[iBeginPos + 2] & 0xff) << 16);
        lTemp = lTemp + ((bData[iBeginPos + 1] & 0xff) << 8);
        lTemp = lTemp + ((bData[iBeginPos + 0] & 0xff));

        return lTemp;
    }

    /**
     * Replaces the mask table with a new empty one, so masks cached before this call are dropped.
     */
    protected synchronized boolean init()
    {
        m_maskTable = new HashMap<Integer, Long>();
        m_bInit = true;

        return true;
    }

    /**
     * Must follow init(), because m_maskTable stays null until init() runs.
     */
    protected synchronized boolean destroy()
    {
        m_maskTable.clear();
        m_bInit = false;

        return true;
    }

    /**
     * Sends a 24-byte packet with header 1 and iId in bytes 4..7, all other bytes zero. It returns
     * false after printing the trace if the write fails.
     */
    protected boolean writePId(DataOutputStream out, int iId)
    {
        byte []bData = new byte[MAX_OUT_PACKET_BYTE_LEN];

        bData[0] = 1;
        intToBytes(iId, bData, 4);
        try {
            out.write(bData);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns -1 when the header byte is not 4 and on any IOException, including an EOFException
     * from a short stream.
     */
    protected int readPId(DataInputStream in)
    {
        byte []bData = new byte[MAX_IN_PACKET_BYTE_LEN];

        try {
            // All 32 bytes are read; a stream that ends before that is treated as failure.
            in.readFully(bData, 0, MAX_IN_PACKET_BYTE_LEN);

            if (bData[0] != 4)
            {
                return -1;
            }
            // The id is read as a little-endian int at offset 4.
            return bytesToInt(bData, 4);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * Same layout as writePId but with header byte 2.
     */
    protected boolean wirteTerminate(DataOutputStream out, int iId)
    {
        byte []bData = new byte[MAX_OUT_PACKET_BYTE_LEN];

        bData[0] = 2;
        intToBytes(iId, bData, 4);

        try {
            out.write(bData);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Reads one 32-byte packet. Returns its id only when byte 0 equals TERMINATE_CONTROL_BYTE, and
     * -1 otherwise or on read failure.
     */
    protected int readTerminate(DataInputStream in)
    {
        byte []bData = new byte[MAX_IN_PACKET_BYTE_LEN];

        try {
            in.readFully(bData, 0, MAX_IN_PACKET_BYTE_LEN);

            if (bData[0] != TERMINATE_CONTROL_BYTE)
            {
                return -1;
            }
            // As in readPId, the id is read as a little-endian int at offset 4.
            return bytesToInt(bData, 4);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Decodes one incoming packet and lets the CANMessage for its id add matching commands to
     * cmdSet. The result is findSignalingCmds' return value, 0 for a short buffer or an unknown
     * id, and -1 for any header other than 33 or 34.
     */
    protected int parseSignaling(byte[] bData, int iLen, CANCommandSet cmdSet)
    {
        int iCANMesgId = -1;
        long lMask = 0;
        int iTickCount = 0;
        long lData = 0;

        // The length is compared with 32, since the reads below reach offset 31.
        if (bData.length < MAX_IN_PACKET_BYTE_LEN)
        {
            return 0;
        }

        // Layout: id in bytes 4..7, tick count in 12..15, data in 16..23 and mask in 24..31. Bytes
        // 8..11 are not read.
        if (bData[0] == 33
                || bData[0] == 34)
        {
            iCANMesgId = bytesToInt(bData, 4);

            iTickCount = bytesToInt(bData, 12);

            lData = bytesToLong(bData, 16);
            lMask = bytesToLong(bData, 24);

            CANMessage mesg = CANMessageHashMap.getInstance().getCANMessage(iCANMesgId);
            if(mesg != null)
                return mesg.findSignalingCmds(lData, lMask, iTickCount, cmdSet);

        }
        else
        {
            Log.e("testCaltazo", "unknown signaling packet header");
            return -1;
        }
        return 0;
    }

    /**
     * Sends a value for one command. For iCmd 0x1234 the CAN message id is 0x12, and the mask
     * comes from that message. A zero mask returns false. A nonzero lVal is converted through
     * getCommandValue and rejected if that yields 0, while lVal 0 is sent as 0.
     */
    protected boolean writeSignaling(DataOutputStream out, int iCmd, long lVal)
    {
        long lMask = 0;
        int iCANMesgId = (int)(iCmd >> 8);
        long lCmdVal = lVal;

        CANMessage mesg = CANMessageHashMap.getInstance().getCANMessage(iCANMesgId);

        if (mesg == null)
        {
            Log.w("testCaltazo","unknown can mesg Id "+Integer.toString(iCANMesgId));
            return false;
        }

        lMask = mesg.getCommandMask(iCmd);

        if (lMask == 0)
        {
            return false;
        }

        if (lVal != 0)
        {
            lCmdVal = mesg.getCommandValue(lVal, lMask);
            if (lCmdVal == 0)
            {
                return false;
            }
        }

        // Id in bytes 4..7, value in 8..15 and mask in 16..23, which fills all 24 bytes exactly.
        byte[] bData = new byte[MAX_OUT_PACKET_BYTE_LEN];
        bData[0] = 0x12;
        intToBytes(iCANMesgId, bData, 4);
        longToBytes(lCmdVal, bData, 8);
        longToBytes(lMask, bData, 16);

        try {
            out.write(bData);
        } catch (IOException e) {
            Log.i("testCaltazo","CAN Can't write out:",e);
            return false;
        }

        return true;
    }

    /*
        private protocol for registration 
        | 0x11 | itemID | matchId | matchItemMask |
    */
    protected synchronized boolean registerSignaling(DataOutputStream out, int iPId, int iCmd)
    {
        if(!m_bInit)
        {
            Log.e("testCaltazo", "init is NOT done");
            return false;
        }

        int iCANMesgId = 0;
        long lMask = 0;
        long lCachedMask = 0;

        iCANMesgId = iCmd >> 8;
        CANMessage mesg = CANMessageHashMap.getInstance().getCANMessage(iCANMesgId);
        if (mesg == null)
        {
            Log.w("testCaltazo","unknown can mesg Id "+Integer.toString(iCANMesgId));
            return false;
        }

        lMask = mesg.getCommandMask(iCmd);

        if (lMask == 0)
        {
            return false;
        }

        // The cached mask is ORed in, so the peer always receives every bit registered so far for
        // this id. For example, cached 0x0F plus new 0xF0 sends and stores 0xFF.
        Long itemMask = (Long) m_maskTable.get(iCANMesgId);

        if (itemMask == null)
        {
            m_maskTable.put(iCANMesgId, lMask);
        }
        else
        {
            lCachedMask = itemMask;
            lMask |= lCachedMask;
            m_maskTable.put(iCANMesgId, lMask);
        }

        // Process id in bytes 4..7, CAN message id in 8..11 and mask in 12..19. Bytes 20..23 stay
        // zero.
        byte[] bData = new byte[MAX_OUT_PACKET_BYTE_LEN];
        bData[0] = 0x11;
        intToBytes(iPId, bData, 4);
        intToBytes(iCANMesgId, bData, 8);
        longToBytes(lMask, bData, 12);

        try {
            out.write(bData);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Groups iCmds by CAN message id, then sends one registration packet per id with that id's
     * masks ORed together and merged into the cache. An empty array yields an empty map and
     * returns false. A failure part-way leaves earlier packets sent and their masks cached, and
     * HashMap iteration gives no fixed order of packets.
     */
    protected synchronized boolean registerSignaling(DataOutputStream out, int iPId, int[] iCmds)
    {
        if(!m_bInit)
        {
            Log.e("testCaltazo", "init is NOT done");
            return false;
        }

        HashMap<Integer, Long> cmdMap;

        int iCANMesgId = 0;
        long lMask = 0;
        long lCachedMask = 0;

        cmdMap = new HashMap<Integer, Long>();
        // mergeCmds fails only on a command whose CAN message id is unknown.
        if (!mergeCmds(iCmds, cmdMap))
        {
            Log.e("testCaltazo", "unable to merge the commands");
            return false;
        }

        if (cmdMap.isEmpty())
        {
            Log.w("testCaltazo", "ilegal commands");
            return false;
        }

        Iterator it = cmdMap.keySet().iterator();
        while(it.hasNext())
        {
            iCANMesgId = ((Integer)it.next()).intValue();
            CANMessage mesg = CANMessageHashMap.getInstance().getCANMessage(iCANMesgId);
            if (mesg == null)
            {
                Log.w("testCaltazo","unknown can mesg Id "+Integer.toString(iCANMesgId));
                return false;
            }
            lMask = cmdMap.get(iCANMesgId).longValue();
            // A zero mask can arrive here because mergeCmds stores getCommandMask results without
            // checking them.
            if (lMask == 0)
            {
                return false;
            }

            Long itemMask = (Long) m_maskTable.get(iCANMesgId);

            if (itemMask == null)
            {
                m_maskTable.put(iCANMesgId, lMask);
            }
            else
            {
                lCachedMask = itemMask.longValue();
                lMask |= lCachedMask;
                m_maskTable.put(iCANMesgId, lMask);
            }

            byte[] bData = new byte[MAX_OUT_PACKET_BYTE_LEN];
            bData[0] = 0x11;
            intToBytes(iPId, bData, 4);
            intToBytes(iCANMesgId, bData, 8);
            longToBytes(lMask, bData, 12);

            try {
                out.write(bData);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

        }

        return true;
    }

    /**
     * Header 0x31, followed by the int 1 for enabled or 0 for disabled at bytes 4..7.
     */
    protected boolean writeHMIEventTransition(DataOutputStream out, boolean bEnabled)
    {
        byte[] bData = new byte[MAX_OUT_PACKET_BYTE_LEN];
        bData[0] = 0x31;
        if (bEnabled)
        {
            intToBytes(1, bData, 4);
        }
        else
        {
            intToBytes(0, bData, 4);
        }

        try {
            out.write(bData);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
    /**
     * Builds a map from CAN message id to the OR of its commands' masks: commands 0x1201 and
     * 0x1202 both map to id 0x12 with their masks combined. It stops with false at the first id
     * that has no CANMessage.
     */
    private boolean mergeCmds(int[] iCmds, HashMap<Integer, Long> cmdMap)
    {
        int iCANId = 0;
        long lMask = 0;
        long lCachedMask = 0;

        for (int iIdx = 0; iIdx < iCmds.length; iIdx++)
        {
            iCANId = iCmds[iIdx] >> 8;
            CANMessage mesg = CANMessageHashMap.getInstance().getCANMessage(iCANId);
            if (mesg == null)
            {
                Log.e("testCaltazo", "un-matched CANId");
                return false;
            }
            else
            {
                lMask = mesg.getCommandMask(iCmds[iIdx]);
                Long itemMask = (Long) cmdMap.get(iCANId);

                if (itemMask == null)
                {
                    cmdMap.put(iCANId, lMask);
                }
                else
                {
                    lCachedMask = itemMask.longValue();
                    lMask |= lCachedMask;
                    cmdMap.put(iCANId, lMask);
                }
            }
        }

        return true;
    }
}
