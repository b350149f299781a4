/*
 * A view that hands its rendering to a shared GraphDraw, chosen by setGraphStyle. In onDraw,
 * loading or a missing station paints black. A pending redraw starts a background drawing thread
 * with a progress dialog, and a running draw paints black. Otherwise it copies the finished bitmap
 * and tells the UI handler to enable the controls. When the drawer reports done through MyHandler,
 * the dialog closes, the view invalidates, PowerMgr is unlocked and the UI is enabled.
 */
package com.EVTARO.android.Tide;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

public class GraphView extends View
{
	private GraphDraw.GraphStyle	_style;

	private GraphDraw	graphDraw	= null;

	private Handler		uiHandler;

	static class MyHandler extends Handler
	{
		private final WeakReference<GraphView>	view;

		public MyHandler(GraphView v)
		{
			view = new WeakReference<GraphView>(v);
		}

		@Override
		public void handleMessage(Message msg)
		{
			GraphView v = view.get();
			if (v != null) v.handleMessage(msg);
		}
	}

	/**
	 * This handler is given to the drawer so its done message reaches handleMessage on this view.
	 */
	private MyHandler	mHandler	= new MyHandler(this);

	public GraphView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case Global.MSG.MSG_GRAPH_DRAW_DONE: // drawing done
				Global.Dialog.dismissProgressDialog();
				invalidate();
				PowerMgr.unlock();
				if (uiHandler != null)
					uiHandler.sendEmptyMessage(Global.MSG.MSG_ENABLE_UI);
				break;
		}
	}

	public void setGraphStyle(GraphDraw.GraphStyle s)
	{
		_style = s;
		switch (_style)
		{
			case normal:
				// Normal and overview styles each use their own drawer and settings. The clock
				// style sets no settings.
				graphDraw = Global.Drawers.getGraphDraw();
				graphDraw.setSettings(Global.prefs.graphSettings);
				graphDraw.setGraphStyle(s);
				graphDraw.setUIHandler(mHandler);
				break;
			case overview:
				graphDraw = Global.Drawers.getOverviewDraw();
				graphDraw.setSettings(Global.prefs.overviewSettings);
				graphDraw.setGraphStyle(s);
				graphDraw.setUIHandler(mHandler);
				break;
			case clock:
				graphDraw = Global.Drawers.getWidgetDraw();
				graphDraw.setGraphStyle(s);
				graphDraw.setUIHandler(mHandler);
				break;
		}
	}

	public void setADSize(int size)
	{
		if (graphDraw != null)
			graphDraw.setADSize(size);
	}

	public GraphDraw getGraphDraw()
	{
		return graphDraw;
	}

	public void setUIHandler(Handler h)
	{
		uiHandler = h;
	}

	public void onDraw(Canvas c)
	{
		super.onDraw(c);

		if (graphDraw != null)
		{
			// The drawer receives the current canvas and size before each decision below.
			graphDraw.setCanvas(c, this.getWidth(), this.getHeight());

			if (graphDraw.isLoadingSt)
				c.drawRGB(0, 0, 0);
			else if (Global.selectedStation.getStation() == null)
				c.drawRGB(0, 0, 0);
			else
			{
				// isDrawing keeps a second thread from starting while one is already running.
				if ((graphDraw.needRedraw) && (graphDraw.isDrawing == false))
				{
					graphDraw.canvas.drawRGB(0, 0, 0);
					c.drawBitmap(graphDraw.bmp, 0, 0, null);
					startDrawingThread();
				}
				else if (graphDraw.isDrawing)
				{
					c.drawRGB(0, 0, 0);
				}
				else
				{
					c.drawBitmap(graphDraw.bmp, 0, 0, null);
					if (uiHandler != null) uiHandler.sendEmptyMessage(Global.MSG.MSG_ENABLE_UI);
				}
			}
		}
	}

	private void startDrawingThread()
	{
		Global.Dialog.updateDialog(getContext(), Global.Dialog.UpdateKey.Text, 0, Global.getRString(R.string.strDrawingGraph));
		Global.Dialog.showProgressDialog();
		graphDraw.startDrawingThread();
	}
}
