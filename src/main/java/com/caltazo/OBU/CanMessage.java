package com.caltazo.OBU;

import android.util.SparseArray;

import java.lang.reflect.Field;

/**
 * Catalogue of CAN command ids as int constants; each id's upper bytes carry the message id, e.g.
 * 0x820203 belongs to message 0x8202.
 */
public class CanMessage {
	
	public static final int CMD_METER_IND_VEHSPEED			= 0x820200;	// Vehicle Speed
	public static final int CMD_CAN_GEAR_SEL_ETCU			= 0x820201;	// Cur Gear Info
	public static final int CMD_CSW_TURNSW_STA				= 0x820202;	// Turn Indicator State
	public static final int CMD_BCM_LTURNLP_STA				= 0x820203; // Left turn lamp status
	public static final int CMD_BCM_RTURNLP_STA				= 0x820204; // right turn lamp status
	public static final int CMD_LF_WHEEL_PRESSURE           = 0x822A01; // LF tire pressure
	public static final int CMD_RF_WHEEL_PRESSURE           = 0x822A00; // RF tire pressure
	public static final int CMD_LB_WHEEL_PRESSURE           = 0x822A03; // LB tire pressure
	public static final int CMD_RB_WHEEL_PRESSURE           = 0x822A02; // RB tire pressure
	public static final int CMD_SAS_ANGLE					= 0x820205;
	public static final int CMD_SAS_OK						= 0x820206;
	public static final int CMD_BCM_KEY_STA					= 0x821200;	// Cur Key Position State
	public static final int CMD_BCM_ALLDRSW_STA				= 0x821203;	// Cur All Door Switch State
	public static final int CMD_BCM_DOORLOCK_STA			= 0x821204;	// Cur Door Lock State
	public static final int CMD_BCM_RRLKSW_STA      		= 0x821208;	// Cur Right Rear Door Switch State
	public static final int CMD_BCM_LRLKSW_STA      		= 0x821209;	// Cur Left rear Door Switch State
	public static final int CMD_FECU_LOBEAMRLY_STA			= 0x82120A;	// Cur Low beam State
	public static final int CMD_FECU_TAILLPRLY_STA			= 0x82120B;	// Cur Tail Lamp State
	public static final int CMD_FECU_HIBEAMRLY_STA			= 0x82120E;	// Cur Hi Beam State

	public static final int CMD_FUELINSTANT					= 0x821001;	// Cur Instant Fuel Gauge
	public static final int CMD_FUELGAUGE					= 0x821002;	// Cur Fuel Gauge
	public static final int CMD_SEATBELT					= 0x821003;	// Seat Belt State
	public static final int CMD_TCS_ACTIVE					= 0x821004;	// TCS Active State

	public static final int CMD_OILPRESSURELED				= 0x823204;	// Oil Pressure LED
	public static final int CMD_ODOMETER					= 0x82320B;	// ODOMETER
	public static final int CMD_SPEED_CONTROL_STA			= 0x825306;	// Cur Speed Control State
	public static final int CMD_PARKBRAKE					= 0x823207;	// Cur Park Brake State
	public static final int CMD_LOWBRAKEFLUID_STA			= 0x823208;	// Low brake fluid warning
	public static final int CMD_LOW_FUEL_LED				= 0x82320A;	// Low fuel warning

	public static final int CMD_AVAILABLETRIP				= 0x829A00;	// Available Trip
	public static final int CMD_FUELAVERAGE					= 0x821100;	// Average Fuel
	public static final int CMD_STA_FAN_SPD					= 0x82120C;	// Fan speed state
	public static final int CMD_STA_DRV_TEMP				= 0x82120D;	// Driver temperature state

	public static final int CMD_SQ_LEVEL					= 0x825303;	// SQ signal level

	public static final int CMD_CAN_ETCU_STATE				= 0x823200;
	public static final int CMD_LV_CAN_N_ERR				= 0x823201;

	public static final int CMD_CAN_N						= 0x823202;

	public static final int CMD_LDWS_STA					= 0x821A02;	// LDWS on

	public static final int	CMD_RADIO_CH_MRY_STA 			= 0x42530E; // The Selected Radio Channel Index
	public static final int CMD_CUR_RADIO_CH 				= 0x42530D; // The Tuned Radio Channel Index
	public static final int CMD_CUR_AM_TUNER 				= 0x42530C; // The Tuned Radio Frequency of AM
	public static final int CMD_CUR_FM_TUNER 				= 0x42530B; // The Tuned Radio Frequency of FM

	public static final int	CMD_DVD_CD_VOLUME 				= 0x42530A; // The DVD Playback Volume
	public static final int	CMD_DVD_CD_DISK_INFO			= 0x425B05; // Disk info

	public static final int CMD_TREBLE_VALUE				= 0x425302;
	public static final int CMD_MIDDLE_VALUE				= 0x425303;
	public static final int CMD_BASS_VALUE					= 0x425304;
	public static final int CMD_FADER_VALUE					= 0x425305;
	public static final int CMD_BALANCE_VALUE				= 0x425306;
	public static final int CMD_DVD_CD_PLAY_STA				= 0x425B01;
	public static final int CMD_REPEAT_STA					= 0x425B02;
	public static final int CMD_RADOM_STA					= 0x425B03;
	public static final int CMD_MODE_RETURN_MV				= 0x425B0A;
	public static final int CMD_SEEK_MODE					= 0x425B00;

	public static final int CMD_SEEK_MODE_DVD1				= 0x425310;
	public static final int CMD_MODE_RETURN					= 0x425300;

	public static final int CMD_FM_CUR_TUNER                = 0x825309;
	public static final int CMD_AM_CUR_TUNER                = 0x82530A;
	public static final int CMD_OBU_SPEED_WRN				= 0x424B16;
	public static final int CMD_OBU_GO_TO_FM_TUNER   		= 0x424E00; 
	public static final int CMD_OBU_GO_TO_AM_TUNER   		= 0x424E01; 
	
	/**
	 * Built lazily on first use by init(); null means not yet built.
	 */
	private static SparseArray<String> g_mapCommandName = null;
	
	/**
	 * Returns the constant's field name for an id, or "Un-support CAN" when no CMD_ constant has
	 * that value.
	 */
	public static final String getName(int nCmdID)
	{
		init();
		
		return g_mapCommandName.get(nCmdID, "Un-support CAN");
	}

	/**
	 * Names come out in ascending id order, because SparseArray keeps its keys sorted.
	 */
	public static final String[] getNames()
	{
		init();
		
		// The index i matches getIDs(), so names[i] belongs to ids[i].
		String[] saNames = new String[g_mapCommandName.size()];
		for (int i = 0; i < saNames.length; i++)
			saNames[i] = g_mapCommandName.valueAt(i);
		
		return saNames;
	}

	public static final int[] getIDs()
	{
		init();
		
		int[] saIDs = new int[g_mapCommandName.size()];
		for (int i = 0; i < saIDs.length; i++)
			saIDs[i] = g_mapCommandName.keyAt(i);
		
		return saIDs;
	}
	
	/**
	 * Linear search by exact field name; returns -1 when no constant has that name. A null name
	 * throws NullPointerException.
	 */
	public static final int getID(String sCanName)
	{
		int nID = -1;
		
		init();
		
		for (int i = 0; i < g_mapCommandName.size(); i++)
		{
			// The first match in ascending id order wins, so when two ids map to the same name the
			// lower id is returned.
			if (sCanName.compareTo(g_mapCommandName.valueAt(i)) == 0)
			{
				nID = g_mapCommandName.keyAt(i);
				break;
			}
		}
		
		return nID;
	}
	
	// Builds the ID-to-name map from this class's CMD_ int constants via reflection
	private static final void init()
	{
		// Not synchronized: two threads calling at once may both build the map, with the same
		// result.
		if (g_mapCommandName != null)
			return;

		Field[] oField = CanMessage.class.getDeclaredFields();
		// Sized to all declared fields, including the map field itself, so the capacity is an
		// upper bound.
		g_mapCommandName = new SparseArray<String>(oField.length);
		for (int i = 0; i < oField.length; i++)
		{
			// Only CMD_ fields are taken; g_mapCommandName itself is skipped here.
			if (oField[i].getName().startsWith("CMD_") == false)
				continue;
			
			// Filters to primitive int fields, whose type name is "int"; Integer or long constants
			// would be skipped.
			if (oField[i].getType().getName().equals("int") == false)
				continue;
			
			try
			{
				// Static fields need no instance, so null is passed. If two constants share a
				// value, the field seen later replaces the earlier name.
				int iVal = oField[i].getInt(null);
				g_mapCommandName.put(iVal, oField[i].getName());
			}
			catch (IllegalAccessException | IllegalArgumentException e)
			{
			}
		}
	}
	

}
