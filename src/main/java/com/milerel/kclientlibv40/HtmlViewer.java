package com.milerel.kclientlibv40;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class HtmlViewer extends FormControl
	{
	/**
	 * Last URL seen by setCaption or by any page event of the WebViewClient; createView reloads it
	 * and getText2 returns it.
	 */
	String lastUrl = "";
	/**
	 * Static, so shared by every instance: getPageHtml resets it to 0, the bridge's showHTML sets
	 * it to 1, and getPageHtml polls it.
	 */
	private static AtomicInteger htmlReady = new AtomicInteger(0);
	/**
	 * Same handshake as htmlReady, used only by the eval fallback in runScript together with
	 * returnString.
	 */
	private static AtomicInteger stringReady = new AtomicInteger(0);
	/**
	 * All three start true, so every page event issues its job until setText2 is first called.
	 */
	boolean notifyStarted = true;
	boolean notifyError = true;
	boolean notifyFinished = true;
	
	//
	//  Android ------------------------------------------------------------
	//
	
	public CustomWebView webView;
	/**
	 * Written by the bridge thread and read by getPageHtml after htmlReady becomes 1.
	 */
	private String pageHtml;
	private String scriptResult;
	/**
	 * When true, onReceivedSslError proceeds past certificate errors; otherwise the default
	 * handling applies.
	 */
	boolean acceptSslErrors;
	/**
	 * Cached temp file path; empty means getTempFilePath has not built it yet.
	 */
	String tempPath;
	
	public HtmlViewer()
		{
		level = 14;
		index = 0;
		webView = null;
		pageHtml = "";
		scriptResult = "";
		acceptSslErrors = false;
		tempPath = "";
		
		// One geometry set per value of form.axisIndex (0 or 1); every getter and setter indexes
		// this array with the current axis.
		views = new ViewBounds[2];
		views[0] = new ViewBounds();
		views[1] = new ViewBounds();
		
		name = "";
		}
	
	
	@Override
	public void setCaption(final String content)
		{
		//  Save caption as 'lastUrl'
		defaultText = content;
		// Stored even with no view yet, so createView can load it later.
		lastUrl = content;
		if (webView == null)
			{
			return;
			}
		if (content.toLowerCase().startsWith("file://"))
			{
			webView.getSettings().setAllowFileAccess(true);
			}
		
		//  Load the page on the UI thread
		CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
			{
			@Override public void run()
				{
				// An empty caption is stored but loads nothing, so the current page stays.
				if (content.length() != 0)
					{
					webView.loadUrl(content);
					}
				}
			});
		}
	
	
	@Override
	public void setSelectedIndex(int pixels)
	   {
		//  Convert X dimension?
		if ((form.axisIndex == 1) && (CDadosCarregados.zoomLevel == 2))
			{
			pixels = form.scaleWidth(pixels);
			}
		// This setter stores the width; the second argument 1 to convertUnits marks horizontal
		// units and 2 vertical, throughout the class.
		views[form.axisIndex].setWidth(pixels);
		
		//  Set new width based on conversion units
		if (webView != null)
			{
			AbsoluteLayout.LayoutParams layout = (AbsoluteLayout.LayoutParams)webView.getLayoutParams();
			layout.width = form.convertUnits(pixels, 1);
			webView.setLayoutParams(layout);
			}
	   }
	
	
	@Override
	public void setColumnCount(int pixels)
	   {
		//  Convert X dimension?
		if ((form.axisIndex == 1) && (CDadosCarregados.zoomLevel == 2))
			{
			pixels = form.scaleWidth(pixels);
			}
		// This setter stores the X position.
		views[form.axisIndex].setX(pixels);
		
		//  Set new position based on conversion units
		if (webView != null)
			{
			AbsoluteLayout.LayoutParams layout = (AbsoluteLayout.LayoutParams)webView.getLayoutParams();
			layout.x = form.convertUnits(pixels, 1);
			webView.setLayoutParams(layout);
			}
	   }
	
	
	@Override
	public void setRowCount(int pixels)
	   {
		//  Convert Y dimension?
		if ((form.axisIndex == 1) && (CDadosCarregados.zoomLevel == 2))
			{
			pixels = form.scaleHeight(pixels);
			}
		// This setter stores the Y position.
		views[form.axisIndex].setY(pixels);
		
		//  Set new position based on conversion units
		if (webView != null)
			{
			AbsoluteLayout.LayoutParams layout = (AbsoluteLayout.LayoutParams)webView.getLayoutParams();
			layout.y = form.convertUnits(pixels, 2);
			webView.setLayoutParams(layout);
			}
	   }
	
	
	@Override
	public void applyEnabled(boolean enable)
		{
		if (webView != null)
			{
			// INVISIBLE hides the page but keeps its space in the layout.
			webView.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
			}
		}
	
	
	void deleteTempFile()
		{
		// The result of delete is ignored, so a file that does not exist is not an error.
		File file = new File(getTempFilePath());
		file.delete();
		}
	
	
	String getTempFilePath()
		{
		// Built once and then cached, so later changes to formId or type do not rename the file.
		if (tempPath.equals(""))
			{
			// A top-level control gets a fixed name from form id and type; a nested control also
			// gets the uptime in milliseconds so that several controls on one form do not share a
			// file.
			if (container.parentContainer == null)
				{
				tempPath = CUtil.withTrailingSeparator(CDadosCarregados.appPath, false) +
					"K_WEB_K_" +
					form.formId + "_" + CUtil.intToText(type) +
					"_TMP.html";
				}
			else
				{
				//  Add a timestamp to make the name unique
				tempPath = CUtil.withTrailingSeparator(CDadosCarregados.appPath, false) +
					"K_WEB_K_" +
					form.formId + "_" + CUtil.intToText(type) + "_" + CUtil.LongToString(CUtil.uptimeMillis()) +
					"_TMP.html";
				// Pausing 1 ms makes the next nested control see a later uptime value and so a
				// different name.
				CUtil.sleepMillis(1);
				}
			}
		return tempPath;
		}
	
	
	@SuppressLint({"NewApi", "AddJavascriptInterface"})
	@Override
	public boolean createView(final AbsoluteLayout container, int viewId, final Context context, View curView)
		{
		//  Create a new WebView?
		if (curView == null)
			{
			// Only a new view gets the bridge, chrome client and media setting; a view passed in
			// as curView keeps whatever it already has, and only the client and settings below are
			// applied again.
			webView = new CustomWebView(context);
			// This bridge name must match the window.K__HtmlViewer__K calls that runScript and
			// getPageHtml inject.
			webView.addJavascriptInterface(new HtmlBridge(context), "K__HtmlViewer__K");
			webView.setWebChromeClient(new WebChromeClient()
				{
				//  This is the JS way to get geolocation permissions
				@Override
				public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
					{
					//  Ask user for allow or deny
					AlertDialog.Builder confirmDlg = new AlertDialog.Builder(context, CDadosCarregados.dialogTheme);
					confirmDlg.setTitle(CDadosCarregados.projectName);
					// Not cancelable, so the user must press one of the buttons and the callback
					// is answered once; the third invoke argument asks WebView to remember the
					// choice.
					confirmDlg.setMessage("Allow access to use your Current Location?").setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
						{
						@Override
						public void onClick(DialogInterface dialog, int which)
							{
							//  Allow permission
							callback.invoke(origin, true, true);
							}
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
						{
						@Override
						public void onClick(DialogInterface dialog, int which)
							{
							//  Deny permission as NEGATIVE response
							callback.invoke(origin, false, false);
							}
						});
					AlertDialog alert = confirmDlg.create();
					alert.show();
					}
				
				
				// For Lollipop 5.0+ Devices
				@Override
				public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
					{
					//  HTML file selection
					if (android.os.Build.VERSION.SDK_INT >= 21)
						{
						try
							{
							Intent intent;
							// A save request opens a document-creation picker; any other mode
							// picks existing content of any type.
							if (fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_SAVE)
								{
								intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
								}
							else
								{
								intent = new Intent(Intent.ACTION_GET_CONTENT);
								}
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setType("*/*");
							// The pending callback is kept on the form, which launches the picker
							// with request code 17; returning true tells WebView the chooser is
							// handled.
							form.filePathCallback = filePathCallback;
							form.startActivityForResult(intent, 17);
							return true;
							}
						catch (Exception e)
							{
							}
						}
					// On older systems or on any exception the callback is cleared and false is
					// returned, so WebView cancels the file request itself.
					form.filePathCallback = null;
					return false;
					}
				});
			
			// For API 17+ Devices
			if (android.os.Build.VERSION.SDK_INT >= 17)
				{
				// Lets page media start without a user tap.
				webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
				}
			}
		
		else
			{
			//  Reuse the WebView from the caller
			webView = (CustomWebView)curView;
			}
		
		//  Set up client for browser views
		webView.setWebViewClient(new WebViewClient()
			{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
				//  If the user is clicking a link in this WebView, we want to load the page in it
				lastUrl = url;
				// Returning false lets this WebView load the link itself instead of handing it to
				// another app.
				return false;
				}
			
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
				{
				lastUrl = url;
				// A new Handler is created on the thread running the callback, and the job coded
				// X21 is issued for this form and type.
				if (notifyStarted)
					{
					//  Check for constant job and issue it if needed
					new ScriptCommands(new Handler(), form).runLocalJob(form.formId, type, "X21");
					}
				}
			
			
			@Override
			public void onPageFinished(WebView view, String url)
				{
				//  Update lastUrl for page finished
				lastUrl = url;
				// Issues the job coded X23 when the page finishes loading, if enabled.
				if (notifyFinished)
					{
					//  Check for constant job and issue it if needed
					new ScriptCommands(new Handler(), form).runLocalJob(form.formId, type, "X23");
					}
				}
			
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
				{
				lastUrl = failingUrl;
				// Issues the job coded X22 on a load error; lastUrl holds the failing URL.
				if (notifyError)
					{
					new ScriptCommands(new Handler(), form).runLocalJob(form.formId, type, "X22");
					}
				}
			
			
			// Proceeds past the certificate error only when acceptSslErrors is set; the default
			// handler cancels the load.
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
				{
				//  Ignore SSL errors only if allowed
				if (acceptSslErrors)
					handler.proceed();
				else
					super.onReceivedSslError(view, handler, error);			
				}
			});
		
		
		//  Set up the view
		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		// JavaScript must be on for the bridge calls and evaluateJavascript used below.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		
		// Replays the stored state onto the view: setName only stores backColor, while setValue
		// applies foreColor as the background color.
		this.setEnabled(enabled);
		this.setVisible(active);
		this.setName(backColor);
		this.setValue(foreColor);
		this.refresh();
		this.setSource(source);
		
		//  If we have something to display, load the web page
		if (lastUrl.length() != 0)
			{
			// Reloads whatever lastUrl holds, so a caption set before the view existed is shown
			// now.
			if (lastUrl.toLowerCase().startsWith("file://"))
				{
				webView.getSettings().setAllowFileAccess(true);
				}
			webView.loadUrl(lastUrl);
			}
		
		//  Add new view as an absolute layout?
		if (curView == null)
			{
			// The id is set before addView so the view is added under viewId; layout params take
			// width, height, x and y in that order.
			this.setViewId(viewId);
			container.addView(this.getView(),
				viewId,
				new AbsoluteLayout.LayoutParams(
					form.convertUnits(views[form.axisIndex].getWidth(), 1), form.convertUnits(views[form.axisIndex].getHeight(), 2),
					form.convertUnits(views[form.axisIndex].getX(), 1), form.convertUnits(views[form.axisIndex].getY(), 2)));			
			}
		
		//  Changing the position or size?
		else
			{
			// A reused view keeps its params object, which is updated in place from the current
			// axis geometry.
			AbsoluteLayout.LayoutParams layout = (AbsoluteLayout.LayoutParams)webView.getLayoutParams();
			layout.x = form.convertUnits(views[form.axisIndex].getX(), 1);
			layout.y = form.convertUnits(views[form.axisIndex].getY(), 2);
			layout.width = form.convertUnits(views[form.axisIndex].getWidth(), 1);
			layout.height = form.convertUnits(views[form.axisIndex].getHeight(), 2);
			webView.setLayoutParams(layout);
			}
		return true;
		}
	
	
	/**
	 * Stops loading and detaches the client so no more page jobs are issued, then drops the view;
	 * it always returns true.
	 */
	@Override
	public boolean isValid()
		{
		//  Release the WebView
		webView.stopLoading();
		webView.setWebViewClient(null);
		webView = null;
		return true;
		}
	
	
	@Override
	public String getValue()
		{
		// Returns the HTML text last passed to setStyle.
		return format;
		}
	
	
	@Override
	public int getMaxValue()
		{
		// Returns the stored height for the current axis.
		return views[form.axisIndex].getHeight();
		}
	
	
	@Override
	public View getView()
		{
		return this.webView;
		}
	
	
	@Override
	public String getText2()
		{
		//  Return the URL we are currently showing
		return lastUrl;
		}
	
	
	@Override
	public int getPosition()
		{
		// Returns the stored width for the current axis.
		return views[form.axisIndex].getWidth();
		}
	
	
	@Override
	public int getWidth()
		{
		// Returns the stored X position for the current axis.
		return views[form.axisIndex].getX();
		}
	
	
	@Override
	public int getHeight()
		{
		// Returns the stored Y position for the current axis.
		return views[form.axisIndex].getY();
		}
	
	
	@Override
	public void refresh()
		{
		}
	
	
	@Override
	public void reset()
		{
		//  Refresh the screen
		if (this.webView != null)
			{
			// refresh does nothing here; the real work is rebuilding the layout params from the
			// stored geometry of the current axis.
			this.refresh();
			
			//  Reapply the layout
			int axisIndex = form.axisIndex;
			webView.setLayoutParams(new AbsoluteLayout.LayoutParams(
				form.convertUnits(views[axisIndex].getWidth(), 1), form.convertUnits(views[axisIndex].getHeight(), 2),
				form.convertUnits(views[axisIndex].getX(), 1), form.convertUnits(views[axisIndex].getY(), 2)));
			}
		}
	
	
	@Override
	public void setValue(String newValue)
		{
		foreColor = newValue;
		if (this.webView != null)
			{
			// The text is parsed as a color and applied to the page background.
			webView.setBackgroundColor(CUtil.parseColorText(newValue));
			}
		}
	
	
	@Override
	public void setSource(FormControl.ValueSource newSource)
		{
		source = newSource;
		
		if (this.webView != null)
			{
			// The flag on CustomWebView changes how it draws, so invalidate forces a redraw.
			webView.standardStyle = (newSource == FormControl.ValueSource.STANDARD);
			webView.invalidate();
			}
		}
	
	
	@Override
	public int getCount()
	   {
	   //  Not supported
	   return 0;
	   }
	
	
	@Override
	public void setStyle(String newStyle)
	   {
	   //  Save the HTML text
	   format = newStyle;
	   // The old file is deleted first; with blank text nothing is reloaded and the current page
	   // stays.
	   deleteTempFile();
	   
	   //  If the new text is not blank, display it
	   if (!format.equals(""))
	   	{
		   //  HTML text must be written to a temp file and displayed as a file:// style scheme
	   	RandomAccessFile dstFile = null;
	   	String tempFile = getTempFilePath();
	   	// RandomAccessFile does not truncate, so the delete above normally makes the file start
	   	// empty; mode rws creates it if needed and writes synchronously.
	   	try
				{
	  			//  Open destination as a random access file
   			dstFile = new RandomAccessFile(tempFile, "rws");
   			
   			//  Write UTF-8 byte representation of the text
   			byte[] fileBytes = CUtil.toUtf8Bytes(newStyle);   			
   			dstFile.write(fileBytes); 
   			
   			//  Release resources
   			dstFile.close();
   			dstFile = null;
   			
   			//  HTML text must be written to a temp file and displayed as a file:// style scheme
   			this.setCaption("file://" + tempFile);
 				}
   		catch (Exception e)
   			{
   			// On failure the file is closed quietly and nothing new is loaded.
   			if (dstFile != null)
   				{
   				try
   					{
   					//  Release resources
   	   			dstFile.close();
 					}
   				catch (Exception x)
	   				{
	   				}
	   			}
	   		}
	   	}
	   }
	
	
	/**
	 *  Enable or disable the view
	 */
	@Override
	public void setVisible(boolean visible)
	   {
	   // This controls interaction only (enabled, click and long-click); visibility is handled by
	   // applyEnabled.
	   active = visible;
	   if (webView != null)
	   	{
	   	webView.setEnabled(visible);
	   	webView.setClickable(visible);
	   	webView.setLongClickable(visible);
	   	webView.active = active;
	   	}
	   }
	
	
	@Override
	public void setPosition(int pixels)
	   {
		//  Convert Y dimension?
		if ((form.axisIndex == 1) && (CDadosCarregados.zoomLevel == 2))
			{
			// Same axis 1 and zoom level 2 scaling as the other setters, here for the vertical
			// dimension.
			pixels = form.scaleHeight(pixels);
			}
		// This setter stores the height.
		views[form.axisIndex].setHeight(pixels);
		
		//  Set new height based on conversion units
		if (webView != null)
			{
			AbsoluteLayout.LayoutParams layout = (AbsoluteLayout.LayoutParams)webView.getLayoutParams();
			layout.height = form.convertUnits(pixels, 2);
			webView.setLayoutParams(layout);
			}
	   }
	
	
	@Override
	public void setSize(int newSize)
	   {
	   // Only stored; nothing here applies it to the view.
	   flags = newSize;
	   }
	
	
	@Override
	public void setName(String newName)
		{
		// Only stored; nothing here applies it to the view.
		backColor = newName;
		}
	
	public void setViewId(int newViewId)
		{
		viewId = newViewId;
		// Unlike the other setters this one does not check webView, so it needs a created view.
		webView.setId(viewId);
		}
	
	
	@Override
	public void setText2(String newText2)
		{
		//  Turn all notifications off
		notifyStarted = false;
		notifyError = false;
		notifyFinished = false;
		
		//  Nothing set?  Leave "off"
		if (newText2.equals(""))
			{
			// An empty string leaves all three notifications off, unlike the all-on default before
			// the first call.
			return;
			}
		
		//  Look for the X codes
		CMyToken tk = new CMyToken(newText2, CDadosCarregados.tokenSeparator);
		while (tk.HasTokens())
			{
			String value = tk.GetNextToken();
			if (value.equalsIgnoreCase("X21"))
				{
				notifyStarted = true;
				}
			else if (value.equalsIgnoreCase("X22"))
				{
				notifyError = true;
				}
			else if (value.equalsIgnoreCase("X23"))
				{
				notifyFinished = true;
				}
			}
		}
	
	
	//
	//  JavaScript Bridge
	//
	
	class HtmlBridge
	   {
		/**
		 * Called from page JavaScript on a WebView background thread; the text is stored before
		 * the flag is set, so a poller that sees 1 also sees the HTML.
		 */
		@JavascriptInterface
	   public void showHTML(String html)
	      {
	      pageHtml = html;
	      HtmlViewer.htmlReady.set(1);
	      }
		
		@JavascriptInterface
	   public void returnString(String result)
	      {
	      // Stores the eval result before raising stringReady, so the fallback in runScript reads
	      // a complete value.
	      scriptResult = result;
	      HtmlViewer.stringReady.set(1);
	      }
		
		private HtmlBridge(Context context)
			{
			}
	   }

	
	/**
	 * Returns an exception message, or an empty string; the script's own result goes into
	 * returnValue when one is given, and is an empty string if nothing arrives.
	 */
	@SuppressLint("NewApi")
	String runScript(final String script, final StringHolder returnValue)
		{
		if (this.webView == null)
			{
			return "";
			}
		// Holds only an error message from the UI action.
		final StringHolder result = new StringHolder("");
		final Object lock = new Object();
   	final AtomicBoolean done = new AtomicBoolean(false);
		if (returnValue != null)
			{
			returnValue.value = "";
			done.set(false);
			}
		CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
			{
			@SuppressLint("NewApi")
			@Override
			public void run()
				{
				try
					{
		   		//  Use native interface if possible
		   		if (android.os.Build.VERSION.SDK_INT >= 19)
		   			{
		   			//  Runs a JavaScript function and get its results
		   			if (returnValue == null)
		   				{
		   				// With no returnValue the script runs and its result is discarded.
		   				webView.evaluateJavascript(script, null);
		   				}
		   			else
		   				{
		      			webView.evaluateJavascript(script, new ValueCallback<String>()
		      				{
		      				@Override
		      				public void onReceiveValue(String value)
		      					{
		      					//  Value can be null or will have JSON quotes
		      					if (value != null)
		      						{
		      						// evaluateJavascript delivers JSON, so a string comes back
		      						// quoted and only the surrounding quotes are dropped; numbers
		      						// and null come back as their literal text.
		      						if (value.startsWith("\"") && value.endsWith("\""))
		      							{
		      							returnValue.value = CUtil.middleText(value, 1, value.length() - 2);
		      							}
		      						else
		      							{
		      							//  Null, number, etc.
		      							returnValue.value = value;
		      							}
		      						}
		      					//  Finished
		      					done.set(true);
		          				// done is set before notify, so a waiter that timed out between
		          				// checks still sees completion on its next loop.
		          				synchronized (lock)
		          					{
		          					lock.notify();
		          					}
		      					}
		      				});
		   				}
		   			}
		   		
		   		//  Else use EVAL method as a second option
		   		else
		   			{
		   			//  No return value
		   			if (returnValue == null)
		   				{
		   				//  Simply run the script
		   				webView.loadUrl("javascript:" + script);
		   				}
		   			
		   			//  Return value expected
		   			else
		   				{
		   				//  Set up to eval the script result
		   				HtmlViewer.stringReady.set(0);
		   				// The script is passed to eval as a string literal, using single quotes
		   				// when it contains a double quote; for example, document.title becomes
		   				// eval("document.title").
		   				String quote11 = "\"";
		   				if (script.indexOf('"') >= 0)
		   					{
		   					quote11 = "'";
		   					}
		   				
		   				//  Evaluate the script...
		   				webView.loadUrl("javascript:window." + "K__HtmlViewer__K" + ".returnString(eval(" + quote11 + script + quote11 + "));");
		   				
		   				//  Retrieve result for up to 2.5 seconds
		   				for(int i = 0; (i < 10) && (HtmlViewer.stringReady.get() == 0) ; i++)
		   					{
		   					// Polls up to 10 times at 250 ms; if no answer arrives, returnValue
		   					// keeps the empty string set earlier.
		   					CUtil.sleepMillis(250);
		   					}
		
		   				//  Did we get an answer?
		   				if (HtmlViewer.stringReady.get() != 0)
		   					returnValue.value = scriptResult;
		   				}
		   			}
					}
   			catch (Exception err)
   				{
   				// The error text becomes the return value, and done is raised so a caller waiting
   				// for a callback is not left blocked.
   				result.value = CUtil.exceptionMessage(err);
   				
   				//  Notify that we are done
   				if (returnValue != null)
   					{
   					done.set(true);
       				synchronized (lock)
       					{
       					lock.notify();
       					}
   					}
   				}
				}
			});
		
		//  Return value expected?
		if ((android.os.Build.VERSION.SDK_INT >= 19) && (returnValue != null))
			{
			//  Wait for callback to update the value we return
	  		while (!done.get())
	  			{
	  			// Waits in 500 ms slices and checks done again each time, so a notify sent before
	  			// the wait began only delays the exit.
	  			synchronized (lock)
	  				{
	  				try
	  					{
	  					lock.wait(500);
	  					}
	  				catch (Exception err)
	  					{
	     				}
	  				}
	  			}
			}
   	// Empty unless the UI action recorded an exception.
   	return result.value;
		}

	
	@SuppressLint("NewApi")
	String getPageHtml()
		{
		if (this.webView == null)
			{
			return "";
			}

		// Both are reset before injecting the script so a previous page's HTML is never returned.
		pageHtml = "";
		HtmlViewer.htmlReady.set(0);
		// Wraps the html element's innerHTML in a new html tag, so a doctype and attributes on the
		// html tag are not included.
		webView.loadUrl("javascript:window.K__HtmlViewer__K.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
	   
		//  Wait up to 2.5 seconds for the bridge to deliver the HTML
	   for (int i = 0; (i < 10) && (HtmlViewer.htmlReady.get() == 0); i++)
	   	{
   		// Polls up to 10 times at 250 ms; if nothing arrives, the empty string set above is
   		// returned.
   		CUtil.sleepMillis(250);
      	}
   	return pageHtml;
	   }
	
	
	@SuppressLint("NewApi")
	String loadRequest(final int method, String url, final String headers, final HttpEntity entity)
	   {
		if (this.webView == null)
			{
			return "";
			}
	   // An empty address returns this message instead of loading.
	   if (url.length() == 0)
	      {
	   	return "No address specifyed!";
	      }
	   String neoUrl = "";
	   if (!url.contains("://"))
	   	{
	    	neoUrl = "http://";
	   	}
	   neoUrl += url;
	   
	   //  Go to the requested page
	   final StringHolder result = new StringHolder("");
	   final String target = neoUrl;
	   final StringHolder postResult = new StringHolder("");
	   // Method 2 is a POST done on the calling thread with HttpClient before anything is posted
	   // to the UI thread.
	   if (method == 2)
	      {
	      try
	         {
	         HttpClient httpClient = new DefaultHttpClient();
	         HttpPost httpPost = new HttpPost(new URI(target));
	         httpPost.setEntity(entity);
	         // Headers are CRLF-separated Name: value lines; lines with no colon or a leading
	         // colon are skipped, and both parts are trimmed, so Accept: text/html becomes Accept
	         // and text/html.
	         CMyToken tkHead = new CMyToken(headers, "\r\n");
	         while (tkHead.HasTokens())
	         	{
	         	String header = tkHead.GetNextToken();
	         	int sep = header.indexOf(':');
	         	if (sep > 0)
	         		{
	         		httpPost.addHeader(CUtil.leftText(header, sep).trim(), CUtil.rightFrom(header, sep + 1).trim());
	         		}
	         	}
	         HttpResponse httpResponse = httpClient.execute(httpPost);
	         // BasicResponseHandler throws on error statuses, so the message lands in result and
	         // the UI step below loads nothing.
	         postResult.value = (new BasicResponseHandler()).handleResponse(httpResponse);
	         }
	      catch (Exception err)
	         {
	         result.value = CUtil.exceptionMessage(err);
	         }
	      }
		CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
			{
			@Override
			public void run()
				{
		   	if (target.toLowerCase().startsWith("file://"))
		   		{
		   		webView.getSettings().setAllowFileAccess(true);
		   		}
		      if (method == 2)
		         {
		         try
		            {
		            // The response body is loaded only when the POST succeeded, with target as
		            // base URL so relative links resolve against it.
		            if (result.value.length() == 0)
		            	{
		            	webView.loadDataWithBaseURL(target, postResult.value, "text/html", "utf-8", null);
		            	}
		            }
		         catch (Exception err)
		            {
		            result.value = CUtil.exceptionMessage(err);
		            }
		         }
		      
		      //  No header
		      else if (headers.length() == 0)
		         {
		         // A non-POST request with no headers is a plain load.
		         webView.loadUrl(target);
		         }
		      
		      //  With header
		      else
			      {
	      		// Headers are parsed the same way as for POST; a repeated name keeps its last
	      		// value.
	      		HashMap<String, String> hashHeaders = new HashMap<String, String>();
	      		CMyToken tkHead = new CMyToken(headers, "\r\n");
	      		while (tkHead.HasTokens())
	      			{
	      			String header = tkHead.GetNextToken();
	      			int sep = header.indexOf(':');
	      			if (sep > 0)
	      				{
	      				hashHeaders.put(CUtil.leftText(header, sep).trim(), CUtil.rightFrom(header, sep + 1).trim());
	      				}
	      			}
			      try
			         {
		            webView.loadUrl(target, hashHeaders);
			         }
			      catch (Exception err)
			         {
			         result.value = CUtil.exceptionMessage(err);
			         }
			      }
				}
			});
	  	// Returns the error text recorded so far, or an empty string.
	  	return result.value;
		}
	
	
	/**
	 * Navigation helpers share this pattern: an empty string with no view, otherwise the call runs
	 * on the UI thread and any exception message is returned.
	 */
	String goBack()
		{
		if (this.webView == null)
			{
			return "";
			}
	   final StringHolder result = new StringHolder("");
		CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
			{
			@Override
			public void run()
				{
            try
        	      {
            	  webView.goBack();
        	      }
            catch (Exception err)
            	{
      			result.value = CUtil.exceptionMessage(err);
            	}
				}
			});
		return result.value;
		}
	
	
	String goForward()
		{
		if (this.webView == null)
			{
			return "";
			}
	   // Same pattern as goBack, moving forward in history.
	   final StringHolder result = new StringHolder("");
		CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
			{
			@Override
			public void run()
				{
            try
        	      {
            	  webView.goForward();
        	      }
            catch (Exception err)
            	{
      			result.value = CUtil.exceptionMessage(err);
            	}
				}
			});
		return result.value;
		}
	
	
	String reloadPage()
		{
		if (this.webView == null)
			{
			return "";
			}
	   // Same pattern, reloading the current page.
	   final StringHolder result = new StringHolder("");
		CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
			{
			@Override
			public void run()
				{
            try
        	      {
            	  webView.reload();
        	      }
            catch (Exception err)
            	{
      			result.value = CUtil.exceptionMessage(err);
            	}
				}
			});
		return result.value;
		}
	
	
	String stopLoading()
		{
		if (this.webView == null)
			{
			return "";
			}
	   // Same pattern, stopping the current load.
	   final StringHolder result = new StringHolder("");
		CUtil.runOnUiThread(true, form.uiHandler, new UiAction()
			{
			@Override
			public void run()
				{
            try
        	      {
            	  webView.stopLoading();
        	      }
            catch (Exception err)
            	{
      			result.value = CUtil.exceptionMessage(err);
            	}
				}
			});
		return result.value;
		}
	}
