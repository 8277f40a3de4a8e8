package com.prilaren.apiserver;

import java.util.UUID;

public class PrivateConsts {
	/** Service record UUID of the Mobile Manager's RFCOMM server. */
	public static final UUID API_MM_UUID_SECURE = UUID.fromString("6d6d7376-0000-1000-8000-00805f9b34fb");
}
