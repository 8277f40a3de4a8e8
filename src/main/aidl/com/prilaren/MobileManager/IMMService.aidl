package com.prilaren.MobileManager;

import com.prilaren.MobileManager.OnMobileManagerListener;

interface IMMService {
	int init(OnMobileManagerListener onMobileManagerListener);
	int release();
	boolean isRemoteConnected();
	int registerCanMessages(in int[] naCanMsgID);
	int unregisterCanMessages();
	int registerNmea();
	int unregisterNmea();
	int requestProjection();
	int sendCanMessage(int nCanMsgID, long lCanData);
	int sendDataMessage(int nMsgID, in byte[] byaData);
}
