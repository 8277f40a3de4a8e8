package com.caltazo.can;

import android.util.Log;

public class CANMessage {
	private static final String TAG = "CANMessage";

	// Holds the command ids and bit masks of one CAN frame and maps
	// the incoming CAN value to the corresponding command values
	private int messageId;
	private int[] commandIds = null;
	private long[] commandMasks = null;

	public CANMessage(int iMesgId, int[] iCmdIds, long[] lCmdMasks) {
		init(iMesgId, iCmdIds, lCmdMasks);
	}

	/**
	 * When the id and mask arrays differ in length, nothing is set: messageId stays 0 and the
	 * arrays stay null, and later calls will throw.
	 */
	private boolean init(int iMesgId, int[] iCmdIds, long[] lCmdMasks) {
		boolean bSuccess = false;
		do {
			if (iCmdIds.length != lCmdMasks.length)
				break;
			this.messageId = iMesgId;

			commandIds = new int[iCmdIds.length];
			commandMasks = new long[lCmdMasks.length];

			System.arraycopy(iCmdIds, 0, commandIds, 0, commandIds.length);
			System.arraycopy(lCmdMasks, 0, commandMasks, 0,
					commandMasks.length);

			bSuccess = true;
		} while (false);
		return bSuccess;
	}

	public int getMessageId() {
		return this.messageId;
	}

	/**
	 * Adds one command for each mask that overlaps the changed-bit mask and returns how many were
	 * added. Commands the full set refuses are not counted.
	 */
	public int findSignalingCmds(long canValue, long mask, long tick,
			CANCommandSet commandSet) {

		int iSignalingCount = 0;
		long lCmdVal = 0;
		for (int index = 0; index < commandMasks.length; index++) {
			// determine if the cmd has been modified by the canValue
			if ((commandMasks[index] & mask) != 0) {
				int iMaskShift = getMaskBitPos(commandMasks[index]);
				if (iMaskShift == -1) {
					Log.e(TAG, "fail to find the mask position");
				} else {

					// unsigned right shift keeps lCmdVal non-negative
					lCmdVal = (canValue & commandMasks[index]) >>> iMaskShift;

					// add the command to the set
					if (commandSet.add(commandIds[index], lCmdVal, tick)) {
						iSignalingCount++;
					} else {
						Log.e(TAG, "fail to add the signlaing mesg to command set");
					}
				} // if (iMaskShift == -1)
			} // if ((commandMasks[index] & mask) != 0)
		} // for (int index = 0; index < commandMasks.length; index++)

		return iSignalingCount;
	}

	public long getCommandMask(int iCmd) {
		int iCmdIdx = getCommandIndex(iCmd);
		if (iCmdIdx == -1)
			return 0;
		else
			return commandMasks[iCmdIdx];
	}

	/**
	 * Inverse of the extraction: places value at the mask's lowest bit and clips it to the mask.
	 * With mask bits 45..44 and value 2, the result is 0x2000_0000_0000. A zero mask gives 0.
	 */
	public long getCommandValue(long value, long mask) {
		long lCmd = 0;
		long iCmdIdx;

		if (mask != 0) {
			iCmdIdx = getMaskBitPos(mask);
			if (iCmdIdx != -1) {
				long lCmdVal = (value << iCmdIdx);
				lCmd = (lCmdVal & mask);
			}
		}
		return lCmd;
	}

	private int getCommandIndex(int iCmd) {
		int iRet = -1;

		for (int index = 0; index < commandIds.length; index++) {
			if (commandIds[index] == iCmd) {
				iRet = index;
				break;
			}
		}

		return iRet;
	}

	/**
	 * Index of the lowest set bit, or -1 for a zero mask.
	 */
	private int getMaskBitPos(long mask) {
		int iRet = -1;

		for (int index = 0; index < 64; index++) {
			if (((1L << index) & mask) != 0) {
				iRet = index;
				break;
			}
		}
		return iRet;
	}
}
