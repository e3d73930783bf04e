// Stand-in for the gamepad SDK (a device, served by no registry): the pad connected or disconnected.
package com.bda.controller;

public class StateEvent
{
	public static final int STATE_CONNECTION = 1;
	public static final int ACTION_DISCONNECTED = 0;
	public static final int ACTION_CONNECTED = 1;

	private final int state, action;

	public StateEvent(int state, int action) { this.state = state; this.action = action; }
	public int getState() { return state; }
	public int getAction() { return action; }
}
