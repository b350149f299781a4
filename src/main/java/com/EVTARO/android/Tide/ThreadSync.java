/*
 * Provides a process-wide pause gate: one thread calls pause or resume, and worker threads call
 * checkState, blocking while paused. The only state is the static mPaused flag, read and written
 * under mLock.
 */
package com.EVTARO.android.Tide;

public class ThreadSync {
	
	private final static String TAG = "ThreadSync";
	
	public static class TCDSynchro {
		private static Object mLock = new Object();
		private static boolean mPaused = false;
		
		public static void pause () {
		    synchronized (mLock) {
		    	mPaused = true;
		    }
		}
		
		/**
		 * Clears the flag without notifyAll, so threads already waiting in checkState stay blocked
		 * until a later resume.
		 */
		public static void clearpause () {
			synchronized (mLock) {
				mPaused = false;
			}
		}
		
		public static void resume () {
		    synchronized (mLock) {
		        mPaused = false;
		        // Wakes every waiter so each rechecks mPaused.
		        mLock.notifyAll();
		    }
		}
		
		public static void checkState() {
			    synchronized (mLock) {
			        boolean interrupted = false;
			        // Waits until pause is cleared, whatever wakes it; an interrupt is kept for the
			        // worker once it goes on.
			        while (mPaused) {
			            try {
			            	Logger.log(TAG, "TCD Pause requested. Calling 'wait()'.");
			                mLock.wait();
			            } catch (InterruptedException ex) { 
			            	interrupted = true;
			            }
			        }
			        if (interrupted) Thread.currentThread().interrupt();
			    }
		}
	}

}
