// Stand-in for the gamepad SDK (a device, served by no registry): a stick moved on the pad.
package com.bda.controller;

public class MotionEvent
{
}
