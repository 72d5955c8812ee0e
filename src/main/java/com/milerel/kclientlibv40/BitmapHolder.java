/*
 * Mutable holder for one Bitmap reference, kept in a public field.
 */
package com.milerel.kclientlibv40;

import android.graphics.Bitmap;

public class BitmapHolder
{
	public Bitmap bitmap = null;
	
	public BitmapHolder( Bitmap bitmap )
	{
		this.bitmap = bitmap;
	}
}
