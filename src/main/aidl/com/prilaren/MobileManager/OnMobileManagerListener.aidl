package com.prilaren.MobileManager;

interface OnMobileManagerListener {
	void onRemoteConnect();
	void onRemoteDisconnect();
	void onCanMessage(int nCanMsgID, long lCanData);
	void onNmea(String sNmea);
	void onRequestAppCloseSelf();
	void onDataMessage(int nMsgID, in byte[] byaData);
}
