// Stand-in for the obfuscated class com.autonavi.tbt.bw of the AMap navigation SDK (not available here):
// only the state that by.java (its PhoneStateListener) writes and the access$ method it calls.
package com.autonavi.tbt;

import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

final class bw
{
	TelephonyManager b;   // the phone whose cell state is watched
	boolean i;            // CDMA network
	int j;                // signal strength in dBm (-1 unknown)
	boolean k;            // in service
	int o;                // mobile country code
	int p;                // mobile network code
	long t;               // time of the last cell change
	CellLocation x;       // last cell location

	// Splits the network operator ("MCC" + "MNC", e.g. "46000") into {MCC, MNC}.
	static String[] access$4100(TelephonyManager tm)
	{
		String operator = tm.getNetworkOperator();
		return new String[] { operator.substring(0, 3), operator.substring(3) };
	}
}
