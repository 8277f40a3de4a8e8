/*
 * Holds one decoded CAN signal: the command id, the value extracted from its bit field, and the
 * tick supplied by the caller, all set once in the constructor. clear() puts all three back to -1,
 * the same sentinel the fields start with, so -1 marks an empty entry.
 */
package com.caltazo.can;

public class CANCommand {

	private int commandId = -1;
	private long commandValue = -1;
	private long commandTick = -1;

	public CANCommand(int commandId, long commandValue, long commandTick) {
		setAll(commandId, commandValue, commandTick);
	}

	public boolean clear() {
		commandId = -1;
		commandValue = -1;
		commandTick = -1;
		return true;
	}

	private boolean setAll(int commandId, long commandValue, long commandTick) {
		this.commandId = commandId;
		this.commandValue = commandValue;
		this.commandTick = commandTick;

		return true;
	}

	public int getCommandId() {
		return this.commandId;
	}

	public long getCommandValue() {
		return this.commandValue;
	}

	public long getCommandTick() {
		return this.commandTick;
	}
	
	@Override
	public String toString() {
		return "CANCommand [commandId=" + commandId + ", commandValue="
				+ commandValue + ", commandTick=" + commandTick + "]";
	}

}
