/*
 * An ImageButton whose setIcon only sets its image drawable; the two-argument constructor lets a
 * layout inflate it with its attributes.
 */
package com.dalbenor.emulib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

// The floating button over the settings screen
public class FAButton extends ImageButton
{
	public FAButton(Context context, AttributeSet attrs) { super(context, attrs); }

	public void setIcon(Drawable icon) { setImageDrawable(icon); }
}
