// Stand-in for an outside build hook that is not in these sources: it takes no arguments and does nothing.
package com.vrm.project;

public class BuildActivity
{
	public static void VERGIL777() {}
}
