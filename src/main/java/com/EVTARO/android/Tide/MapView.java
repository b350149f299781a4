/*
 * Shows the tide map on a surface: a shared MapDraw renders into an off-screen bitmap, and this
 * view copies that bitmap to the screen, shifted by the drag offset while the user pans. Harmonics
 * loader messages arrive through a handler and drive a progress dialog. Once loading is done, or
 * the surface is sized with data already loaded, a background thread redraws the map while a
 * repeating task copies partial results every 100 ms. The thread waits for a ready surface, and
 * surface teardown stops and joins it.
 */
package com.EVTARO.android.Tide;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.ref.WeakReference;

public class MapView extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * The running draw thread, or null; the thread clears it itself when it ends, which lets
	 * startMapRedraw start a new one.
	 */
	public MapDrawThread mdt = null;
	private Context cntx;

	/**
	 * Holds the view weakly so queued messages do not keep it alive; messages arriving after the
	 * view is collected are dropped.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<MapView> mview;

		public MyHandler(MapView mapv) {
			mview = new WeakReference<MapView>(mapv);
		}

		@Override
		public void handleMessage(Message msg) {
			final MapView mv = mview.get();
			if (mv != null)
				mv.handleMessage(msg);
		}
	}

	public MapDraw mapdraw;
	private Canvas canvas = null;
	private Bitmap cacheBMP = null;

	@SuppressWarnings("unused")
	private int oldBMPW = -1;
	@SuppressWarnings("unused")
	private int oldBMPH = -1;
	/**
	 * Set by surfaceChanged for landscape sizes and cleared on destroy; the draw thread waits for
	 * it before drawing.
	 */
	private boolean isCanvasReady = false;

	public int touchX = 0, touchY = 0;
	public int deltaX = 0, deltaY = 0;
	public SurfaceHolder mHolder = null;

	/**
	 * -1 means the progress dialog has not yet been set up from the loader's state.
	 */
	private int harmTotal = -1;
	private int harmStage = -1;

	private MyHandler mHandler = null;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		cntx = context;

		mHolder = getHolder();
		mHolder.addCallback(this);
		mHandler = new MyHandler(this);

		// Canvas and bitmap come from the shared MapDraw, so a bitmap drawn before the view was
		// re-created is kept, and its size lets surfaceChanged reuse it if unchanged.
		mapdraw = Global.Drawers.getMapDraw();
		canvas = mapdraw.getCanvas();

		cacheBMP = mapdraw.getCacheBMP();
		if (cacheBMP != null) {
			oldBMPW = cacheBMP.getWidth();
			oldBMPH = cacheBMP.getHeight();
		}
	}

	// messages sent by the harmonics loader
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case Global.MSG.MSG_HARMONICS_HEAD_READED:
			Global.Loaders.getHarmonicsLoader().continueWork();
			break;

		case Global.MSG.MSG_HARMONICS_TOTAL:
			Global.Dialog.updateDialog(cntx, Global.Dialog.UpdateKey.Total, msg.arg1, "");
			break;

		case Global.MSG.MSG_HARMONICS_PROGRESS:
			// Progress and stage messages set up the dialog on first arrival; if the loader is no
			// longer in progress, harmTotal stays -1 and the check repeats on the next message.
			if (harmTotal == -1) initHarmLoaderData();
			Global.Dialog.updateDialog(cntx, Global.Dialog.UpdateKey.Progress, msg.arg1, "");
			break;

		case Global.MSG.MSG_HARMONICS_PROGRESS_STAGE:
			if (harmTotal == -1) initHarmLoaderData();
			// Stages count up from the stage read at setup, e.g. read 2, next message shows 3.
			++harmStage;
			Global.Dialog.updateDialog(cntx, Global.Dialog.UpdateKey.Stage, harmStage, "");
			break;

		case Global.MSG.MSG_HARMONICS_DONE:
			Global.Dialog.dismissProgressDialog();
			mapdraw.setStationIndex(Global.Loaders.getHarmonicsLoader().getStationIndex());
			startMapRedraw();
			break;

		default:
			break;
		}
	}

	private synchronized void initHarmLoaderData() {
		DataLoaders.HarmonicsLoader hl = Global.Loaders.getHarmonicsLoader();
		if (hl.inProgress()) {
			harmTotal = hl.getProgressTotal();
			harmStage = hl.getProgressStage();

			Global.Dialog.updateDialog(cntx, Global.Dialog.UpdateKey.Style, ProgressDialog.STYLE_HORIZONTAL, "");
			Global.Dialog.updateDialog(cntx, Global.Dialog.UpdateKey.Total, harmTotal, "");
			Global.Dialog.updateDialog(cntx, Global.Dialog.UpdateKey.Progress, hl.getProgressProgress(), "");
			Global.Dialog.updateDialog(cntx, Global.Dialog.UpdateKey.Stage, harmStage, "");
			Global.Dialog.showProgressDialog();
		}
	}

	/**
	 * While dragging (redraw false) only the offset is stored and the cached bitmap is shown
	 * shifted; on release dX and dY are ignored and the last stored offset, e.g. (30, -12), goes
	 * to reZoomIn before a full redraw from a zero offset.
	 */
	public void moveMap(int dX, int dY, boolean redraw) {
		if (!redraw) {
			deltaX = dX;
			deltaY = dY;
			updateCanvas();
		} else {
			mapdraw.reZoomIn(deltaX, deltaY);
			deltaX = 0;
			deltaY = 0;

			mapdraw.needRedrawMap = true;
			startMapRedraw();
		}
	}

	/**
	 * Reposts itself every 100 ms so partial drawing appears on screen; the draw thread removes it
	 * when done.
	 */
	private Runnable mUpdateCanvasTask = new Runnable()
	{
		@Override
		public void run()
		{
			try {
				synchronized(mHolder) {
					updateCanvas();
				}
			} finally {
				mHandler.postDelayed(this, 100);
			}
		}
	};

	public void updateCanvas() {
		Canvas c = null;
		try {
			c = mHolder.lockCanvas(null);
			if (c != null) {
				synchronized(mHolder) {
					if (cacheBMP != null) {
						// At zoom level 0 the offset is not shown and the bitmap stays at the
						// origin; otherwise the uncovered edge is filled white.
						if ((deltaX != 0 || deltaY != 0) && mapdraw.zoomLevel > 0) {
							c.drawRGB(0xff, 0xff, 0xff);
							c.drawBitmap(cacheBMP, deltaX, deltaY, null);
						}
						else
							c.drawBitmap(cacheBMP, 0, 0, null);
					}
				}
			}
		} finally {
			// do this in a finally so that if an exception is thrown during the above, we
			// don't leave the Surface in an inconsistent state
			if (c != null) {
				mHolder.unlockCanvasAndPost(c);
			}
		}
	}

	public void startMapRedraw() {
		// With nothing to redraw the cached bitmap is just shown; while a draw thread is running
		// the request starts nothing.
		if (!mapdraw.needRedrawMap) {
			updateCanvas();
		}
		else if (mdt != null && !mdt.isRunning()) {
			Global.Dialog.updateDialog(cntx, Global.Dialog.UpdateKey.Style, ProgressDialog.STYLE_SPINNER, "");
			Global.Dialog.updateDialog(cntx, Global.Dialog.UpdateKey.Text, 0, Global.getRString(R.string.strDrawingMap));
			Global.Dialog.showProgressDialog();

			mdt = new MapDrawThread();
			// The stop flag is reset before start because surfaceDestroyed sets it to end an
			// earlier drawing.
			mapdraw.flagStopDrawing = false;
			mdt.start();
			mHandler.removeCallbacks(mUpdateCanvasTask);
			mHandler.postDelayed(mUpdateCanvasTask, 100);
		}
		else if (mdt == null) {
			Global.Dialog.updateDialog(cntx, Global.Dialog.UpdateKey.Style, ProgressDialog.STYLE_SPINNER, "");
			Global.Dialog.updateDialog(cntx, Global.Dialog.UpdateKey.Text, 0, Global.getRString(R.string.strDrawingMap));
			Global.Dialog.showProgressDialog();

			mdt = new MapDrawThread();
			mapdraw.flagStopDrawing = false;
			mdt.start();
			mHandler.removeCallbacks(mUpdateCanvasTask);
			mHandler.postDelayed(mUpdateCanvasTask, 100);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// only landscape surfaces are handled
		if (w < h) return;

		mHolder = holder;

		// Bitmap and canvas are kept when both exist at the same size; a size change drops both,
		// while at the same size only the missing one is made, and either way the map is marked
		// for redraw.
		if (cacheBMP != null && canvas != null && oldBMPW == w && oldBMPH == h)
			;
		else {
			if (oldBMPW != w || oldBMPH != h) {
				cacheBMP = null;
				canvas = null;
			}
			oldBMPW = w;
			oldBMPH = h;
			
			if (cacheBMP == null) {
				cacheBMP = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}

			if (canvas == null) {
				canvas = new Canvas();
				canvas.setBitmap(cacheBMP);
				canvas.drawRGB(0xff, 0xff, 0xff);
				mapdraw.setCanvas(canvas, cacheBMP);
			}
			
			// canvas changed (or got reset), force a re-paint
			mapdraw.needRedrawMap = true;
		}

		isCanvasReady = true;

		// Without loaded harmonics the screen is cleared and the loader posts to this view, whose
		// done message starts the draw later.
		if (Global.Loaders.getHarmonicsLoader().isLoaded()) {
			mapdraw.setStationIndex(Global.Loaders.getHarmonicsLoader().getStationIndex());
			mapdraw.setCanvas(canvas, cacheBMP);
			startMapRedraw();
		}
		else {
			canvas.drawRGB(0xff, 0xff, 0xff);
			mapdraw.setCanvas(canvas, cacheBMP);
			Global.Loaders.getHarmonicsLoader().setHandler(mHandler);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	/**
	 * Sets the stop flag and waits for the draw thread to end, so it does not draw after the
	 * surface is gone.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		isCanvasReady = false;
		mapdraw.flagStopDrawing = true;
		try {
			if (mdt != null && mdt.isRunning()) {
				mdt.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	class MapDrawThread extends Thread
	{
		private boolean isWorking = false;
		
		public MapDrawThread() {
			// Running from creation, so a redraw asked for before run() starts no second thread.
			isWorking = true;
		}
		
		public boolean isRunning() {
			return isWorking;
		}

		@Override
		public void run()
		{
			isWorking = true;
			try
			{
				// Polls every 30 ms until a surface is ready; an interrupt skips the wait and
				// draws anyway.
				while (true) {
					if (isCanvasReady)
						break;
					else
						sleep(30);
				}
			} catch (InterruptedException e) {
			}

			try {
				mapdraw.redrawMap();
			} finally {
				mHandler.removeCallbacks(mUpdateCanvasTask);

				synchronized(mHolder) {
					updateCanvas();
					Global.Dialog.dismissProgressDialog();
					mdt = null;
				}
				
				isWorking = false;
				PowerMgr.unlock();
			}
		}
	}
}
