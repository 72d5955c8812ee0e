/*
 * Feeds the rows of a GridTableControl into a RecyclerView, with one BorderedLayout per row. The
 * item count comes from the model's adapterRowCount. Each bind first detaches the view from the
 * owner it last served, then lets model.rows[i] attach its views. The selected row is handled by
 * displayMode: mode 2 moves the model's single overlay view into it, and mode 3 paints it with
 * focusColor. Row views are sized once at creation and may get click and long-click handlers that
 * run local script jobs on the model's form.
 */
package com.milerel.kclientlibv40;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import androidx.recyclerview.widget.RecyclerView;

public class GridPageAdapter extends RecyclerView.Adapter
{
	private final GridTableControl model;
	
	public GridPageAdapter( GridTableControl model )
	{
		this.model = model;
	}

	@Override
	public int getItemCount()
	{
		return model.adapterRowCount.get();
	}

	@Override
	public void onBindViewHolder( RecyclerView.ViewHolder viewHolder, int i )
	{
		// A recycled view may still carry the owner from its previous position, so that owner
		// releases its controls before the new row attaches.
		BorderedLayout lt = (BorderedLayout)( (ItemViewHolder)viewHolder ).itemView;
		
		if ( lt.owner != null )
		{
			lt.owner.releaseControls();
			lt.owner = null;
		}
		
		lt.dragHandler = model;
		lt.setBackgroundColor( lt.dragHandler.backColor2 );
		
		model.rows[i].attachViews( lt );
		
		if ( i != model.selectedIndex )
		{
			if ( ( model.displayMode == 2 ) && ( lt.indexOfChild( model.overlay ) >= 0 ) )
				lt.removeView( model.overlay );
		}
		else
		{
			if ( model.displayMode == 2 )
			{
				if ( lt.indexOfChild( model.overlay ) < 0 )
				{
					// The overlay is one view shared by all rows, and a view can have only one
					// parent, so it is taken out of its old row first. It takes this row's size
					// and is added last so it sits above the row's other children.
					BorderedLayout oldParent = (BorderedLayout)model.overlay.getParent();
					if ( oldParent != null )
						oldParent.removeView( model.overlay );
					
					model.overlay.measuredWidthOverride = lt.measuredWidthOverride;
					model.overlay.measuredHeightOverride = lt.measuredHeightOverride;
					
					lt.addView( model.overlay, lt.getChildCount(), new AbsoluteLayout.LayoutParams( lt.measuredWidthOverride, lt.measuredHeightOverride, 0, 0 ) );
				}
			}
			else if ( model.displayMode == 3 )
				lt.setBackgroundColor( model.focusColor );
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup viewGroup, int i )
	{
		BorderedLayout lt = new BorderedLayout( model.form, null, viewGroup.getContext() );
		
		lt.measuredWidthOverride = model.form.convertUnits( model.cellSizes[model.form.axisIndex].first, 1 );
		lt.measuredHeightOverride = model.form.convertUnits( model.cellSizes[model.form.axisIndex].second, 2 );
		
		if ( model.flagX1 )
		{
			lt.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					new ScriptCommands( new Handler(), model.form ).runLocalJob( model.form.formId, model.type, "X1" );
				}
			} );
		}
		if ( model.flagX18 )
		{
			lt.setOnLongClickListener( new View.OnLongClickListener()
			{
				public boolean onLongClick( View v )
				{
					// Selects the row this view now shows before running the job; returning false
					// leaves the long click unconsumed.
					model.selectRow( model.gridView.getChildAdapterPosition( lt ), false );
					new ScriptCommands( new Handler(), model.form ).runLocalJob( model.form.formId, model.type, "X18" );
					return false;
				}
			} );
		}
		
		return new ItemViewHolder( lt );
	}
	
	@Override
	public void onViewRecycled( RecyclerView.ViewHolder holder )
	{
		BorderedLayout lt = (BorderedLayout)( (ItemViewHolder)holder ).itemView;
		
		if ( lt.owner != null )
		{
			lt.owner.releaseControls();
			lt.owner = null;
			lt.dragHandler = null;
		}
	}
}
