/*
 * A plain Android view whose drawing is done entirely by the ComponentDesc passed in, using one
 * anti-aliased Paint created once.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class CanvasView extends View {
    Paint paint = null;
    ComponentDesc renderer;

    public CanvasView(ComponentDesc m,Context context) {
        super(context);
        renderer = m;
        paint = new Paint();
        paint.setAntiAlias(true);
    }
    
    @Override
    protected void onDraw(Canvas canvas) 
    {
        // The same Paint object is passed on every redraw, so any settings the renderer changes on
        // it carry over to later draws.
        renderer.draw(canvas, paint);
    }
}
