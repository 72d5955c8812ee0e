/*
 * Runs a JavaScript snippet in an off-screen WebView and hands its value back synchronously.
 * execute loads a page whose onload runs the snippet and passes its return value to the object
 * registered as KJavaCallbackK, then polls the shared m_done field until the page, the error
 * callbacks or a timeout settle it. Console output is collected to enrich error messages.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class JsExecutor
{
	WebView webView = null;
	/**
	 * Shared by the calling thread and the WebView callbacks: m_done is 0 while pending and -1 or
	 * -2 on failure, and a positive value is treated as success.
	 */
	JSReturn result = new JSReturn();

    public JsExecutor(Context ctx)		
	{
    	webView = new WebView(ctx);
		webView.getSettings().setJavaScriptEnabled(true);
		
        webView.setWebViewClient(new WebViewClient() { 
        	
        	@Override
    		public void onPageFinished(WebView view, String url)
        	{
        		// this callback will be called if javascript finishes without any result
        		if (result.m_done == 0) {
        			// onPageFinished also fires after a successful result, so it marks failure
        			// only while m_done is still 0, meaning nothing came back through the bridge.
        			result.m_errorMsg = "Execution finished without any result!\r\n" + result.m_consoleOutput;
        			result.m_done = -2;
        		}
        	}
        	
        	@Override
    		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        	{
        		result.m_errorMsg = description;
        		if (result.m_consoleOutput.length() > 0)
        			result.m_errorMsg += "\r\n" + result.m_consoleOutput;
        		result.m_done = -2;
        	}
        });
        
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage msg)
            {
            	if (result.m_consoleOutput.length() > 0)
            		result.m_consoleOutput += "\r\n";
            	result.m_consoleOutput += msg.message();
                return true;
            }
            
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                callback.invoke(origin, true, true);
            }
        });
        
		webView.addJavascriptInterface(result, "KJavaCallbackK");
	}

	
	/** run a JAVASCRIPT program on UI thread
	 * 
	 * @param handler handler for gui thread
	 * @param result script end result execution
	 * @param errorOutput error message when execution fails
	 */
	public boolean execute(final String jsCode, Handler handler, 
						   final StringHolder result, final StringHolder errorOutput)
	{
		// Reset before loading so a result or console text from a previous run does not leak into
		// this one.
		this.result.m_done = 0;
		this.result.m_consoleOutput = "";
		CUtil.runOnUiThread( true, handler, new UiAction() {
			@Override
			public void run() {
				try {
					// jsCode becomes the body of an anonymous function, so it must use return to
					// yield a value; for example, "return 1+1;" passes 2 to returnResult.
					String data = "<html><head><script>function load(){KJavaCallbackK.returnResult((function () {"
								+ jsCode + "})());}</script></head><body onload=\"load()\"></body></html>";
					// Base64 encoding keeps characters such as '#' or '%' in the script from being
					// misread by loadData.
					data = Base64.encodeToString(data.getBytes("UTF-8"), Base64.DEFAULT);
					webView.loadData(data, "text/html; charset=utf-8", "base64");
				} catch (Exception e) {
					errorOutput.value = e.getMessage();
					JsExecutor.this.result.m_done = -1;
				}
			}
		});
		
		// wait for javascript execution or timeout
		int tries = 0;
		while (JsExecutor.this.result.m_done == 0) {
			// 1000 tries of 50 ms give a timeout of about 50 seconds. The callbacks that end the
			// wait run on the UI thread, so execute must not be called from it.
			if (++tries > 1000) {
				// timeout elapsed
				errorOutput.value = "Timeout waiting for javascript to execute!";
				return false;
			}
			CUtil.sleepMillis(50);
		}
		
		if (JsExecutor.this.result.m_done == -2) {
			errorOutput.value = JsExecutor.this.result.m_errorMsg;
		}
		if (JsExecutor.this.result.m_done < 0)
			return false;
		
		result.value = JsExecutor.this.result.m_result;
		return true;
  		
	}
	
}
