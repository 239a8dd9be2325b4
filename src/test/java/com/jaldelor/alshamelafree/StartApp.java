/*
 * Launches the app's launcher activity under Robolectric and prints the visible text of its view
 * tree to standard output, then that of any dialog still showing. start finds the activity class
 * through the package manager's launch intent, runs it through setup, and drains the main looper
 * so that posted work has run before the decor views go to the recursive print.
 */
package com.jaldelor.alshamelafree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app's start under Robolectric: launches the manifest's launcher activity and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Needs a launcher activity in the manifest, because getLaunchIntentForPackage returns
		// null when there is none.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, launch).setup().get();
		// Runs work queued on the main looper during setup, such as dialogs shown from posted
		// runnables, so the screen is read after it settles.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + type.getSimpleName());
		print(activity.getWindow().getDecorView());
		// Only the most recently created dialog is examined; any earlier ones are not printed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView());
		}
	}

	/**
	 * Walks depth-first, parent before children; a view that is not VISIBLE skips its whole
	 * subtree, and Button is tested before TextView, its superclass, so buttons print bracketed,
	 * like "[OK]".
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof Button) System.out.println("[" + ((Button) view).getText() + "]");
		else if (view instanceof TextView) System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
	}
}
