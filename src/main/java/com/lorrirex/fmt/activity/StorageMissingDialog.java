/*
 * Non-cancelable alert shown when the content folder is missing. Pressing OK dismisses it, reloads
 * Setting from the application context and restarts the host activity with the intent it was
 * started with.
 */
package com.lorrirex.fmt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lorrirex.fmt.util.Setting;

public class StorageMissingDialog extends AlertDialog{

	private Activity context;

	public StorageMissingDialog(Activity context) {
		super(context);
		this.context = context;

		// With cancelling off, Back and outside taps cannot dismiss it; only OK can.
		this.setCancelable(false);
		this.setTitle("Content folder missing!");
		this.setMessage("Press OK when the disk is ready.");
		this.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                 new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button_id) {
                         StorageMissingDialog.this.dismiss();
                         
                         //Reload settings.
                         new Setting(context.getApplicationContext(),null);
                         
                         //Restart the activity.
                 		 final Intent intent = context.getIntent();
                 		 
                      	 // The intent was read before finishing, so the restarted activity gets
                      	 // the same extras.
                      	 context.finish();

                 		 context.startActivity(intent);
					}
         });
	}

}
