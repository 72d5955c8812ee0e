package com.milerel.kclientlibv40;

import android.webkit.JavascriptInterface;

/**
 * What a script run by JsExecutor hands back through its KJavaCallbackK interface: m_done is 0
 * while it runs, 1 once returnResult has delivered m_result, and negative on failure.
 */
public class JSReturn
{
	/**
	 * volatile because returnResult runs on the WebView's JavaScript thread while another thread
	 * polls these fields.
	 */
	volatile int m_done = 0;
	volatile String m_result = "";
	volatile String m_errorMsg = "";
	volatile String m_consoleOutput = "";

	@JavascriptInterface
	public void returnResult(String value)
	{
		m_result = (value == null) ? "" : value;
		// Set last, so a thread that reads 1 also sees m_result.
		m_done = 1;
	}
}
