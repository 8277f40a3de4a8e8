/*
 * Builds at class load one shared table that maps eight CAN frame ids to CANMessage objects, each
 * pairing command ids with the bit masks where their values sit in the frame's 64-bit payload.
 * Masks come from BitMask.getMask as inclusive high-to-low bit ranges, and within each frame they
 * do not overlap. getCANMessage is the lookup, and CANMessage.findSignalingCmds then uses a
 * frame's masks to pull out the fields touched by a change.
 */
package com.caltazo.can;

import android.util.Log;

import java.util.HashMap;

/**
 * Singleton table from CAN message id to the command ids and bit masks of that frame. The command
 * ids here use their own numbering, separate from the constants in com.caltazo.OBU.CanMessage.
 */
public class CANMessageHashMap {

	private static final String TAG = "CANMessageHashMap";

	/**
	 * Each command id here is its frame id shifted left 8 bits plus a field index, for example
	 * frame 0x8202 gives 0x820200 through 0x820203, and 0x24B00 follows the same rule for frame
	 * 0x24B.
	 */
	public static final int CMD_VEHICLE_SPEED = 0x820200;
	public static final int CMD_BCM_LTurnLp_Sta = 0x820201;
	public static final int CMD_BCM_RTurnLp_Sta = 0x820202;
	public static final int CMD_CAN_GEAR_SEL_ETCU = 0x820203;

	public static final int CMD_FECU_HiBeamRly_Sta = 0x821201;
	public static final int CMD_FECU_LoBeamRly_Sta = 0x821200;

	public static final int CMD_FECU_TailLpRly_Sta = 0x821202;

	public static final int CMD_FuelGauge = 0x821000;
	
	public static final int CMD_AvailableTrip = 0x829A00;
	
	public static final int CMD_ParkBrake = 0x823200;
	public static final int CMD_ODOMETER = 0x823201;
	public static final int CMD_RPM = 0x823202;
	
	public static final int CMD_FuelAverage = 0x821100;
	public static final int CMD_HTCMODE_PHONE_MISC = 0xB80700;
	public static final int CMD_SPEED_WRN = 0x24B00;


	/**
	 * Bits 63..52 form a 12-bit field; findSignalingCmds shifts right by 52, giving values
	 * 0..4095.
	 */
	public static final long MSK_VEHICLE_SPEED = BitMask.getMask(63, 52); // Vehicle
																			// Speed
	public static final long MSK_CAN_GEAR_SEL_ETCU = BitMask.getMask(51, 48); // ETCU
																				// Gear
																				// Info
	public static final long MSK_BCM_LTurnLp_Sta = BitMask.getMask(45, 44); // Left
																			// Turn
																			// Lamp
																			// Status
	public static final long MSK_BCM_RTurnLp_Sta = BitMask.getMask(43, 42); // Right
																			// Turn
																			// Lamp
																			// Status

	public static final long MSK_FECU_LoBeamRly_Sta = BitMask.getMask(39, 38); // Low
																				// Beam
																				// status
	public static final long MSK_FECU_HiBeamRly_Sta = BitMask.getMask(27, 24); // Hi
																				// Beam
																				// status
	public static final long MSK_FECU_TailLpRly_Sta = BitMask.getMask(37, 36); // Tail
																				// status

	public static final long MSK_FuelGauge = BitMask.getMask(23, 16); // Current
																		// Fuel

	public static final long MSK_AvailableTrip = BitMask.getMask(63, 48); // Available Trip

	/**
	 * Bits 31..30, mask 0xC0000000, so the extracted value is 0..3.
	 */
	public static final long MSK_ParkBrake = BitMask.getMask(31, 30); // Park Brake
	/**
	 * Bits 23..0 give a 24-bit field, so values run up to 16,777,215.
	 */
	public static final long MSK_ODOMETER = BitMask.getMask(23, 0); // Odometer
	/**
	 * Bits 55..40 give a 16-bit field, 0..65535, sharing frame 0x8232 with the two masks above
	 * without overlap.
	 */
	public static final long MSK_RPM = BitMask.getMask(55, 40); // RPM

	public static final long MSK_FuelAverage = BitMask.getMask(63, 48); // Average
																		// Fuel
	public static final long MSK_HTCMODE_PHONE_MISC = BitMask.getMask(63, 63);

	/**
	 * Single bit 32, above the int range; the bit-63 mask just before this one equals
	 * Long.MIN_VALUE, so its extraction relies on the unsigned right shift to give 0 or 1.
	 */
	public static final long MSK_SPEED_WRN = BitMask.getMask(32, 32);

	/**
	 * Must stay below the mask fields: they are not compile-time constants, and static
	 * initializers run in text order, so moving this line up would make the constructor read masks
	 * that are still 0.
	 */
	private final static CANMessageHashMap INSTANCE = new CANMessageHashMap();

	/**
	 * Keyed by frame id; filled only in the constructor and read afterwards by getCANMessage.
	 */
	private HashMap<Integer, CANMessage> m_map = new HashMap<Integer, CANMessage>();

	private CANMessage m_mesg8202 = null;
	private CANMessage m_mesg8212 = null; // 0x8212[0x821200]
	private CANMessage m_mesg8210 = null; // 0x8210[0x821000]
	private CANMessage m_mesg829A = null; // 0x829A[0x829A00]
	private CANMessage m_mesg8232 = null; // 0x8232[0x823200]
	private CANMessage m_mesg8211 = null; // 0x8211[0x821100]
	private CANMessage m_mesgB807 = null;
	private CANMessage m_mesg24B = null;	// SPEED WARNING


	public static CANMessageHashMap getInstance() {
		return INSTANCE;
	}

	/**
	 * Each CANMessage takes parallel arrays, where the id at position i is decoded with the mask
	 * at position i, so both arrays must keep the same length and order; if the lengths differ,
	 * CANMessage.init leaves its arrays null.
	 */
	private CANMessageHashMap() {
		// --------- 8202 message ---------
		m_mesg8202 = new CANMessage(0x8202, new int[] { CMD_VEHICLE_SPEED,
				CMD_BCM_LTurnLp_Sta,
				CMD_BCM_RTurnLp_Sta,
				CMD_CAN_GEAR_SEL_ETCU },
				new long[] { MSK_VEHICLE_SPEED, MSK_BCM_LTurnLp_Sta,
						MSK_BCM_RTurnLp_Sta, MSK_CAN_GEAR_SEL_ETCU });
		// Keyed by getMessageId(), so the key equals the id given to the constructor; a later
		// frame with the same id would replace this one.
		m_map.put(m_mesg8202.getMessageId(), m_mesg8202);

		// --------- 8212 message ---------
		// 0x821200
		m_mesg8212 = new CANMessage(0x8212, new int[] { CMD_FECU_LoBeamRly_Sta,
				CMD_FECU_HiBeamRly_Sta, CMD_FECU_TailLpRly_Sta }, new long[] {
				MSK_FECU_LoBeamRly_Sta, MSK_FECU_HiBeamRly_Sta,
				MSK_FECU_TailLpRly_Sta });
		m_map.put(m_mesg8212.getMessageId(), m_mesg8212);

		// --------- 8210 message ---------
		m_mesg8210 = new CANMessage(0x8210, new int[] { CMD_FuelGauge },
				new long[] { MSK_FuelGauge });
		m_map.put(m_mesg8210.getMessageId(), m_mesg8210);

		// --------- 829A message ---------
		m_mesg829A = new CANMessage(0x829A, new int[] { CMD_AvailableTrip },
				new long[] { MSK_AvailableTrip });
		m_map.put(m_mesg829A.getMessageId(), m_mesg829A);

		// --------- 8232 message ---------
		m_mesg8232 = new CANMessage(0x8232, new int[] {
				CMD_ParkBrake, CMD_ODOMETER, CMD_RPM }, new long[] {
				MSK_ParkBrake, MSK_ODOMETER, MSK_RPM });
		m_map.put(m_mesg8232.getMessageId(), m_mesg8232);

		// --------- 8211 message ---------
		m_mesg8211 = new CANMessage(0x8211, new int[] { CMD_FuelAverage },
				new long[] { MSK_FuelAverage });
		m_map.put(m_mesg8211.getMessageId(), m_mesg8211);

		// --------- B807 message ---------
		m_mesgB807 = new CANMessage(0xB807,
				new int[] { CMD_HTCMODE_PHONE_MISC },
				new long[] { MSK_HTCMODE_PHONE_MISC });
		m_map.put(m_mesgB807.getMessageId(), m_mesgB807);

		// --------- 24B message ---------
		m_mesg24B = new CANMessage(0x24B,
				new int[] { CMD_SPEED_WRN},	// 24B00
				new long[] { MSK_SPEED_WRN});
		m_map.put(m_mesg24B.getMessageId(), m_mesg24B);
	}

	/**
	 * Returns null for an id not put in the constructor, after logging it, so callers must check
	 * the result.
	 */
	public final CANMessage getCANMessage(int canID) {
		CANMessage mesg = m_map.get(canID);
		if (mesg == null)
			Log.e(TAG, "undefined CANId found " + canID);
		return mesg;
	}
}
