package com.milerel.kclientlibv40;

import android.graphics.Color;
import android.graphics.Rect;

public class Ean13BarcodeView extends BarcodeWriterBase
{
	int extraHeight;
	
	/**
	 * Initializes a new instance of the Ean13BarcodeView class.
	 */
	public Ean13BarcodeView( ) {
		// Each pattern character is drawn barWidth wide; this value is not read anywhere in this
		// class.
		moduleWidth = 5;
	}
	
	/**
	 * Computes the check digit for this Ean13 barcode.
	 */
	int computeCheckDigit()
	{
		int digitSum = 0;
		for ( int i = content.length(); i >= 1; i-- )
		{
			if ( i % 2 != 0 )
			{
				digitSum += 1 * (content.charAt(i - 1) - '0');
			}
			else
			{
				digitSum += 3 * (content.charAt(i - 1) - '0');
			}
		}
		return (10 - (digitSum % 10)) % 10;
	}
	
	/**
	 * Performs the main drawing task for this view.
	 */
		void drawBarcode()
	{
		int saved = extraHeight;
		extraHeight = 0;
		drawDigit( content.charAt( 0 ) );
		extraHeight = saved;
		
		drawPattern("bsb");		
		
		drawDigit( content.charAt( 1 ) );
		
		// The leading digit draws no bars. It only picks odd/even encodings for digits 2 to 6. A
		// value outside 0-9 yields "", and the charAt below then throws.
		String pattern = parityPattern( content.charAt( 0 ) - '0' );
		
		saved = extraHeight;
		extraHeight = 0;
		
		// The digit at index 1 is always odd-encoded.
		drawPattern( oddPattern( content.charAt( 1 ) - '0') );
		for ( int i = 2; i < 7; i++ )
		{
			drawDigit( content.charAt( i ) );
			if (pattern.charAt( i - 2 ) == 'O')
			{
				drawPattern( oddPattern( content.charAt( i ) - '0') );
			}
			if (pattern.charAt( i - 2 ) == 'E')
			{
				drawPattern( evenPattern( content.charAt( i ) - '0') );
			}
		}
		extraHeight = saved;
		
		drawPattern("sbsbs");
		saved = extraHeight;
		extraHeight = 0;
		for ( int i = 7; i < 12; i++ )
		{
			drawDigit( content.charAt( i ) );
			drawPattern( rightPattern( content.charAt( i ) - '0') );
		}
		// The check digit is not part of content; it is recomputed here.
		drawDigit( (char) (computeCheckDigit() + '0') );
		drawPattern( rightPattern( computeCheckDigit() ) );
		extraHeight = saved;
		drawPattern("bsb");		
	}
	
	/**
	 * Draws the bars and spaces of a pattern from left to right,
	 * one module per character: 'b' for a bar, any other character for a space.
	 * @param s the pattern to draw.
	 */
	void drawPattern( String s )
	{
		int i;
		for ( i = 0; i < s.length(); i++ )
		{
			int color;
			if ( s.charAt( i ) == 'b' )
			{
				color = Color.BLACK;
			}
			else
			{				
				color = Color.WHITE;
			}
			paint.setColor( color );
			
			Rect rect = new Rect( currentX, currentY, currentX + barWidth, currentY + barHeight + extraHeight );
			canvas.drawRect( rect, paint );
			
			currentX += barWidth;
		}
	}
	
	/**
	 * Hook for drawing a digit of the barcode; does nothing here.
	 * @param c the digit character.
	 */
	void drawDigit( char c )
	{
	};
	
	
	/**
	 * Stores the extra guard-bar height that drawBarcode saves and restores around each digit
	 * section.
	 */
	void renderWithExtraHeight( String rot, double x, double y, int height, ControlView view, BitmapHolder bitmap, int backColor, int foreColor, int xScale, int yScale, int zoomLevel, int moduleWidth, double scale )
	{
		extraHeight = height;
		super.render(rot, x, y, view, bitmap, backColor, foreColor, xScale, yScale, zoomLevel, moduleWidth, scale);
	}
	
	/**
	 * Gets the odd/even parity pattern for a leading digit.
	 * @param i the leading digit.
	 */
	String parityPattern( int i )
	{
		String s = "";
		switch( i )
		{
			case 0:
			{
				s = "OOOOO";
				break;
			}
			case 1:
			{
				s = "OEOEE";
				break;
			}
			case 2:
			{
				s = "OEEOE";
				break;
			}
			case 3:
			{
				s = "OEEEO";
				break;
			}
			case 4:
			{
				s = "EOOEE";
				break;
			}
			case 5:
			{
				s = "EEOOE";
				break;
			}
			case 6:
			{
				s = "EEEOO";
				break;
			}
			case 7:
			{
				s = "EOEOE";
				break;
			}
			case 8:
			{
				s = "EOEEO";
				break;
			}
			case 9:
			{
				s = "EEOEO";
				break;
			}
		}
		return s;
	}
	
	/**
	 * Translates a digit to its bars and spaces pattern for even parity.
	 * @param i the digit to translate.
	 */	
	String evenPattern( int i )
	{
		String s = "";
		switch( i )
		{
			case 0:
			{
				s = "sbssbbb";
				break;
			}
			case 1:
			{
				s = "sbbssbb";
				break;
			}
			case 2:
			{
				s = "ssbbsbb";
				break;
			}
			case 3:
			{
				s = "sbssssb";
				break;
			}
			case 4:
			{
				s = "ssbbbsb";
				break;
			}
			case 5:
			{
				s = "sbbbssb";
				break;
			}
			case 6:
			{
				s = "ssssbsb";
				break;
			}
			case 7:
			{
				s = "ssbsssb";
				break;
			}
			case 8:
			{
				s = "sssbssb";
				break;
			}
			case 9:
			{
				s = "ssbsbbb";
				break;
			}
		}
		return s;
	}
	
	/**
	 * Translates a digit to its bars and spaces pattern for odd parity.
	 * @param i the digit to translate.
	 */
	String oddPattern( int i )
	{
		String s = ""; 
		switch( i )
		{
			case 0:
			{
				s = "sssbbsb";
				break;
			}
			case 1:
			{
				s = "ssbbssb";
				break;
			}
			case 2:
			{
				s = "ssbssbb";
				break;
			}
			case 3:
			{
				s = "sbbbbsb";
				break;
			}
			case 4:
			{
				s = "sbsssbb";
				break;
			}
			case 5:
			{
				s = "sbbsssb";
				break;
			}
			case 6:
			{
				s = "sbsbbbb";
				break;
			}
			case 7:
			{
				s = "sbbbsbb";
				break;
			}
			case 8:
			{
				s = "sbbsbbb";
				break;
			}
			case 9:
			{
				s = "sssbsbb";
				break;
			}
		}
		return s;
	}
	
	/**
	 * Translates a digit to its bars and spaces pattern for the right half.
	 * @param i the digit to translate.
	 */	
	String rightPattern( int i )
	{
		String s = "";
		switch( i )
		{
			case 0:
			{
				s = "bbbssbs";
				break;
			}
			case 1:
			{
				s = "bbssbbs";
				break;
			}
			case 2:
			{
				s = "bbsbbss";
				break;
			}
			case 3:
			{
				s = "bssssbs";
				break;
			}
			case 4:
			{
				s = "bsbbbss";
				break;
			}
			case 5:
			{
				s = "bssbbbs";
				break;
			}
			case 6:
			{
				s = "bsbssss";
				break;
			}
			case 7:
			{
				s = "bsssbss";
				break;
			}
			case 8:
			{
				s = "bssbsss";
				break;
			}
			case 9:
			{
				s = "bbbsbss";
				break;
			}
		}
		return s;
	}
	

}
