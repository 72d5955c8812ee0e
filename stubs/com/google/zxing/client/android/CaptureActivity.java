// Stand-in for the ZXing Barcode Scanner app's CaptureActivity, which no registry serves under this
// name: it scans nothing and returns RESULT_CANCELED at once.
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Cancels at once; the real scanner returns RESULT_OK with a SCAN_RESULT extra.
		setResult(RESULT_CANCELED);
		finish();
	}
}
