// Stand-in for the gamepad SDK (a device, served by no registry): the listener that Preferences implements.
package com.bda.controller;

public interface ControllerListener
{
	void onKeyEvent(KeyEvent event);
	void onMotionEvent(MotionEvent event);
	void onStateEvent(StateEvent event);
}
