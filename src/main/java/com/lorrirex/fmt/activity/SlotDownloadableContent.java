/*
 * A transparent strip as wide as the slot and 170 pixels high, pinned to the bottom of its parent,
 * holding a QR code generated from the download URL.
 */
package com.lorrirex.fmt.activity;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.util.QRCode;

public class SlotDownloadableContent  extends RelativeLayout{

	private ImageView ivQrCode;
	
	public SlotDownloadableContent(Context context, String download_url, Slot slot) {
		super(context);
		LayoutParams lpDownload = new LayoutParams(slot.slot_width.intValue(), 170);
		lpDownload.addRule(ALIGN_PARENT_BOTTOM, 1);
		
		this.setBackgroundColor(Color.parseColor("#00000000"));
		this.setLayoutParams(lpDownload);
		
		// The 150-pixel code plus 10-pixel top and bottom margins adds up to 170, the strip's
		// height, so the code fills it vertically at the left edge.
		LayoutParams lpQr = new LayoutParams(150, 150);
		lpQr.setMargins(10, 10, 10, 10);
		lpQr.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
		lpQr.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		
		ivQrCode = new ImageView(context);
		ivQrCode.setLayoutParams(lpQr);
		ivQrCode.setImageBitmap(QRCode.generate(download_url, 150));
		
		this.addView(ivQrCode);		
	}
	
	
	
	
}
