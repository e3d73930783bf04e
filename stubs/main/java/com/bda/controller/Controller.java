// Stand-in for the gamepad SDK (a device, served by no registry): no pad is ever attached here, so
// it delivers no events; callers construct them and hand them to the listener themselves.
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

public class Controller
{
	public static Controller getInstance(Context context) { return new Controller(); }
	public boolean init() { return true; }
	public void exit() {}
	public void setListener(ControllerListener listener, Handler handler) {}
	public void onPause() {}
	public void onResume() {}
}
