/*
 * Builds the password prompt that guards the service menu. OK compares the typed text with the
 * password of the FMT record; on a match it stops the page's ads timer and opens
 * ServiceMenuDialog. Both buttons dismiss the prompt and reset the page's service button click
 * counter to 0.
 */
package com.lorrirex.fmt.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lorrirex.fmt.R;
import com.lorrirex.fmt.data.FMT;

public class ServicePasswordDialog {

	AlertDialog.Builder serviceDialog;
	private ScreenPage screenPage;
		
	public ServicePasswordDialog(ScreenPage screenPage){
		this.screenPage = screenPage;		
	}
	
	
	public AlertDialog.Builder build(){
				
		AlertDialog.Builder serviceDialog = new AlertDialog.Builder(screenPage);

    	LayoutInflater factory = LayoutInflater.from(screenPage);
 		final View viewPassword = factory.inflate(R.layout.menu_password, null);
 		
		serviceDialog.setTitle(R.string.service_menu);

		serviceDialog.setView(viewPassword);

		serviceDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				screenPage.serviceButtonClickedCount = 0;
				
				EditText etPassword = (EditText)((AlertDialog)dialog).findViewById(R.id.editTextPassword);
				String password = etPassword.getText().toString();
				
				FMT fmt = FMT.getFMT(screenPage.getApplicationContext());
				
				// On a wrong password only a toast is shown, because the prompt has already been
				// dismissed at this point.
				if(password.equals(fmt.password)){
					
					// WE Stop the timer at home
					screenPage.cancelAdsTimer();
					
					ServiceMenuDialog smd = new ServiceMenuDialog(screenPage);					
					final AlertDialog.Builder menu = smd.build();
					final AlertDialog ad = menu.create();
					Handler h = new Handler();
					// The menu closes itself after 60000 ms, one minute, whether or not an action
					// was run; the Handler posts to the thread running this click listener.
					h.postDelayed(new Runnable() {
						public void run() {
						  if(ad != null)
						      ad.dismiss();
						}
					}, 60000);// now + 1 minutes

					ad.show();
				}else{										
 					Toast.makeText(screenPage, R.string.password_incorrect, Toast.LENGTH_LONG).show();
 						
				}
			}
		});
	 	
		serviceDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				screenPage.serviceButtonClickedCount = 0;
			}
		});      
		
		return serviceDialog;
	}
}
