// Stand-in for the gamepad SDK (a device, served by no registry): a key pressed or released on the pad.
package com.bda.controller;

public class KeyEvent
{
	private final int action, keyCode;

	public KeyEvent(int action, int keyCode) { this.action = action; this.keyCode = keyCode; }
	public int getAction() { return action; }
	public int getKeyCode() { return keyCode; }
}
