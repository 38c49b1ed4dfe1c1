/*
 * Gives a dialog button handler that passes only its first click on to onConfirm.
 */
package com.zaldenex.filemanager.dialog;

import android.content.DialogInterface;

import com.socialnmobile.commons.reporter.CrashReporter;

public abstract class SingleClickListener implements DialogInterface.OnClickListener{

	/**
	 * The flag is per instance and is set only after onConfirm returns, so a throwing onConfirm
	 * leaves it false.
	 */
	boolean clicked = false;
	
	// Only the first click is handled; further clicks are reported.
	@Override
	final public void onClick(DialogInterface dialog, int which) {
		if (!clicked) {
			onConfirm(dialog, which);
			clicked = true;
		} else {
			CrashReporter.getInstance()
			.newEvent()
			.setMessage("onClick called more than once")
			.addExtra((Object) this.getClass().getName())
			.send();
		}
	}
	
	abstract public void onConfirm(DialogInterface dialog, int which);
	

}
