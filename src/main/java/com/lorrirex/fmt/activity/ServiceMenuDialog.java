/*
 * Builds the service menu dialog: a status panel, a single-choice list of five maintenance
 * actions, and a Run button that carries out the checked action. build() fills the panel once,
 * using the FMT record, the network state, the device IP address and a download percentage from
 * shared preferences, so the panel shows values as they were when the builder was made. The Run
 * listener maps the checked row to an action. Three of the actions restart ScreenSplash in a given
 * mode and close the calling ScreenPage.
 */
package com.lorrirex.fmt.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrirex.fmt.R;
import com.lorrirex.fmt.data.FMT;
import com.lorrirex.fmt.util.NetIO;
import com.lorrirex.fmt.util.Setting;

public class ServiceMenuDialog {

	private ScreenPage screenPage;
	private Context context;
	
	public ServiceMenuDialog(ScreenPage screenPage){
		this.screenPage = screenPage;
		// The application context serves the resource and preference lookups, while the activity
		// itself is used to inflate views and start intents.
		context = screenPage.getApplicationContext();
	}
	
	public AlertDialog.Builder build(){
		
		AlertDialog.Builder menuDialog = new AlertDialog.Builder(screenPage);
		menuDialog.setTitle(R.string.service_menu);

    	LayoutInflater factory = LayoutInflater.from(screenPage);
 		final View viewMenu = factory.inflate(R.layout.menu_services_button, null);
 		
 		TextView tvFmtIDValue = (TextView) viewMenu.findViewById(R.id.tvFmtIDValue);
 		TextView tvConnectivityValue = (TextView) viewMenu.findViewById(R.id.tvConnectivityValue);
 		TextView tvIpAddressValue = (TextView) viewMenu.findViewById(R.id.tvIpAddressValue);
 		TextView tvDownloadStatusValue = (TextView) viewMenu.findViewById(R.id.tvDownloadStatusValue);
 		
 			FMT fmt = FMT.getFMT(screenPage.getApplicationContext());
 	 			tvFmtIDValue.setText(fmt.code);		
 		
 	 			// Shows green ONLINE or red OFFLINE through HTML font markup, following
 	 			// NetIO.isOnline at build time.
 	 			tvConnectivityValue.setText(Html.fromHtml(NetIO.isOnline(screenPage.getApplicationContext()) ? "<font color='green'>ONLINE</font>" : "<font color='red'>OFFLINE</font>"));		
 		
 	 			tvIpAddressValue.setText(NetIO.getIPAddress(true));		
 		
 			SharedPreferences pref = context.getSharedPreferences("FMT_Pref", Context.MODE_PRIVATE);
			// The key ends with the FMT code, so each code keeps its own percentage; when nothing
			// is stored the panel reads 0.0%.
			float fDowloadPercentage = pref.getFloat("current_download_percentage_"+Setting.FMT_CODE, 0f);
						
 			tvDownloadStatusValue.setText(String.valueOf(fDowloadPercentage) +"%");
		
		menuDialog.setView(viewMenu);
		
		// Set up a list of menu
		final CharSequence[] menuList = {
			context.getResources().getString(R.string.update_content),
			context.getResources().getString(R.string.reset_data),
			context.getResources().getString(R.string.device_setting),
			context.getResources().getString(R.string.folder_house_keeping),
			context.getResources().getString(R.string.exit) 				
 		};
		
		// the default is 0 which is Updating content.
		menuDialog.setSingleChoiceItems(menuList, 0, null);
		// Case numbers follow the order of menuList, so reordering that array changes which action
		// each row runs; row 0 is checked from the start.
		menuDialog.setPositiveButton(R.string.run, new DialogInterface.OnClickListener() {
 			
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				ListView lw = ((AlertDialog)dialog).getListView();
				switch (lw.getCheckedItemPosition()) {
					case 0: // Update Content
						Intent intentUpdate = new Intent(screenPage, ScreenSplash.class);
                    	intentUpdate.putExtra("mode", ScreenSplash.INTENT_UPDATE);
                    	screenPage.startActivity(intentUpdate);
                    	// Update, reset and housekeeping all hand over to ScreenSplash with a mode
                    	// extra and finish this page, whereas device settings opens over the page
                    	// and leaves it running.
                    	screenPage.finish();
                    break;
					case 1: // Reset Data
						Intent intentReset = new Intent(screenPage, ScreenSplash.class);
                    	intentReset.putExtra("mode", ScreenSplash.INTENT_RESET);
                    	screenPage.startActivity(intentReset);
                    	screenPage.finish();
                    break;
					case 2: // Device Setting
						Intent intentSetting = new Intent(android.provider.Settings.ACTION_SETTINGS);
                                 intentSetting.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                 screenPage.startActivity(intentSetting);
                    break;
					case 3: // Folder House Keeping
						Intent intentHouseKeeping = new Intent(screenPage, ScreenSplash.class);
                    	intentHouseKeeping.putExtra("mode", ScreenSplash.INTENT_FILE_HOUSE_KEEPING);
                    	screenPage.startActivity(intentHouseKeeping);
                    	screenPage.finish();
                    break;
					case 4: // Exit
						Intent startMain = new Intent(Intent.ACTION_MAIN);
                    	startMain.addCategory(Intent.CATEGORY_HOME);
                    	startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    	screenPage.startActivity(startMain);
                    	// Brings the home screen to the front, then ends the whole process with
                    	// status 0 rather than finishing only this activity.
                    	Runtime.getRuntime().exit(0);
                    break;  //to exit from the software
				}
			}
		});
		
		return menuDialog;
	}
}
