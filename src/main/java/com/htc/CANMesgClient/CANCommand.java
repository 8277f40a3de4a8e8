package com.htc.CANMesgClient;

//=================================================================================================
class CANCommand extends Object
{
	public int  m_iCmdId;			// it is the signaling id
	public long m_lCmdVal;			// it is the signaling value
	public long m_lCmdTick;			// it is the signaling tick

	CANCommand()
	{
	}

	public boolean clear()
	{
		// -1 in every field marks the command as empty.
		m_iCmdId   = -1;
		m_lCmdVal  = -1L;
		m_lCmdTick = -1L;

		return true;
	}

	public boolean set(int iCmdId, long lCmdVal, long lCmdTick)
	{
		m_iCmdId   = iCmdId;
		m_lCmdVal  = lCmdVal;
		m_lCmdTick = lCmdTick;

		return true;
	}
}
