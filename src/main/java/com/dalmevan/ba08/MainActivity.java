/*
 * A test screen for native device functions: each button calls one native method and writes the
 * returned string into one text view. The native libraries load when the class initializes, before
 * onCreate runs. onCreate starts the native comm manager first and then wires up the buttons.
 * Buttons whose method takes a value first open a dialog that accepts only 1 or 2, and the native
 * call runs only from that dialog's positive button. Nothing is kept between clicks except
 * whatever state the native side holds.
 */
package com.dalmevan.ba08;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrirex.fmt.R;

/**
 * Declares no fields; the only shared UI state is the view with id textView, which every handler
 * finds again, clears and then overwrites.
 */
public class MainActivity extends Activity {
	static {
		// native driver libraries backing the JNI methods below
		System.loadLibrary("DevDriverLog");
		// If any library cannot be found, loadLibrary throws UnsatisfiedLinkError during class
		// initialization and the activity fails to start.
		System.loadLibrary("GrgDevBase");
		System.loadLibrary("BillDepositLogDev");
		System.loadLibrary("ba08_api");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		TextView tx = (TextView) findViewById(R.id.textView);
		tx.setText("");
		String path = getApplicationContext().getFilesDir().getAbsolutePath();
		tx.setText(path);

		// Runs on the main thread once per activity creation, before any listener exists, and its
		// returned string replaces the path just written, so the view ends up showing only this
		// result.
		String ret = StartGrgCommManager();
		tx.setText(ret);

		// Each lookup assumes the id exists in activity_main; a missing id yields null, and the
		// matching setOnClickListener call below then throws NullPointerException.
		Button BnClean = (Button) findViewById(R.id.Bu_Clean);
		Button BnSetCommParam = (Button) findViewById(R.id.Bu_CIM_SetCommParam);
		Button Bn_Init = (Button) findViewById(R.id.Bu_CIM_Init);
		Button Bn_CloseComm = (Button) findViewById(R.id.Bu_CIM_CloseComm);
		Button Bn_GetStatus = (Button) findViewById(R.id.Bu_CIM_GetStatus);
		Button Bn_PrepareDeposit = (Button) findViewById(R.id.Bu_CIM_PrepareDeposit);
		Button Bn_CancelPrepareDeposit = (Button) findViewById(R.id.Bu_CIM_CancelPrepare);
		Button Bn_GetCashInfo = (Button) findViewById(R.id.Bu_CIM_GetCashInfo);
		Button Bn_CashInTo = (Button) findViewById(R.id.Bu_CIM_CashInTo);
		Button Bn_CashOutFrom = (Button) findViewById(R.id.Bu_CIM_CashOutFrom);
		Button Bn_GetCapabilities = (Button) findViewById(R.id.Bu_CIM_GetCapabilities);
		Button Bn_GetAllRecogniseAbility = (Button) findViewById(R.id.Bu_CIM_GetAllRecogniseAbility);
		Button Bn_GetAllRecogniseNum = (Button) findViewById(R.id.Bu_CIM_GetAllRecogniseNum);
		Button Bn_GetRecogniseNum = (Button) findViewById(R.id.Bu_CIM_GetRecogniseNum);
		Button Bn_GetRecogniseAbility = (Button) findViewById(R.id.Bu_CIM_GetRecogniseAbility);
		Button Bn_SetRecogniseAbility = (Button) findViewById(R.id.Bu_CIM_SetRecogniseAbility);
		Button Bn_Exit = (Button) findViewById(R.id.Bu_Exit);

		// The handlers without input follow one pattern: clear the view, call the native method
		// synchronously on the UI thread, then show its string, so a slow device call freezes the
		// screen until it returns.
		BnSetCommParam.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				TextView tx = (TextView) findViewById(R.id.textView);
				tx.setText("");
				String ret = CIMSetCommPara();
				tx.setText(ret);
			}
		});
		BnClean.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				TextView tx = (TextView) findViewById(R.id.textView);
				tx.setText("");
			}
		});
		Bn_CloseComm.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				TextView tx = (TextView) findViewById(R.id.textView);
				tx.setText("");
				String l_stRet = CIMCloseComm();
				tx.setText(l_stRet);
			}
		});

		Bn_Init.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				TextView tx = (TextView) findViewById(R.id.textView);
				tx.setText("");
				// show() below returns at once, so CIMInit runs later, only from the positive
				// button callback, and reads whatever the user typed into this EditText.
				final EditText text = new EditText(MainActivity.this);

				AlertDialog.Builder select_dialog = new AlertDialog.Builder(
						MainActivity.this);
				select_dialog
						.setTitle("Please Set the Value of Position:('1'~'2')");
				select_dialog.setView(text);
				select_dialog.setPositiveButton("sure",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								int l_iValue;
								try {
									l_iValue = Integer.parseInt(text.getText()
											.toString());
								} catch (NumberFormatException e) {
									// Empty or non-numeric input such as "abc", or " 1" with a
									// leading space, becomes 0, which the range check below
									// rejects.
									l_iValue = 0;
								}
								// Only 1 and 2 reach the device; "3" parses without error but
								// takes the warning branch. CIMInit receives the plain int, unlike
								// the cash in and out calls.
								if (1 <= l_iValue && l_iValue <= 2) {
									String l_stRet = CIMInit(l_iValue);
									TextView tx = (TextView) findViewById(R.id.textView);
									tx.setText(l_stRet);
								} else {
									TextView tx = (TextView) findViewById(R.id.textView);
									tx.setText("warm: value must be 1 or 2!");
								}
								dialog.dismiss();
							}
						});
				// With a null listener, cancel still closes the dialog, and no device call is
				// made.
				select_dialog.setNegativeButton("cancel", null);
				select_dialog.show();
			}
		});

		Bn_GetStatus.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				TextView tx = (TextView) findViewById(R.id.textView);
				tx.setText("");
				String l_stRet = CIMGetStatus();
				tx.setText(l_stRet);
			}
		});

		Bn_GetStatus.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				TextView tx = (TextView) findViewById(R.id.textView);
				tx.setText("");
				String l_stRet = CIMGetStatus();
				tx.setText(l_stRet);
			}
		});

		Bn_PrepareDeposit.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				TextView tx = (TextView) findViewById(R.id.textView);
				tx.setText("");
				String l_stRet = CIMPrepareDeposit();
				tx.setText(l_stRet);
			}
		});

		Bn_CancelPrepareDeposit.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				TextView tx = (TextView) findViewById(R.id.textView);
				tx.setText("");
				String l_stRet = CIMCancelPrepare();
				tx.setText(l_stRet);
			}
		});

		Bn_GetCashInfo.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				TextView tx = (TextView) findViewById(R.id.textView);
				tx.setText("");
				String l_stRet = CIMGetCashInfo();
				tx.setText(l_stRet);
			}
		});

		Bn_CashInTo.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				TextView tx = (TextView) findViewById(R.id.textView);
				tx.setText("");
				final EditText text = new EditText(MainActivity.this);

				AlertDialog.Builder select_dialog = new AlertDialog.Builder(
						MainActivity.this);
				select_dialog
						.setTitle("Please Set the Value of Position:('1'~'2')");
				select_dialog.setView(text);
				select_dialog.setPositiveButton("sure",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								int l_iValue;
								try {
									l_iValue = Integer.parseInt(text.getText()
											.toString());
								} catch (NumberFormatException e) {
									l_iValue = 0;
								}
								// Parsing and range match the init dialog, and the bytes are built
								// only after the check passes, so bytes[0] is always the code of a
								// single digit.
								if (1 <= l_iValue && l_iValue <= 2) {
									TextView tx = (TextView) findViewById(R.id.textView);
									byte[] bytes = String.valueOf(l_iValue)
											.getBytes();
									// The native call receives the character code of the parsed
									// number's digit, not the number: 1 sends 49 and 2 sends 50.
									String l_stRet = CIMCashInTo(bytes[0]);
									tx.setText(l_stRet);
								} else {
									TextView tx = (TextView) findViewById(R.id.textView);
									tx.setText("warm: value must be 1 or 2!");
								}
								dialog.dismiss();
							}
						});
				select_dialog.setNegativeButton("cancel", null);
				select_dialog.show();
			}
		});

		Bn_CashOutFrom.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				TextView tx = (TextView) findViewById(R.id.textView);
				tx.setText("");
				final EditText text = new EditText(MainActivity.this);

				AlertDialog.Builder select_dialog = new AlertDialog.Builder(
						MainActivity.this);
				select_dialog
						.setTitle("Please Set the Value of Position:('1'~'2')");
				select_dialog.setView(text);
				select_dialog.setPositiveButton("sure",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// This handler dismisses the dialog before parsing, while the
								// other dialogs dismiss after the native call; in both cases the
								// callback then finishes its work.
								dialog.dismiss();
								int l_iValue;
								try {
									l_iValue = Integer.parseInt(text.getText()
											.toString());
								} catch (NumberFormatException e) {
									l_iValue = 0;
								}
								if (1 <= l_iValue && l_iValue <= 2) {
									byte[] bytes = String.valueOf(l_iValue)
											.getBytes();
									// Same encoding as CashInTo: the position is its digit's
									// character code, so 2 sends 50.
									String l_stRet = CIMCashOutFrom(bytes[0]);
									TextView tx = (TextView) findViewById(R.id.textView);
									tx.setText(l_stRet);
								} else {
									TextView tx = (TextView) findViewById(R.id.textView);
									tx.setText("warm: value must be 1 or 2!");
								}
							}
						});
				select_dialog.setNegativeButton("cancel", null);
				select_dialog.show();
			}
		});

		Bn_GetCapabilities.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				TextView tx = (TextView) findViewById(R.id.textView);
				tx.setText("");
				String l_stRet = CIMGetCapabilities();
				tx.setText(l_stRet);
			}
		});

		Bn_Exit.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Ends the whole process with status -1 rather than finishing the activity, so no
				// further lifecycle callbacks such as onDestroy run.
				System.exit(-1);
			}
		});
		
		// The four recognise queries below take no input and follow the same clear, call and show
		// pattern as the status handler.
		Bn_GetAllRecogniseAbility.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				TextView tx = (TextView) findViewById(R.id.textView);
				tx.setText("");
				String l_stRet = CIMGetAllRecogniseAbility();
				tx.setText(l_stRet);
			}
		});
		
		Bn_GetAllRecogniseNum.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				TextView tx = (TextView) findViewById(R.id.textView);
				tx.setText("");
				String l_stRet = CIMGetAllRecogniseNum();
				tx.setText(l_stRet);
			}
		});
		
		Bn_GetRecogniseNum.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				TextView tx = (TextView) findViewById(R.id.textView);
				tx.setText("");
				String l_stRet = CIMGetRecogniseNum();
				tx.setText(l_stRet);
			}
		});
		
		Bn_GetRecogniseAbility.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				TextView tx = (TextView) findViewById(R.id.textView);
				tx.setText("");
				String l_stRet = CIMGetRecogniseAbility();
				tx.setText(l_stRet);
			}
		});
		
		Bn_SetRecogniseAbility.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				TextView tx = (TextView) findViewById(R.id.textView);
				tx.setText("");

				final EditText text = new EditText(MainActivity.this);

				AlertDialog.Builder select_dialog = new AlertDialog.Builder(
						MainActivity.this);
				// The same 1 to 2 dialog as for init; the parsed number is passed on unchanged.
				select_dialog
						.setTitle("Please Set the Value of Position:('1'~'2')");
				select_dialog.setView(text);
				select_dialog.setPositiveButton("sure",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								int l_iValue;
								try {
									l_iValue = Integer.parseInt(text.getText()
											.toString());
								} catch (NumberFormatException e) {
									l_iValue = 0;
								}
								if (1 <= l_iValue && l_iValue <= 2) {
									// Passes the plain int 1 or 2, like CIMInit, not a character
									// code.
									String l_stRet = CIMSetRecogniseAbility(l_iValue);
									TextView tx = (TextView) findViewById(R.id.textView);
									tx.setText(l_stRet);
								} else {
									TextView tx = (TextView) findViewById(R.id.textView);
									// The color is set on the shared view, and nothing in this
									// class sets it back, so later results from every button also
									// appear in red.
									tx.setTextColor(Color.RED);
									tx.setText("warm: value must be 1 or 2!");
								}
								dialog.dismiss();
							}
						});
				select_dialog.setNegativeButton("cancel", null);
				select_dialog.show();
			}
		});
	}

	/**
	 * JNI binds these by the symbol Java_com_dalmevan_ba08_MainActivity_<name>, so renaming a method,
	 * this class or its package breaks linking at the first call with UnsatisfiedLinkError.
	 */
	public native String StartGrgCommManager();

	/**
	 * Returns an int, unlike every other native method here, each of which returns the string that
	 * the handlers display.
	 */
	public native int Kill_GrgCommManager();

	public native String getpwd();

	public native String CIMSetCommPara();

	/**
	 * nPos arrives as 1 or 2 after the dialog's range check.
	 */
	public native String CIMInit(int nPos);

	public native String CIMCloseComm();

	public native String CIMGetStatus();

	public native String CIMPrepareDeposit();

	public native String CIMCancelPrepare();

	public native String CIMGetCashInfo();

	/**
	 * position is the character code of the chosen digit, 49 or 50, as built by the dialog
	 * handler.
	 */
	public native String CIMCashInTo(byte position);

	/**
	 * Gets the same 49 or 50 encoding as CIMCashInTo.
	 */
	public native String CIMCashOutFrom(byte position);

	public native String CIMGetCapabilities();
	
	public native String CIMGetAllRecogniseAbility();
	
	public native String CIMGetAllRecogniseNum();
	
	public native String CIMGetRecogniseNum();
		
	public native String CIMGetRecogniseAbility();
	
	/**
	 * ReCogType arrives as 1 or 2 after the dialog's range check.
	 */
	public native String CIMSetRecogniseAbility(int ReCogType);
	
}
