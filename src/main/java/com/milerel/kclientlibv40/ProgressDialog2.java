/*
 * Alert dialog built from its own vertical layout of a large title, a message line and a
 * horizontal progress bar, with the title and message setters redirected to those views.
 */
package com.milerel.kclientlibv40;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialog2 extends AlertDialog
{
	TextView messageView, titleView;
	ProgressBar progressBar;
	
	public ProgressDialog2(Context c)
	{
		super(c);
		buildContent(c);
	}
	
	public void buildContent(Context c)
	{
		LinearLayout l = new LinearLayout(c);
		l.setOrientation(LinearLayout.VERTICAL);
		
		titleView = new TextView(c);
		titleView.setTextAppearance(c, android.R.style.TextAppearance_Large);
		
		messageView = new TextView(c);
		
		progressBar = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setIndeterminate(false);		
		progressBar.setVisibility(View.INVISIBLE);
		// Progress runs from 0 to 100, and the bar stays hidden until setProgressValue receives a
		// non-negative value.
		progressBar.setMax(100);
		
		l.addView(titleView, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		l.addView(messageView, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		l.addView(progressBar, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		
		this.setView(l);
	}
	
	public void setProgressValue(int p)
	{
		// A negative value hides the bar instead of setting progress: -1 hides it, while 40 shows
		// it at 40 of 100.
		if (p < 0) {
			progressBar.setVisibility(View.INVISIBLE);
		}
		else {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(p);
		}
	}

	@Override
	public void setMessage(CharSequence s)
	{
		messageView.setText(s);
	}
	
	@Override
	public void setTitle(CharSequence s)
	{
		// A line break is appended to each title, leaving a blank line before the message.
		titleView.setText(s + "\r\n");
	}
	
}
