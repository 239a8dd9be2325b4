/*
 * Builds a plain dialog holding one row of equal-width swatch buttons, one per entry of COLORS and
 * in that order. The only state is the listener, which each swatch's click handler captures.
 */
package com.jaldelor.alshamelafree;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Asks for a page background colour: the title over a row of colour swatches, the initial colour
 * marked. A pick hands the colour to the listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	// light shades, so the day pages' dark text stays readable on each
	static final int[] COLORS = { Color.WHITE, 0xFFFFF8DC, 0xFFE6F4E6, 0xFFE3EEFA, 0xFFFCE8D6, Color.LTGRAY };

	public ColorPickerDialog(Context context, final OnColorChangedListener listener, int initialColor, String title) {
		super(context);
		setTitle(title);
		LinearLayout row = new LinearLayout(context);
		for (final int color : COLORS) {
			Button swatch = new Button(context);
			swatch.setBackgroundColor(color);
			// Marks a swatch only when its ARGB value equals initialColor exactly, so an initial
			// colour outside COLORS leaves every swatch unmarked.
			if (color == initialColor) swatch.setText("\u2713");
			swatch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.colorChanged(color);
					dismiss();
				}
			});
			// A width of 0 with weight 1 splits the row equally among the swatches, and the height
			// is a fixed 120 pixels.
			row.addView(swatch, new LinearLayout.LayoutParams(0, 120, 1));
		}
		setContentView(row);
	}
}
