/*
 * Collects simple timings of named code sections. startMethod appends a record holding the current
 * clock time under a name, stopMethod stamps a stop time on that name's latest record, and
 * showInfo writes the duration of every stopped record, in seconds, to the Android log. These
 * three share one static map and are synchronized on the class, so calls from different threads do
 * not interleave inside it. A Traceview stop hook sits beside them.
 */
package com.EVTARO.android.Tide;

import android.os.Debug;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/*
 * ========================================================================
 * 
 * Логгер. Только для отладки.
 * 
 * ========================================================================
 */
public class Logger {
  private static Object mSync = new Object();
  private static boolean tracestarted = false;

  public static synchronized void log(String tag, String message)
  {
    synchronized(mSync)
    {
    }
  }
  
  public static void startTracing() {
  }
  
  /*=========================================================================
   * 
   *  Traceview profiler
   *  
   *=========================================================================*/
  public static void stopTracing() {
    if (tracestarted) {
      Logger.log("TraceView", "Stoping traceview");
      Debug.stopMethodTracing();
      
      tracestarted = false;
    }
  }
  
  /*=========================================================================
   * 
   *  Simple profiler
   *  
   *=========================================================================*/
  private static class LData {
    long startTime;
    long stopTime;
  }
  
  /**
   * Keyed by method name; each startMethod call adds one LData to that name's vector, so repeated
   * runs keep every timing instead of overwriting it.
   */
  private static Map<String,Vector<LData>> map = new HashMap<String, Vector<LData>>();
  
  public static synchronized void startMethod(String mName) {
    long t = System.currentTimeMillis();
    Vector<LData> entry = map.get(mName);
    LData data = new LData();
    data.startTime = t;
    data.stopTime = 0;
    if (entry == null) {
      entry = new Vector<LData>();
      entry.add(data);
      map.put(mName, entry);
    } else {
      entry.add(data);
    }
  }
  public static void pauseMethod(String mName) {
  }
  public static void continueMethod(String mName) {
  }
  public static synchronized void stopMethod(String mName) {
    long t = System.currentTimeMillis();
    Vector<LData> entry = map.get(mName);
    if (entry != null) {
      // Only the most recent record for the name is stamped, and only while it is still open
      // (stopTime 0), so a second stop without a new start keeps the first stop time; a name never
      // started is ignored.
      LData data = entry.get(entry.size()-1);
      if (data.stopTime == 0) data.stopTime = t;
    }
  }
  
  public static synchronized void showInfo() {
    for (Map.Entry<String, Vector<LData>> entry : map.entrySet()) {
      Vector<LData> ventry = entry.getValue();
      for (int i=0; i<ventry.size(); i++) {
        LData data = ventry.get(i);
        // Records that are still open are skipped. Example: a start at 1000 ms and a stop at 3500
        // ms are logged as "2.500000 s.".
        if (data.stopTime != 0) {
          double deltat = (float)(data.stopTime - data.startTime)/1000.0;
          Log.i("DGS Profiler",entry.getKey()+" - "+String.format("%f s.", deltat));  
        }
      }
    }
  }
};
