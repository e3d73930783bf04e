// Stand-in for the emulator screen, whose native core is not in these sources: it shows the name of
// the program file that it was handed.
package com.dalbenor.emulib;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

public class MainActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri program = getIntent().getData();
		TextView view = new TextView(this);
		view.setText(program != null ? program.getLastPathSegment() : "");
		setContentView(view);
	}
}
