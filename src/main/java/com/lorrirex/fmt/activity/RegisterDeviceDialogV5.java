package com.lorrirex.fmt.activity;

import android.app.Activity;

import com.lorrirex.fmt.R;
import com.lorrirex.fmt.util.Setting;

/**
 * The registration dialog for version 5 settings, where a device is registered by its Android
 * id, serial number and MAC addresses. Call setParameters before show.
 */
public class RegisterDeviceDialogV5 extends RegisterDeviceDialog {

    /**
     * The message stays empty until setParameters is called.
     */
    public RegisterDeviceDialogV5(Activity context) {
        super(context);
    }

    /**
     * Unlike the parent's message, there is no CLIENT CODE line here, and the MAC address comes
     * last.
     */
    public void setParameters(String androidId, String serial, String mac) {
        this.setMessage(context.getResources().getString(R.string.i3d_please_register) + "\n\n" +
                "FMT CODE : " + Setting.FMT_CODE + "\n" +
                "ANDROID ID : " + androidId + "\n" +
                "SERIAL NO : " + serial + "\n" +
                "MAC ADDRESS : " + mac);
    }
}
