/*
 * Shows a form field as a StyledTextView placed on an AbsoluteLayout, keeping its bounds per axis
 * in views[form.axisIndex]. Each setter stores its value in a field first and applies it only when
 * a view exists. That lets createView replay all stored state onto a new or reused view before
 * placing it. Stored bounds are in form units, and form.convertUnits turns them into layout
 * pixels, with kind 1 for x and width and kind 2 for y and height. setText2 must run before
 * createView, because the click and long-click listeners are attached there from its flags.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

public class TextFieldControl extends FormControl
{
	public StyledTextView textView = null;
	
	boolean clickEnabled = true;
	boolean longClickEnabled = true;
	WrapMode wrapMode = WrapMode.NONE;
	
    public TextFieldControl()
	{
    	level = 1;
		index = 0;
		// One bounds entry for each axisIndex value, 0 and 1.
		views = new ViewBounds[2];
		views[0] = new ViewBounds();
		views[1] = new ViewBounds();			
        name = "";
	}
	
	@Override
	public void setCaption( String value )
	{
		defaultText = value;
		setStyle( value );
	}
	
	@Override
	public void setSelectedIndex( int value )
	{
		int index = value;
		// Only on axis 1 at zoom level 2 is the incoming value scaled before it is stored; the
		// stored value, not the raw one, is converted for the view.
		if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2)
			index = form.scaleWidth( index );
		
		// Despite its name, this setter stores the control's width.
		views[ form.axisIndex ].setWidth( index );
		
		TextView tv = textView;
		if (tv != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) tv.getLayoutParams();			
			int value2 = form.convertUnits( index, 1 );			
			layoutParams.width = value2;
			
			tv.setLayoutParams( layoutParams );
		}
	}
	
	@Override
	public void setColumnCount( int index )
	{
		int value = index;
		if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2)
			value = form.scaleWidth( value );
		
		// This setter stores the x position.
		views[ form.axisIndex ].setX( value );
		
		TextView tv = textView;
		if (tv != null)
		{
			AbsoluteLayout.LayoutParams lParams = (AbsoluteLayout.LayoutParams) tv.getLayoutParams();
			int ix2 = form.convertUnits( value, 1 );
			lParams.x = ix2;
			
            tv.setLayoutParams( lParams );
		}
	}
	
	@Override
	public void setRowCount( int v )
	{
		int value = v;
		if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2)
			value = form.scaleHeight( value );
		
		// This setter stores the y position.
		views[ form.axisIndex ].setY( value );
		
		TextView tv = textView;
		if (tv != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) tv.getLayoutParams();
			layoutParams.y = form.convertUnits( value, 2 );
			
			tv.setLayoutParams( layoutParams );
		}
	}

	@Override
	public void refresh()
	{
		StyledTextView tv = textView;
		if (tv != null)
		{
			// Text height, used by updateLineCount, can change with the style, so the line count
			// is recomputed afterwards.
			CUtil.applyTextStyle( form, tv, label, size[ form.axisIndex ], fontSize );
			
			updateLineCount();
		}
	}
	
	@Override
	public void applyEnabled( boolean enable )
	{
		TextView tv = textView;
		if (tv != null)
			tv.setVisibility( enable ? View.VISIBLE : View.INVISIBLE );
	}
		
	void applyPadding()
	{
		TextView tv = textView;
		if (tv != null)
		{
			// Turning off font padding makes line height alone decide how many lines fit in
			// updateLineCount.
			tv.setIncludeFontPadding( false );
			
			if (source == ValueSource.STANDARD)
			{
				tv.setPadding( 3, 2, 1, 1 );
			}
			else if (source == ValueSource.CUSTOM)
			{
				IntHolder outTop = new IntHolder( 0 );
				IntHolder outLeft = new IntHolder( 0 );
				// calcRange fills the left and top amounts, and they are added to both sides of
				// the padding.
				calcRange( outLeft, outTop );
				tv.setPadding( 2 + outLeft.value, 1 + outTop.value, outLeft.value, outTop.value );
			}
			else
			{
				tv.setPadding( 0, 0, 0, 0 );
			}
			
			updateLineCount();
		}
	}
		
	public void setWrapMode( WrapMode mode )
	{
		wrapMode = mode;
		TextView tv = textView;
		if (tv != null)
		{
			// Wrapping needs horizontal scrolling turned off; in any other mode the text stays on
			// one scrolling line.
			if (wrapMode == WrapMode.WRAP)
				tv.setHorizontallyScrolling( false );
			else
				tv.setHorizontallyScrolling( true );
			
			updateLineCount();
		}
	}
	
	// In wrap mode, shows as many lines as fit in the control's height
	void updateLineCount()
	{
		TextView tv = textView;
		if (tv != null)
		{
			if (wrapMode == WrapMode.WRAP)
			{
				// A zero line height is forced to 1 so the division below cannot fail.
				int hlh = tv.getLineHeight();
				if (hlh == 0)
					hlh = 1;
				
				int iv = form.convertUnits( getMaxValue(), 2 );
				// Example: 100 px of height with 18 px lines gives 5 lines; a height below one
				// line still shows 1 line.
				int lineCount = iv / hlh;
				if (lineCount > 0)
					tv.setLines( lineCount );
				else
					tv.setLines( 1 );
			}
		}
	}
	
	public void setViewId( int id ) // field view ID
	{
		viewId = id;
		// textView must already exist here, since it is dereferenced without a check.
		textView.setId( id );
	}
	
	// Enables the click ("X1") and long click ("X18") events listed in the value
	@Override
	public void setText2( String value )
	{
		// Both flags are cleared first, so an empty value turns both events off.
		clickEnabled = false;
		longClickEnabled = false;
		
		if (value.equals(""))
			return;
		
		CMyToken token = new CMyToken( value, CDadosCarregados.tokenSeparator );
		while (token.HasTokens())
		{
			String val = token.GetNextToken();
			if (val.equalsIgnoreCase("X1"))
				{ clickEnabled = true;}
			else if (val.equalsIgnoreCase("X18"))
			{ longClickEnabled = true;}
		}
	}
	
	@Override
	public boolean createView( AbsoluteLayout panel, int id, Context context, View convertView )
	{
		// A reused convertView is cast to StyledTextView and only has its layout params updated; a
		// new view is also given its id and added to the panel.
		if (convertView == null)
			textView = new StyledTextView( form );
		else
			textView = (StyledTextView) convertView;
		
		// Replays every stored property onto the view.
		setEnabled( enabled );
		setSize( flags );
		setWrapMode( wrapMode );
		setName( backColor );
		setValue( foreColor );
		setVisible( active );
		refresh();
		
		setSource( source );
		
		setStyle( format );
		
		if (convertView == null)
		{
			setViewId( id );
			panel.addView(
					getView(), id, new AbsoluteLayout.LayoutParams(
							form.convertUnits( views[ form.axisIndex ].getWidth(), 1 ),
							form.convertUnits( views[ form.axisIndex ].getHeight(), 2 ),
							form.convertUnits( views[ form.axisIndex ].getX(), 1 ),
							form.convertUnits( views[ form.axisIndex ].getY(), 2 ) ) );
		}
		else
		{
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) textView.getLayoutParams();
			
			lp.x = form.convertUnits( views[ form.axisIndex ].getX(), 1 );
			lp.y = form.convertUnits( views[ form.axisIndex ].getY(), 2 );
			lp.width = form.convertUnits( views[ form.axisIndex ].getWidth(), 1 );
			lp.height = form.convertUnits( views[ form.axisIndex ].getHeight(), 2 );
			
			textView.setLayoutParams( lp );
		}
		
		// Padding is applied after layout so the line count uses the final height.
		applyPadding();
		
		if (clickEnabled && (textView != null))
			textView.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v)
				{
					// Clicks do nothing once the form is finished.
					if (!form.finished)
					{
						ScriptCommands commands = new ScriptCommands( new Handler(), form );
						commands.runLocalJob( form.formId, type, "X1" );
					}
				}
			});
		
		if (longClickEnabled && (textView != null))
			textView.setOnLongClickListener( new View.OnLongClickListener()
			{
				public boolean onLongClick( View v )
				{
					if (!form.finished)
					{
						PageControlSet group = container;
						GridTableControl handler = group.parentContainer;
						// A long click first selects this control's row in the parent grid, if
						// there is one.
						if (handler != null)
							handler.selectRowOf( group, false );
						
						ScriptCommands commands = new ScriptCommands( new Handler(), form );
						commands.runLocalJob( form.formId, type, "X18" );
					}
					
					// Returning true consumes the long click, so no ordinary click follows it.
					return true;
				}
			});
		
		return true;
	}
	
	@Override
	public boolean isValid()
	{
		TextView tv = textView;
		if (tv != null)
		{
			// Detaches the listeners and drops the view; the stored properties remain for a later
			// createView.
			tv.setOnTouchListener( null );
			if (clickEnabled)
				textView.setOnClickListener( null );
			if (longClickEnabled)
				textView.setOnLongClickListener( null );
		}
		textView = null;
		return true;
	}
	
	// Reads the shown text on the UI thread
	@Override
	public String getValue()
	{
		if (textView == null)
			return format;
		
		final StringHolder result = new StringHolder( "" );
		// The text is read through form.uiHandler, and the value the action stored is returned.
		CUtil.runOnUiThread( true, form.uiHandler, new UiAction()
		{
			@Override
			public void run()
			{
				result.value = textView.getText().toString();
			}
		});
		return result.value;
	}
	
	@Override
	public int getMaxValue()
	{
		// The max value is the stored height; updateLineCount relies on this.
		return views[ form.axisIndex ].getHeight();
	}
	
	@Override
	public View getView()
	{
		return textView;
	}
	
	@Override
	public String getText2()
	{
		return getValue();
	}
	
	@Override
	public int getPosition()
	{
		// Position, width and height getters return width, x and y, matching the setters above.
		return views[ form.axisIndex ].getWidth();
	}
	
	@Override
	public int getWidth()
	{
		return views[ form.axisIndex ].getX();
	}
	
	@Override
	public int getHeight()
	{
		return views[ form.axisIndex ].getY();
	}
	
	@Override
	public void reset()
	{
		if (textView != null)
		{
			refresh();
			int axis = form.axisIndex;
			// Rebuilds the layout params from the stored bounds of the current axis instead of
			// patching the existing ones.
			textView.setLayoutParams( new AbsoluteLayout.LayoutParams(
					form.convertUnits( views[ axis ].getWidth(), 1 ),
					form.convertUnits( views[ axis ].getHeight(), 2 ),
					form.convertUnits( views[ axis ].getX(), 1 ),
					form.convertUnits( views[ axis ].getY(), 2 ) ) );
			applyPadding();
		}
	}
	
	@Override
	public void setValue( String value )
	{
		// This value is applied as the view's background color.
		foreColor = value;
		TextView tv = textView;
		if (tv != null)
			tv.setBackgroundColor( CUtil.parseColorText( value ) );
	}
	
	@Override
	public void setSource( ValueSource value )
	{
		source = value;
		StyledTextView tv = textView;
		if (tv != null)
		{
			// The view is invalidated so that it redraws with the changed style flag.
			tv.standardStyle = value == ValueSource.STANDARD;
			tv.invalidate();
			applyPadding();
		}
	}
	
	@Override
	public void setStyle( final String value )
	{
		format = value;
		if (textView != null)
		{
			CUtil.runOnUiThread( true, form.uiHandler, new UiAction()
			{
				@Override
				public void run()
				{
					textView.setText( value );
				}
			});
		}
	}
	
	@Override
	public void setVisible( boolean value )
	{
		active = value;
		TextView tv = textView;
		// Enables the view rather than showing it; applyEnabled controls visibility.
		if (tv != null)
			tv.setEnabled( value );
	}
	
	@Override
	public void setPosition( int v )
	{
		int value = v;
		if (form.axisIndex == 1 && CDadosCarregados.zoomLevel == 2)
			value = form.scaleHeight( value );
		
		views[ form.axisIndex ].setHeight( value );
		
		TextView tv = textView;
		if (tv != null)
		{
			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) tv.getLayoutParams();
			layoutParams.height = form.convertUnits( value, 2 );
			
			tv.setLayoutParams( layoutParams );
			
			updateLineCount();
		}
	}
	
	// 1: top left, 2: top center, 3: top right
	@Override
	public void setSize( int value )
	{
		flags = value;
		TextView tv = textView;
		if (tv != null)
		{
			// Gravity 51 is TOP (48) plus LEFT (3); 49 is TOP plus CENTER_HORIZONTAL (1); 53 is
			// TOP plus RIGHT (5). Other values leave gravity unchanged.
			if (value == 1)
				tv.setGravity( 51 );
			else if (value == 2)
				tv.setGravity( 49 );
			else if (value == 3)
				tv.setGravity( 53 );
		}
	}
	
	@Override
	public void setName( String value )
	{
		// This value is applied as the text color.
		backColor = value;
		TextView tv = textView;
		if (tv != null)
			tv.setTextColor( CUtil.parseColorText( value ) );
	}
	
	@Override
	public int getCount()
	{
		return 0;
	}
}
