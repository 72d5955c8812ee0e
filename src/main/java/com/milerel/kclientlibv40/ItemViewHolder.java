/*
 * Binds a single item view to a RecyclerView without adding any state.
 */
package com.milerel.kclientlibv40;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class ItemViewHolder extends RecyclerView.ViewHolder
	{

	public ItemViewHolder(View itemView)
		{
		super(itemView);
		}

	}
