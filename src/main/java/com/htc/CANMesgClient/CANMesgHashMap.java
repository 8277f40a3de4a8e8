/*
 * Builds a fixed table from CAN message ids to CANMesg descriptions, each listing which signaling
 * ids occupy which bit fields of the 64-bit payload, and serves it through one shared instance
 * created on first use. Masks come from BitMask.getMask as contiguous inclusive bit ranges, and
 * getCANMesg returns the description or null for an unlisted id.
 */
package com.htc.CANMesgClient;

import android.util.Log;

import java.util.HashMap;

//=================================================================================================
public class CANMesgHashMap
{
	/**
	 * For every id registered below, its upper sixteen bits equal the message key it sits under,
	 * for example 0x821001 under 0x8210.
	 */
	public static final int CMD_STA_OUT_TEMP = 0x821000;
	public static final int CMD_FUELINSTANT = 0x821001;
	public static final int CMD_FUELAVERAGE = 0x821100;
	public static final int CMD_ABS_FAILED = 0x823200;
	public static final int CMD_OILPRESSURELED = 0x823201;
	public static final int CMD_CHARGE = 0x823202;
	public static final int CMD_SRSLED = 0x823203;
	public static final int CMD_LOWBRAKEFLUID_STA = 0x823204;
	public static final int CMD_CAN_ETCU_SVL = 0x823205;
	public static final int CMD_ODOMETER = 0x823206;
	public static final int CMD_CAN_N = 0x823207;
	public static final int CMD_ParkBrake = 0x823200;

	public static final int CMD_HTCMODE_PHONE_MISC = 0xB80700;

	
	/**
	 * Arguments are the high bit, then the low bit, both inclusive, so getMask(55, 48) sets bits
	 * 48 to 55, giving 0x00FF000000000000.
	 */
	public static final long MSK_STA_OUT_TEMP = BitMask.getMask(55, 48);
	public static final long MSK_FUELINSTANT = BitMask.getMask(39, 24);
	public static final long MSK_FUELAVERAGE = BitMask.getMask(63, 48);
	public static final long MSK_ABS_FAILED = BitMask.getMask(39, 38);
	public static final long MSK_OILPRESSURELED = BitMask.getMask(37, 36);
	public static final long MSK_CHARGE = BitMask.getMask(35, 34);
	public static final long MSK_SRSLED = BitMask.getMask(33, 32);
	public static final long MSK_LOWBRAKEFLUID_STA = BitMask.getMask(29, 28);
	public static final long MSK_CAN_ETCU_SVL = BitMask.getMask(27, 26);
	public static final long MSK_ODOMETER = BitMask.getMask(23, 0);
	public static final long MSK_CAN_N = BitMask.getMask(55, 40);
	public static final long MSK_ParkBrake = BitMask.getMask(31, 30);
	
	/**
	 * A single bit, 63, so this field holds only 0 or 1.
	 */
	public static final long MSK_HTCMODE_PHONE_MISC = BitMask.getMask(63, 63);

	private static final String TAG = "CANMesgHashMap";
	
	/**
	 * Filled once in the constructor and only read afterwards.
	 */
	private HashMap<Integer, CANMesg> m_map;
	private CANMesg mesg8210 = new CANMesg();
	private CANMesg mesg8211;
	private CANMesg mesg8232;
	
	private CANMesg mesg0700;//OBU SETTING

	/**
	 * The JVM initialises this holder class once, on the first getInstance call, so every caller
	 * shares one instance built by the private constructor.
	 */
	private static class SingletonHolder
	{
		private final static CANMesgHashMap INSTANCE = new CANMesgHashMap();
	}

	public static CANMesgHashMap getInstance()
	{
		return SingletonHolder.INSTANCE;
	}

	private CANMesgHashMap()
	{
		// Each id array must match its mask array in length, or init returns false; that result is
		// ignored here.
		mesg8210.init(0x8210, new int[]
		{ CMD_STA_OUT_TEMP, CMD_FUELINSTANT }, new long[]
		{ MSK_STA_OUT_TEMP, MSK_FUELINSTANT });
		mesg8211 = new CANMesg();
		mesg8211.init(0x8211, new int[]
		{ CMD_FUELAVERAGE, }, new long[]
		{ MSK_FUELAVERAGE});
		
		mesg8232 = new CANMesg();
		mesg8232.init(0x8232, new int[]
		{ CMD_ABS_FAILED, CMD_OILPRESSURELED, CMD_CHARGE, CMD_SRSLED, CMD_LOWBRAKEFLUID_STA, CMD_CAN_ETCU_SVL, CMD_ODOMETER, CMD_CAN_N }, new long[]
		{ MSK_ABS_FAILED, MSK_OILPRESSURELED, MSK_CHARGE, MSK_SRSLED, MSK_LOWBRAKEFLUID_STA, MSK_CAN_ETCU_SVL, MSK_ODOMETER, MSK_CAN_N});
	    
		//OBU SETTING
		mesg0700 = new CANMesg();
		mesg0700.init(0xB80700, new int[]
		{ CMD_HTCMODE_PHONE_MISC }, new long[]
		{ MSK_HTCMODE_PHONE_MISC });

		m_map = new HashMap<Integer, CANMesg>();
		m_map.put(0x8210, mesg8210);
		m_map.put(0x8211, mesg8211);
		m_map.put(0x8232, mesg8232);
		
		// The same object is stored under both the six-digit and the four-digit key, so a lookup
		// by either one finds it.
		m_map.put(0xB80700, mesg0700);
		m_map.put(0xB807, mesg0700);
	}
	/**
	 * Logs every lookup and returns null for an id not put into the map.
	 */
	final public CANMesg getCANMesg(int iCANId)
	{
		Log.d("test24H", "CANMesgHashMap getCANMesg. iCANId="+iCANId );
		CANMesg mesg=m_map.get(iCANId);
		if(mesg == null){
			Log.d("test24H", "CANMesgHashMap getCANMesgiCANId=null");
		}
		return mesg;
	}

	public static class BitMask
	{
		/**
		 * Sets every bit from iBeginPos down to iEndPos, and returns 0 when iBeginPos is below
		 * iEndPos; Java uses only the low six bits of a long shift count, so getMask(64, 64) sets
		 * bit 0.
		 */
		public static long getMask(int iBeginPos, int iEndPos)
		{
			long lMask = 0L;
			for (int iIdx = iBeginPos; iIdx >= iEndPos; iIdx--)
			{
				lMask |= (0x01L << iIdx);
			}

			return lMask;
		}
	}
}
