/*
 * Runs the app's start-up screen: it picks a launch mode, checks settings and the device's
 * permission to run, loads content, then opens ScreenPage. onCreate sets launchMode from the
 * "mode" extra, from the version and FMT code stored in preferences, and from whether a terminal
 * record exists. onResume first handles a file VIEW intent that swaps in a new settings folder and
 * schedules a relaunch. Otherwise, on the first resume, it validates settings, runs an internal
 * permission check and, if that fails, a remote one, and starts SplashTask once the device is
 * allowed. SplashTask works on a background thread and shares fmt, launchMode, tvMessage and
 * isPaused with the UI-thread callbacks.
 */
package com.lorrirex.fmt.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrirex.fmt.BuildConfig;
import com.lorrirex.fmt.FMTapp;
import com.lorrirex.fmt.R;
import com.lorrirex.fmt.data.FMT;
import com.lorrirex.fmt.data.orm.plugin.mall.MallFloor;
import com.lorrirex.fmt.plugin.mall.ChooseDeviceDialog;
import com.lorrirex.fmt.receiver.RelaunchReceiver;
import com.lorrirex.fmt.sync.DataSync;
import com.lorrirex.fmt.sync.HouseKeeping;
import com.lorrirex.fmt.sync.PermissionChecker;
import com.lorrirex.fmt.sync.StatSync;
import com.lorrirex.fmt.sync.UpdateService;
import com.lorrirex.fmt.util.DateUtil;
import com.lorrirex.fmt.util.FileIO;
import com.lorrirex.fmt.util.NetIO;
import com.lorrirex.fmt.util.PluginMallSetting;
import com.lorrirex.fmt.util.Setting;
import com.lorrirex.fmt.util.SettingUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.orm.SugarRecord;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ScreenSplash extends Activity {

	private static final String LOG_TAG = "Splash";
	private Context context;
	private FMT fmt;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted to it in
	 * SplashTask.onPostExecute run on the UI thread.
	 */
	private Handler handler = new Handler();
	private TextView tvMessage;
	private ImageView ivSplash;
	private boolean isPaused = false;
	/**
	 * Static, so it stays set for the life of the process across new splash instances; the
	 * repeating alarm is therefore registered at most once per process.
	 */
	private static boolean ALARM_SETUP = false;
	/**
	 * The order of these values matters: SplashTask treats any mode at or below INTENT_START as a
	 * plain start.
	 */
	public static final int INTENT_START 			= 0;
	public static final int INTENT_INSTALL 			= 1;
	public static final int INTENT_UPDATE 			= 2;
	public static final int INTENT_RESET 			= 3;
	public static final int	INTENT_FILE_HOUSE_KEEPING = 4;

	private FMTapp app;
	public int launchMode;
	/**
	 * Limits the settings check and verification to the first resume of this instance; the
	 * network-settings button sets it back to true so returning from settings runs the checks
	 * again.
	 */
	private boolean firstTime = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// KitKat and later get immersive full screen, Jelly Bean gets only the full-screen flag,
		// and older versions drop the title bar instead.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE);

		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
			decorView.setSystemUiVisibility(uiOptions);
		}
		else {
			// Must be called before setContentView below, or the window feature request is
			// refused.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.screen_splash);
		setBackgroundImage("drawable://" + R.drawable.splash_background);

		context = getApplicationContext();
		app = (FMTapp) getApplication();
		// With no "mode" extra the activity starts in INTENT_START.
		launchMode = getIntent().getIntExtra("mode", INTENT_START);

		/*REMOVE CACHE AFTER UPDATING TO NEW VERSION*/
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
			int currentVersionNumber = pinfo.versionCode;
			SharedPreferences prefs = getSharedPreferences("FMT_Pref", Context.MODE_PRIVATE);
			// A stored value of 0 means nothing was recorded yet, that is, this is the first run.
			int previousVersionNumber = prefs.getInt("versionCode", 0);
			String previousFmtCode = prefs.getString("fmtCode", "");
			// The first run records both, so a later upgrade or new fmt_code resets the content.
			if (previousVersionNumber == 0) {
				prefs.edit().putInt("versionCode", currentVersionNumber).putString("fmtCode", Setting.FMT_CODE).commit();
			}
			if (previousVersionNumber != 0) {
				// Example: the stored code is 12 and the installed code is 13, so the disk cache
				// is cleared, 13 is stored and launchMode becomes INTENT_RESET.
				if(currentVersionNumber != previousVersionNumber){
					ImageLoader.getInstance().clearDiscCache();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("versionCode", currentVersionNumber);
					editor.commit();
					launchMode = INTENT_RESET;
				}
			}

			if (previousVersionNumber != 0) {
				// A changed FMT code has the same effect as a version change: the cache is
				// cleared, the new code is stored and the mode becomes reset.
				if(!previousFmtCode.equals(Setting.FMT_CODE)) {
					ImageLoader.getInstance().clearDiscCache();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("fmtCode", Setting.FMT_CODE);
					editor.commit();
					launchMode = INTENT_RESET;
				}
			}

			// This check comes last, so a missing terminal record turns a reset into
			// INTENT_INSTALL.
			if(FMT.getFMT(context) == null)
				launchMode = INTENT_INSTALL;
		} catch (Exception e) {
			// On any failure here launchMode keeps whatever value it had reached before the
			// exception.
			e.printStackTrace();
		}
		Log.i(LOG_TAG, "Launch mode = " + launchMode);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isPaused = false;
		/*CHECK FOR INTENT*/
		final Intent i = getIntent();
		final String action = i.getAction();
		// Only VIEW intents with a file scheme take the switch path; every other start falls
		// through to the normal start-up below.
		if ((action != null) && (action.equals(Intent.ACTION_VIEW))) {
			final String scheme = i.getScheme();
			if ((scheme != null) && (scheme.compareTo("file") == 0)) {
				final ProgressDialog p = new ProgressDialog(this);
				p.setIndeterminate(true);
				p.setMessage("Switching content");
				p.show();
				Uri uri = i.getData();
				String name = uri.getLastPathSegment();
				Log.v(LOG_TAG, "Switch intent: detected " + action + " : " + i.getDataString() + " : " + i.getType() + " : " + name);
				File file = new File(uri.getPath());
				File storage = file.getParentFile();
				// The file must lie directly in a folder that sits beside the configured storage
				// folder; otherwise nothing is moved and start-up is skipped for this resume.
				if (storage == null || !isBesideStorageFolder(file, storage)) {
					Log.w(LOG_TAG, "Switch intent: file is outside the storage location -> " + file);
					p.dismiss();
					return;
				}
				// OVERWRITE
				if(!file.getName().equals("settings.json")) {
					Log.i(LOG_TAG, "Switch intent: renaming setting");
					File exist = new File(storage, "settings.json");
					if (exist.isFile()) {
						int count = 1;
						File rename;
						while (true) {
							rename = new File(storage, "settings_" + count + ".json");
							if (!rename.isFile())
								break;
							Log.i(LOG_TAG, "Switch intent: setting exist-> " + rename);
							count++;
						}
						exist.renameTo(rename);
						Log.i(LOG_TAG, "Switch intent: saved-> " + rename);
					}
					file.renameTo(new File(storage, "settings.json"));
					Log.i(LOG_TAG, "Switch intent: done rename setting");
				}
				// A sibling FMTv3 folder is moved to the first free FMTv3_N, and the opened file's
				// folder is then renamed to FMTv3.
				if(!storage.getName().equals("FMTv3")) {
					if (new File(storage.getParentFile(), "FMTv3").isDirectory()) {
						Log.i(LOG_TAG, "Switch intent: renaming storage");
						// The parent of the file's parent is storage's parent, so this names the
						// same FMTv3 sibling that was just tested.
						File existing = new File(file.getParentFile().getParentFile(), "FMTv3");
						int count = 1;
						File rename;
						while (true) {
							rename = new File(storage.getParentFile(), "FMTv3_" + count);
							if (!rename.isDirectory())
								break;
							Log.i(LOG_TAG, "Switch intent: exist-> " + rename);
							count++;
						}
						existing.renameTo(rename);
						Log.i(LOG_TAG, "Switch intent: saved-> " + rename);
					}
					storage.renameTo(new File(storage.getParentFile(), "FMTv3"));
					Log.i(LOG_TAG, "Switch intent: done rename storage");
				}

				File dataDir = getFilesDir();
				dataDir.delete();
				p.dismiss();
				Log.i(LOG_TAG, "Switch intent: schedule, terminate and relaunch");
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setMessage("Switching done");
				// The button schedules a broadcast to RelaunchReceiver ten seconds ahead with
				// RTC_WAKEUP, then ends the process, so the alarm fires after this process is
				// gone.
				b.setNeutralButton("Restart i3D", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent myIntent = new Intent(getBaseContext(), RelaunchReceiver.class);
						PendingIntent pendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, myIntent, 0);
						AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(System.currentTimeMillis());
						calendar.add(Calendar.SECOND, 10);
						alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
						System.exit(0);
					}
				});
				// Not cancelable, so the restart button is the only way out of this dialog.
				b.setCancelable(false);
				b.create().show();
				// Returning here skips the start-up checks, and firstTime stays unchanged.
				return;
			}
		}
		if(firstTime) {
			/* IGNITE */
			firstTime = false;

			/*CHECK SETTINGS*/
			List<String> settingsProblem = new ArrayList<String>();
			// Problems are collected so that all of them are shown together in one exit dialog.
			File storage = new File(Setting.STORAGE_PATH);
			if (!storage.isDirectory()) {
				settingsProblem.add(Setting.FOLDER_FMT + " folder not found.");
				settingsProblem.add("Possible path ? " + Environment.getExternalStorageDirectory().getAbsolutePath());
			} else if (!new File(Setting.STORAGE_PATH, "settings.json").isFile()) {
				settingsProblem.add("settings.json not found.");
				settingsProblem.add("Expecting file at: " + new File(Setting.STORAGE_PATH, "settings.json").getAbsolutePath());
			} else {
				// Each required setting counts as missing when it is null or has length 0.
				if (Setting.FMT_CODE == null || Setting.FMT_CODE != null && Setting.FMT_CODE.length() == 0)
					settingsProblem.add("FMT_CODE: Empty");

				if (Setting.HOST == null || Setting.HOST != null && Setting.HOST.length() == 0)
					settingsProblem.add("HOST: Empty");

				if (Setting.API_PATH == null || Setting.API_PATH != null && Setting.API_PATH.length() == 0)
					settingsProblem.add("API_PATH: Empty");

				 // A missing CMS path opens its own exit dialog at once, rather than being added
				 // to the problem list, and the start stops there as it does for listed problems.
				 if (Setting.CMS_PATH == null || Setting.CMS_PATH != null && Setting.CMS_PATH.length() == 0) {
					 String msg = getResources().getString(R.string.fmt_cms_config_invalid);
					 showExitDialog(msg);
				 }

				// When the host contains the old address, both settings.json and the in-memory
				// Setting.HOST are rewritten to the new name, so this run and later runs use it.
				if (Setting.HOST != null && Setting.HOST.contains("203.0.113.61")) {
					SettingUtil su = new SettingUtil(Setting.STORAGE_PATH+"settings.json");
					su.changeHost("203.0.113.61", "cms.signage.example");
					Setting.HOST = Setting.HOST.replace("203.0.113.61", "cms.signage.example");
					Toast.makeText(getApplicationContext(), "Host changed to cms.signage.example", Toast.LENGTH_LONG).show();
					Log.i(LOG_TAG, "Host changed to cms.signage.example");
				}
			}
			// Each problem goes on its own line prefixed with " - ".
			if (settingsProblem.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (String s : settingsProblem) {
					sb.append("\n" + " - " + s);
				}
				showExitDialog("Problem loading settings:" + sb);
			} else if (Setting.CMS_PATH != null && Setting.CMS_PATH.length() > 0) {
				final PermissionChecker permissionChecker = new PermissionChecker(this);

				// isAllowToRun runs off the UI thread; onPostExecute then runs on the UI thread
				// and either starts SplashTask or goes on to remote verification.
				new VerifyDeviceInternallyTask(permissionChecker) {

					@Override
					protected void onPostExecute(Boolean verifiedInternally) {
						super.onPostExecute(verifiedInternally);
						if (!verifiedInternally) {
							if (!verifiedInternally) {
								Log.d("Permission", "Device has no API KEY");
							} else {
								Log.d("Permission", "Device has to REVALIDATE");
							}

							// The identifiers are passed as task parameters in this order: Android
							// id, serial number, MAC addresses, which is the order doInBackground
							// hands to acquirePermission.
							final String androidId = Setting.ANDROID_ID;
							final String macAddresses = permissionChecker.getAllMacAddresses(ScreenSplash.this);
							final String serialNumber = permissionChecker.getDeviceSerialNumber();

							// Verify online
							new VerifyDeviceRemotelyTask(permissionChecker) {

								@Override
								protected void onPreExecute() {
									super.onPreExecute();
								}

								@Override
								protected void onPostExecute(PermissionChecker.RemoteValidationResult verifiedRemotelyResult) {
									super.onPostExecute(verifiedRemotelyResult);
									AlertDialog.Builder b = new AlertDialog.Builder(ScreenSplash.this);
									b.setCancelable(false);
									// Every outcome except VALID leaves the user at a
									// non-cancelable dialog, and SplashTask is started only on
									// VALID.
									switch (verifiedRemotelyResult.result) {
										case SERVER_FAILURE:
											b.setTitle("Server Error");
											b.setMessage("Unable to verify device at the moment. Please contact support or try again later.");
											b.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Retry finishes this instance and starts the
													// package's launch intent with CLEAR_TOP, so a new
													// instance runs the whole start-up again.
													firstTime = true;
													finish();
													Intent i = getBaseContext().getPackageManager()
															.getLaunchIntentForPackage(getBaseContext().getPackageName());
													i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													startActivity(i);
												}
											});
											b.create().show();
											break;
										case NETWORK_FAILURE:
											b.setTitle("Network Error");
											b.setMessage("Unable to verify device. Please enable networking and try again.");
											b.setNeutralButton("Network Setting", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Because firstTime is set back to true, returning
													// from the wireless settings screen runs the
													// settings check and verification again in onResume.
													firstTime = true;
													startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
												}
											});
											b.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													finish();
													firstTime = true;
													Intent i = getBaseContext().getPackageManager()
															.getLaunchIntentForPackage(getBaseContext().getPackageName());
													i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													startActivity(i);
												}
											});
											b.create().show();
											break;
										case INVALID:
											b.setTitle(R.string.i3d_not_registered);
											b.setMessage(R.string.i3d_please_register);
											b.setPositiveButton(R.string.i3d_register, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// The version 5 dialog also receives the Android id
													// through setParameters; the older dialog gets only
													// the MAC addresses and serial number.
													if (Setting.IS_VERSION_5) {
														RegisterDeviceDialogV5 d = new RegisterDeviceDialogV5(ScreenSplash.this);
														d.setParameters(androidId, serialNumber, macAddresses);
														d.show();
													} else {
														RegisterDeviceDialog d = new RegisterDeviceDialog(ScreenSplash.this, macAddresses, serialNumber);
														d.show();
													}
												}
											});
											b.setNegativeButton(R.string.i3d_exit, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													finish();
													System.exit(0);
												}
											});
											b.create().show();
											break;
										case EXPIRED:
											b.setTitle(R.string.i3d_subscription_expired);
											// Removes "/api/" from the reseller path before it is
											// shown after the host. Example: "/reseller/api/"
											// becomes "/reseller".
											String resultreseller = Setting.API_RESELLER_PATH.replace("/api/","");
											b.setMessage(getResources().getString(R.string.i3d_subscription_please_renew) + "\n\n"+
													"FMT CODE : "+ Setting.FMT_CODE +"\n"+
													"CLIENT CODE : "+ Setting.CLIENT_CODE +"\n"+
													"CMS PATH :"+ Setting.HOST + Setting.CMS_PATH +"\n"+
													"RESELLER PATH :"+ Setting.HOST + resultreseller);
											b.setNegativeButton(R.string.i3d_exit, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													finish();
													System.exit(0);
												}
											});
											b.create().show();
											break;
										case VALID:
											// The server's permission setting is stored globally
											// before content loading begins.
											Setting.PERMISSION_SETTING = verifiedRemotelyResult.setting;
											Toast.makeText(context, "Device successfully verified.", Toast.LENGTH_LONG).show();
											Log.d("Permission", "Device successfully verified.");
											new SplashTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
											break;
									}
								}
							}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, androidId, serialNumber, macAddresses);
						} else {
							Log.d("Permission", "Device already verified");
							new SplashTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Canonical paths are compared so that ".." segments or links cannot make a folder look like a
	 * sibling. Example: with STORAGE_PATH /sdcard/FMTv3/, the file /sdcard/FMTnew/a.json passes,
	 * while /sdcard/x/y/a.json fails because /sdcard/x is not /sdcard.
	 */
	private static boolean isBesideStorageFolder(File file, File folder) {
		if (Setting.STORAGE_PATH == null)
			return false;
		try {
			File base = new File(Setting.STORAGE_PATH).getCanonicalFile().getParentFile();
			File canonicalFolder = folder.getCanonicalFile();
			return base != null
					&& base.equals(canonicalFolder.getParentFile())
					&& canonicalFolder.equals(file.getCanonicalFile().getParentFile());
		} catch (IOException e) {
			// A path that cannot be made canonical is treated as not beside the storage folder.
			return false;
		}
	}

	private class VerifyDeviceRemotelyTask extends AsyncTask<String, Object, PermissionChecker.RemoteValidationResult> {

		private final PermissionChecker permissionChecker;

		public VerifyDeviceRemotelyTask(PermissionChecker permissionChecker) {
			this.permissionChecker = permissionChecker;
		}

		@Override
		protected PermissionChecker.RemoteValidationResult doInBackground(String... params) {
			// Expects exactly three parameters, in the order given at the execute call.
			return permissionChecker.acquirePermission(params[0], params[1], params[2]);
		}
	}

	private class VerifyDeviceInternallyTask extends AsyncTask<Object, Object, Boolean> {

		private final PermissionChecker permissionChecker;

		private VerifyDeviceInternallyTask(PermissionChecker permissionChecker) {
			this.permissionChecker = permissionChecker;
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			// Reports only whether the device may already run, with no network round trip in this
			// code.
			return permissionChecker.isAllowToRun();
		}
	}

	private class SplashTask extends AsyncTask<Object, Object, Boolean> {
		private DialogWait dialog;
		private AlertDialog dialogNetStatus;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// tvMessage is assigned here on the UI thread before any background work, because
			// setLoadMessage depends on it.
			tvMessage = (TextView) findViewById(R.id.tvMessags);
			tvMessage.setText("Loading");
		}
		@Override
		protected Boolean doInBackground(Object... params) {
			// A missing save folder later forces a full file download.
			File storage = new File(Setting.SAVE_PATH);
			Boolean b =  false;
			if(Setting.FMT_CODE != null) {
				setLoadMessage("Starting...");

				//CHECK IF THE FMT DATA EXIST OR NOT
				fmt = FMT.getFMT(context);
				// Housekeeping mode with existing data only runs HouseKeeping and returns true, so
				// the page still opens.
				if(fmt != null && launchMode == INTENT_FILE_HOUSE_KEEPING){
					HouseKeeping hkTask = new HouseKeeping(context);
					hkTask.execute();
					b =true;
				} else if(fmt != null && launchMode <= INTENT_START){
					Log.i(LOG_TAG, "FMT Terminal data exist");

					// An idle time of 0 keeps the default. Example: an idle_time of 30 sets
					// TIMEOUT_TO_ADS to 30.
					Setting.TIMEOUT_TO_ADS =  fmt.idle_time.equals(0) ? Setting.TIMEOUT_TO_ADS : fmt.idle_time;

					// When mall floors exist, a saved mall setting is required; without one the
					// device-choice dialog opens and false is returned, so onPostExecute does not
					// launch the page.
					if(SugarRecord.count(MallFloor.class) >0 ){
						PluginMallSetting mallSetting = PluginMallSetting.reloadFromFile();
						if ( mallSetting == null){
							Log.i(LOG_TAG,"Ask to setup Mall Device");
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									ChooseDeviceDialog dialog = new ChooseDeviceDialog(ScreenSplash.this);
									dialog.show();

								}
							});
							return false;
						}else{
							app.setMallSetting(mallSetting);
						}
					}

					b = true;
				} else {
					// Reached for install, update and reset modes, and for a plain start with no
					// terminal record.
					Log.i(LOG_TAG, "FMT data reload");
					//BUILD A CUSTOM DIALOG WHEN CHEKING
					DataSync d = new DataSync(ScreenSplash.this);
					boolean mustLoadContent = false;
					if(!storage.isDirectory()) mustLoadContent = true;

					// On install the JSON is fetched first to test the network while the wait
					// dialog is shown.
					if(launchMode == INTENT_INSTALL) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog = new DialogWait(ScreenSplash.this);
								dialog.show();
							}
						});
						// get data.json so the network can be checked.
						d.load_json();
						if(!d.jsonCorrect()){
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									AlertDialog.Builder b = new AlertDialog.Builder(ScreenSplash.this);
									b.setTitle("Data Sync Not Available");
									if(d.getJsonStatus().equals(DataSync.JsonStatus.NETWORK_ERROR))
										b.setMessage("Latest content updates not available due to connection error.");
									else if(d.getJsonStatus().equals(DataSync.JsonStatus.SERVER_ERROR))
										b.setMessage("Latest content updates not available due to server error.");
									else if(d.getJsonStatus().equals(DataSync.JsonStatus.JSON_ERROR))
										b.setMessage("Latest content updates not available due to error in data.json formatting.");
									else
										b.setMessage("Latest content updates not available due to unknown error.");

									b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();

										}
									});
									dialogNetStatus = b.create();
									dialogNetStatus.show();

									// The status dialog closes by itself after ten seconds if the
									// user does not press OK.
									new CountDownTimer(10000, 1000) {
										public void onTick(long millisUntilFinished) {
										}

										public void onFinish() {
											dialogNetStatus.dismiss();
										}
									}.start();
								}
							});

							// Polls once a second until the JSON is valid or the status dialog has
							// closed; dialogNetStatus is built on the UI thread and may still be
							// null at first, in which case polling continues.
							while(!d.jsonCorrect()){
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								if(dialogNetStatus != null && !dialogNetStatus.isShowing())
									break;
							}

							// dialogs are only closed here when the wait ended without valid data
							if(!d.jsonCorrect()) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Dialogs are not dismissed while the activity is paused.
										if (!isPaused) {
											dialog.dismiss();
											dialogNetStatus.dismiss();
										}
									}
								});
							}
						}
						else{
							d.jsonFileSave();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!isPaused)
										dialog.dismiss();
								}
							});
							// A valid first download on install always forces the file download
							// below.
							mustLoadContent = true; //new install, fresh download
						}
					}

					// The API is asked only when no saved JSON exists or in update mode. Online
					// and not resetting, it saves valid data; offline and not resetting, it exits;
					// in reset mode it always restores the saved JSON, even when online.
					if(!d.jsonExist() || launchMode == INTENT_UPDATE){
						setLoadMessage("Getting API data...");
						Log.i(LOG_TAG, "Getting data from api");
						Log.d(LOG_TAG, "Checking network");
						if(NetIO.isOnline(context) && launchMode != INTENT_RESET) {
							d.load_json();
							if(d.jsonCorrect()) {
								setLoadMessage("API data is correct");
								d.jsonFileSave();
							}
						}
						else{
							if(launchMode != INTENT_RESET){
								Log.i(LOG_TAG, "Network unavailable");
								setLoadMessage("Network unavailable");
								showExitDialog("Network unavailable");
								return false;
							}
							else{
								setLoadMessage("Reset contents");
								Log.i(LOG_TAG, "Reset contents");
								d.restoreJson();
							}
						}
					}
					Log.i(LOG_TAG, "Getting data from file");
					// The database update always reads the saved JSON file, whichever branch above
					// ran.
					d.load_json_file();
					if(d.jsonCorrect()){
						// In reset mode the database is cleared before the new data is written.
						if(launchMode == INTENT_RESET)
							d.databaseReset();
						// Files are downloaded when the save folder was missing, on a fresh
						// install, or in update mode.
						if(mustLoadContent || launchMode == INTENT_UPDATE) {
							setLoadMessage("Downloading files");
							Log.i(LOG_TAG, "Need to download files");
							d.updateFiles();
						}
						setLoadMessage("Updating database");
						d.updateDatabase(d.json);
						// Debug builds copy the database into the storage folder.
						if(BuildConfig.DEBUG){
							try {
								File db = new File("/data/data/com.lorrirex.fmt/databases/data.db");
								FileIO.copyFileUsingFileStreams(db, new File(Setting.STORAGE_PATH,"data.db"));
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						Log.i(LOG_TAG, "Loading data completed");
						d.reportLastUpdate();

						//CHECK IF THE FMT DATA EXIST IN DATABASE FOR LAUNCH
						fmt = FMT.getFMT(context);
						if(fmt == null) {
							Log.i(LOG_TAG, "FMT Terminal incorrect");
							setLoadMessage("Terminal setting incorrect. Valid Terminal ID is required.");
							b = false;
						}
						else{
							Setting.TIMEOUT_TO_ADS =  fmt.idle_time.equals(0) ? Setting.TIMEOUT_TO_ADS : fmt.idle_time;
							if(SugarRecord.count(MallFloor.class) >0 ){
								PluginMallSetting mallSetting = PluginMallSetting.reloadFromFile();
								if ( mallSetting == null){
									Log.i(LOG_TAG,"Ask to setup Mall Device");
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											ChooseDeviceDialog dialog = new ChooseDeviceDialog(ScreenSplash.this);
											dialog.show();

										}
									});
									return false;
								}else{
									app.setMallSetting(mallSetting);
								}
							}
							b =  true;
						}
					}
					else{
						Log.e(LOG_TAG, "JSON Error!");
						setLoadMessage("JSON API incorrect");
						b =  false;
					}
				}
			}
			else{
				Log.e(LOG_TAG, "FMT Code is empty");
				setLoadMessage("FMT Code not set");
				b =  false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On false or a missing terminal the splash stays up, showing the last load message.
			if(result && fmt != null) {
				Log.i(LOG_TAG,"launching=" + fmt.code);

				tvMessage.setText("");
				/*LAUNCH SYNC*/
				StatSync sync = new StatSync(getApplicationContext());
				sync.start();
				// Posted through the main-thread handler with a 1 ms delay, so it runs after this
				// callback returns.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent i = new Intent(ScreenSplash.this, ScreenPage.class);
						// "VERTICAL" selects sensor portrait, and any other value selects sensor
						// landscape.
						if(fmt.orientation.equals("VERTICAL")){
							Log.i(LOG_TAG, "Launch vertical");
							i.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
						}
						else{
							Log.i(LOG_TAG, "Launch horizontal");
							i.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
						}
						i.putExtra("prev_slot_id", 0L);
						i.putExtra("prev_content_id", 0L);
						startActivity(i);
						// The update alarm is set up before this activity finishes.
						SetupServiceTask();
						finish();
					}
				}, 1);
			}
		}
	}

	private class DialogWait extends Dialog {

		public DialogWait(Context context) {
			super(context);
			this.setTitle("Checking for Latest Contents");
			this.setContentView(R.layout.dialog_wait);
		}
	}

	/**
	 * Registers UpdateService once per process when Setting.RUN_SERVICE is on; the interval is in
	 * minutes. Example: an interval of 15 fires first at now + 900000 ms and then every 900000 ms.
	 */
	private void SetupServiceTask(){
		if(!ALARM_SETUP && Setting.RUN_SERVICE) {
			ALARM_SETUP = true;
			Calendar cal = Calendar.getInstance();
			Intent intent = new Intent(this, UpdateService.class);
			PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);

			AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			long triggerAt = cal.getTimeInMillis() + (Setting.SERVICE_INTERVAL * 60 * 1000);
			long repeatAt = (Setting.SERVICE_INTERVAL * 60 * 1000);
			alarm.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, repeatAt, pIntent);
			Log.i("SERV", "Done setup alarm. Trigger at:" + DateUtil.getIsoFormatted(triggerAt) + " Repeat every:" + repeatAt / 1000 / 60 + " minutes");
		}
	}

	/**
	 * May be called from the background thread because it posts to the UI thread; tvMessage must
	 * already be set by SplashTask.onPreExecute.
	 */
	public void setLoadMessage(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tvMessage.setText(text);
			}
		});
	}

	/**
	 * Looks up the image view on the UI thread each time and hands the resource to the shared
	 * ImageLoader.
	 */
	public void setBackgroundImage(final String imageFile) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ivSplash = (ImageView) findViewById(R.id.ivSplash);
				ImageLoader.getInstance().displayImage(imageFile, ivSplash, Setting.getDisplayImageOptions());
			}
		});
	}

	/**
	 * Posts to the UI thread, so background code can call it; the dialog cannot be cancelled, and
	 * Exit ends the whole process.
	 */
	private void showExitDialog(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog alertDialog1 = new AlertDialog.Builder(ScreenSplash.this).create();
				alertDialog1.setCancelable(false);
				alertDialog1.setTitle(ScreenSplash.this.getResources().getString(R.string.startup_alert_title));
				alertDialog1.setMessage(message);
				alertDialog1.setButton(DialogInterface.BUTTON_POSITIVE, "Exit",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							System.exit(0);
						}
					});
				alertDialog1.show();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dialog code in SplashTask reads this flag so it does not dismiss dialogs while the
		// activity is paused; onResume clears it.
		isPaused = true;
	}

}
