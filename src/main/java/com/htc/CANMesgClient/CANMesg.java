/*
 * Describes one CAN message as parallel arrays of signaling ids and bit masks, and uses each
 * mask's lowest set bit as that field's offset. findSignalingCmds pulls out of a raw 64-bit value
 * every signaling whose mask overlaps a caller mask and appends it to a CANCommandSet. getCmdMask
 * and getCmdVal go the other way, finding an id's mask and shifting a value into its field. init
 * must run first, since the arrays stay null until then.
 */
package com.htc.CANMesgClient;

import android.util.Log;

//=================================================================================================
class CANMesg extends Object
{
	private final static String TAG = "CANMesg";

	private int   m_iCmdIds[];		// m_iCmdIds = signaling ids
	private long  m_lCmdMasks[];	// m_lCmdMasks = signaling masks

	/**
	 * iMesgId is not stored; arrays of different lengths return false and leave the object
	 * uninitialised, while copying keeps later changes to the caller's arrays out.
	 */
	public boolean init(int iMesgId, int iCmdIds[], long lCmdMasks[])
	{
		if (iCmdIds.length != lCmdMasks.length)
		{
			return false;	// initial failed
		}

		m_iCmdIds   = new int[iCmdIds.length];
		m_lCmdMasks = new long[lCmdMasks.length];

		System.arraycopy(iCmdIds, 0, m_iCmdIds, 0, m_iCmdIds.length);
		System.arraycopy(lCmdMasks, 0, m_lCmdMasks, 0, m_lCmdMasks.length);

		return true;	// initial success
	}

	/**
	 * Returns how many signalings were appended, which can be fewer than the masks matched once
	 * the command set is full and add starts failing.
	 */
	public int findSignalingCmds(long lCanVal, long lMask, long lTick, CANCommandSet cmdSet)
	{
		int iSignalingCount = 0;
		int iIdx            = 0;

		for (iIdx = 0; iIdx < m_lCmdMasks.length; iIdx ++)
		{
			if ((m_lCmdMasks[iIdx] & lMask) == 0) {
				continue;
			}

			// prevent system from crashing
			int iMaskShift = getMaskBitPos(m_lCmdMasks[iIdx]);
			// A -1 comes only from a zero mask; otherwise, for example, a mask over bits 55..48
			// and lCanVal 0x00AB000000000000 give (mask & value) >>> 48 = 0xAB.
			if (iMaskShift == -1) {
				Log.e(TAG, "fail to find the mask position");
				continue;
			}

			// get the signaling value
			long lCmdVal = (m_lCmdMasks[iIdx] & lCanVal) >>> iMaskShift;

			// add this signaling to command set
			if (cmdSet.add(m_iCmdIds[iIdx], lCmdVal, lTick) != true)
			{
				Log.e(TAG, "fail to add the signlaing mesg to command set");
				continue;
			}
			else
			{
				iSignalingCount++;
			}
		}

		return iSignalingCount;
	}

	public long getCmdMask(int iCmd)
	{
		int iCmdIdx = getCmdIdx(iCmd);
		if (iCmdIdx == -1)
		{
			return 0L;
		}

		return m_lCmdMasks[iCmdIdx];
	}

	/**
	 * Shifts lVal left by the mask's lowest set bit and keeps only the masked bits, so lVal 1 with
	 * the bit-63 mask gives 0x8000000000000000; bits beyond the field are dropped.
	 */
	public long getCmdVal(long lVal, long lMask)
	{
		if (lMask == 0L)
		{
			return 0L;
		}

		// cannot find the bit position of mask
		long iMaskPos = getMaskBitPos(lMask);
		if (iMaskPos == -1L)
		{
			return 0L;
		}

		long lCmdVal  = lVal << (int) iMaskPos;
		long lCommand = lCmdVal & lMask;

		return lCommand;
	}

	/**
	 * Linear search where the first match wins; -1 means absent, which getCmdMask turns into a
	 * zero mask.
	 */
	private int getCmdIdx(int iCmd)
	{
		int iIdx = 0;
		for (iIdx = 0; iIdx < m_iCmdIds.length; iIdx ++)
		{
			if (m_iCmdIds[iIdx] == iCmd)
			{
				return iIdx;
			}
		}

		return -1;	// not found	
	}

	/// get the bit index of the first '1' in the mask
	private int getMaskBitPos(long lMask)
	{
		int iIdx = 0;

		for (iIdx = 0; iIdx < 64; iIdx++)
		{
			if (((0x1L << iIdx) & lMask) != 0L)
			{
				return iIdx;
			}
		}

		return -1;
	}
}
