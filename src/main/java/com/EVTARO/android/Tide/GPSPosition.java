/*
 * Obtains one location fix for a Coordinates object, showing a cancelable wait dialog and holding
 * a power lock while it listens. The constructor starts everything by asking both the network and
 * GPS providers for updates. The session ends at the first fix, when the dialog is canceled, or
 * when a provider goes out of service or becomes temporarily unavailable. stopListening then
 * releases the lock, removes updates, sends the matching message to the UI handler and closes the
 * dialog.
 */
package com.EVTARO.android.Tide;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

public class GPSPosition implements LocationListener {

	private LocationManager lm;
	private Handler _uihandler;
	private Coordinates _coord;
	private Context cntx = null;
	private ProgressDialog _progressDialog = null; 
	/**
	 * Both providers share this listener, so without this guard a second fix or status change
	 * after the first would repeat the cleanup and the message.
	 */
	private boolean finished = false;

	public GPSPosition(Context context, Coordinates coord, Handler uihandler) {
		lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		cntx = context;
		_coord = coord;
		_uihandler = uihandler;
		finished = false;
		
		PowerMgr.lock(context);
		showProgress();
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
				GPSPosition.this);
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
				GPSPosition.this);
	}

    public static Location getLastKnownLocation(Context context) {
        LocationManager l = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria crit = new Criteria();
        // An empty Criteria with enabledOnly false can choose a disabled provider. The result may
        // be null when that provider has no stored location.
        String prov = l.getBestProvider(crit, false);
        return l.getLastKnownLocation(prov);
    }
	private void showProgress() {
		_progressDialog = ProgressDialog.show(cntx, "",
				Global.getRString(R.string.strWaitingGPSFix), true,
				true, 
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						stopListening(Global.MSG.MSG_GPS_CANCELED);
					}
				});
	}
	
	public void stopListening(int msg) {

		if (!finished) {
			finished = true;
			PowerMgr.unlock();
			lm.removeUpdates(GPSPosition.this);
	
			_uihandler.sendEmptyMessage(msg);
			if (_progressDialog != null)
				_progressDialog.dismiss();
		}
	}

	@Override
	public void onLocationChanged(Location location) {

		// A null location still ends the session with MSG_GPS_FIX, leaving the coordinates
		// unchanged.
		if (location != null) {
			_coord.setLat(location.getLatitude());
			_coord.setLon(location.getLongitude());
			_coord.setLocation(location);
		}
		stopListening(Global.MSG.MSG_GPS_FIX);
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Opens the system location settings so the user can enable the provider; listening
		// continues meanwhile.
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		cntx.startActivity(intent);		
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		switch (status) {
		case LocationProvider.AVAILABLE:
			break;
		case LocationProvider.OUT_OF_SERVICE:
			stopListening(Global.MSG.MSG_GPS_OUT_OF_SERVICE);
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			stopListening(Global.MSG.MSG_GPS_OUT_OF_SERVICE);
			break;
		}
	}
}
