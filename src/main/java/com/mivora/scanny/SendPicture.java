/*
 * Builds an ACTION_SEND intent for one file and shows the system chooser, all inside the
 * constructor.
 */
package com.mivora.scanny;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Starts the share of one file through the system chooser as soon as it is constructed.
 */
public class SendPicture {

	/**
	 * text goes along as EXTRA_TEXT unless it is empty.
	 */
	public SendPicture(String path, String mimeType, Activity activity, String chooserTitle, String text) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType(mimeType);
		// The file is sent as a file-scheme Uri built from its path.
		send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		if (text != null && text.length() > 0)
			send.putExtra(Intent.EXTRA_TEXT, text);
		// The chooser lists the apps that accept mimeType, under chooserTitle.
		activity.startActivity(Intent.createChooser(send, chooserTitle));
	}
}
