/*
 * Bounded list that collects the commands decoded from CAN frames; adding past MAX_COMMAND_COUNT
 * is refused with false instead of growing the list.
 */
package com.caltazo.can;

import java.util.ArrayList;

public class CANCommandSet {
	private ArrayList<CANCommand> commandList = null;
	public static final int MAX_COMMAND_COUNT = 0x14; // 20,

	public CANCommandSet() {
		commandList = new ArrayList<CANCommand>(MAX_COMMAND_COUNT);
	}

	public boolean destroy() {
		commandList.clear();
		return true;
	}

	public int getCount() {
		return commandList.size();
	}

	public CANCommand getCommand(int index) throws IndexOutOfBoundsException {
		return commandList.get(index);
	}

	/**
	 * With 20 entries already stored, the 21st add returns false and leaves the list unchanged;
	 * findSignalingCmds counts only successful adds.
	 */
	public boolean add(CANCommand cmd) {
		if (commandList.size() >= MAX_COMMAND_COUNT)
			return false;
		else
			return commandList.add(cmd);
	}

	public boolean add(int iCmdId, long lVal, long lTick) {
		return add(new CANCommand(iCmdId, lVal, lTick));
	}

	public boolean reset() {
		if (commandList != null) {
			commandList.clear();
		}
		return true;
	}

}
