/*
 * Holds up to twenty signaling commands as private copies in insertion order, so a reader can fill
 * it from one packet, walk it by index with get, and reset it before the next packet.
 */
package com.htc.CANMesgClient;

import java.util.ArrayList;

//=================================================================================================
class CANCommandSet extends Object
{
	/**
	 * Capacity cap checked by both add overloads: once the count reaches it, for example on the
	 * twenty-first add, add returns false and the list is unchanged.
	 */
	private final int MAX_COMMAND_COUNT = 20;

	private int m_iCmdCount = 0;
	private ArrayList<CANCommand> m_lsCommand;

	public CANCommandSet()
	{
		m_lsCommand = new ArrayList<CANCommand>(MAX_COMMAND_COUNT);
	}

	public boolean init()
	{
		return true;
	}

	public boolean deInit()
	{
		m_lsCommand.clear();
		m_lsCommand = null;

		return true;
	}

	public int getCount()
	{
		return m_iCmdCount;
	}

	/**
	 * Copies the stored fields into the caller's object rather than handing out the stored entry;
	 * an index at or past the count, or a null target, returns false.
	 */
	public boolean get(int iIdx, CANCommand cmd)
	{
		if (iIdx >= m_iCmdCount || cmd == null)
		{
			return false;
		}

		CANCommand curCmd = m_lsCommand.get(iIdx);
		cmd.set(curCmd.m_iCmdId, curCmd.m_lCmdVal, curCmd.m_lCmdTick);

		return true;
	}

	public boolean add(CANCommand cmd)
	{
		if (m_iCmdCount >= MAX_COMMAND_COUNT)
		{
			return false;
		}

		CANCommand newCmd = new CANCommand();
		newCmd.set(cmd.m_iCmdId, cmd.m_lCmdVal, cmd.m_lCmdTick);
		m_lsCommand.add(newCmd);
		m_iCmdCount++;

		return true;
	}

	public boolean add(int iCmdId, long lVal, long lTick)
	{
		if (m_iCmdCount >= MAX_COMMAND_COUNT)
		{
			return false;
		}

		CANCommand newCmd = new CANCommand();
		newCmd.set(iCmdId, lVal, lTick);
		m_lsCommand.add(newCmd);
		m_iCmdCount++;

		return true;
	}

	public boolean reset()
	{
		if (m_lsCommand.isEmpty() != true)
		{
			m_lsCommand.clear();
			m_iCmdCount = 0;
		}

		return true;
	}
}
