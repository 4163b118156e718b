/*
 * Runs each queued intent's work while a partial wake lock keeps the CPU awake. Callers take the
 * lock with acquireStaticLock before starting the service. onHandleIntent then calls the
 * subclass's doWakefulWork and releases the lock once, even when that work throws. The lock is
 * static and created lazily, so every subclass shares the one instance.
 */
package com.solravia.android.tubealertsfree;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

public abstract class WakefulIntentService extends IntentService {
  static final String LOCK_NAME = "com.solravia.android.tubealertsfree.wakelock";
  private static String TAG = "Tube Alerts - WakefulIntentService";	
  private static boolean debug = true;
  
  private static PowerManager.WakeLock lockStatic = null;
  
  public static void acquireStaticLock(Context context) {
	PowerManager.WakeLock lock = getWLock(context);
	lock.acquire();
	if (debug) Log.d(TAG, "Acquired Wakelock"+lock.toString());
  }
  
  private synchronized static PowerManager.WakeLock getWLock(Context context) {
	if (lockStatic == null) initLock(context);
	return(lockStatic);
  }
  
  private static void initLock(Context context) {
	lockStatic=((PowerManager) context.getSystemService(Context.POWER_SERVICE))
		.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
	// With reference counting each acquire needs its own release, so three starts need three
	// handled intents before the lock is let go.
	lockStatic.setReferenceCounted(true);
  }
	
  public WakefulIntentService(String name) {
	super(name);
  }
	
  @Override
  final protected void onHandleIntent(Intent intent) {
	try {
		doWakefulWork(intent);
	} finally {
		PowerManager.WakeLock lock = getWLock(this);
		if (lock.isHeld()) {
			lock.release();
			if (debug) Log.d(TAG, "Released Wakelock "+lock.toString());
		}
	}
  }
	
  abstract protected void doWakefulWork(Intent intent);
}
