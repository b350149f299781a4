package com.EVTARO.android.Tide;

import android.content.Context;
import android.os.PowerManager;

/**
 * Lazily created singleton around a single screen-dim wake lock.
 */
public class PowerMgr {

	// attributes
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private static PowerMgr instance =null;	

/**
 * Get the current instance of an existing PowerMgr (creating it, if necessary)
 * @param cntx context used to create the instance, may be null
 * @return the instance, or null if none exists and cntx is null
 */	
	public static PowerMgr getInstance(Context cntx) {
		if (instance == null && cntx != null) 
			instance = new PowerMgr(cntx);	
		return instance;
	}
	
	public PowerMgr(Context cntx) {
		powerManager = (PowerManager) cntx.getSystemService(Context.POWER_SERVICE);
		// ON_AFTER_RELEASE keeps the screen on briefly after the lock is released.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "DGSTides Lock");
	}

	
	public static void lock(Context cntx) {
		PowerMgr pm = getInstance(cntx);
		// The isHeld checks keep at most one acquire outstanding, so one unlock releases it.
		if (pm != null && !pm.wakeLock.isHeld()) pm.wakeLock.acquire();	
	}
	
	public static void unlock() {
		// Passing null never creates the instance, so unlock does nothing before the first lock.
		PowerMgr pm = getInstance(null);
		if (pm != null && pm.wakeLock.isHeld()) pm.wakeLock.release();		
	}

	

}
