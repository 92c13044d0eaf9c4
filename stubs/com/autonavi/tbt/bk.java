// Stand-in for the obfuscated class com.autonavi.tbt.bk of the AMap navigation SDK (not available here):
// only the state that ch.java (its periodic thread) reads and the access$ method it calls.
package com.autonavi.tbt;

final class bk
{
	boolean k;   // the periodic thread keeps running while set
	Object D;    // data handed on at each tick
	long p;      // period in milliseconds

	// what the last tick handed on
	Object lastData;
	int lastType;
	long lastTime;

	// One tick of ch: records the data, its type and the time on the owner.
	static void access$3900(bk owner, Object data, int type, long time)
	{
		owner.lastData = data;
		owner.lastType = type;
		owner.lastTime = time;
	}
}
