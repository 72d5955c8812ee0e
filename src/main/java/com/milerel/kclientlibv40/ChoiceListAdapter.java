/*
 * Supplies the rows of a list control: the row count comes from the list's itemCount, and each row
 * is a single-choice checkable line showing one of its labels, styled from the list's typeface,
 * font style, backColor and size for the form's current axis.
 */
package com.milerel.kclientlibv40;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

/**
 * The rows of a list control (PGDTIP 8): one checkable line a label, in the list's font, text
 * colour and size.
 */
class ChoiceListAdapter extends BaseAdapter
{
	final ListControl list;

	ChoiceListAdapter(ListControl list)
	{
		this.list = list;
	}

	@Override
	public int getCount()
	{
		// labels must hold at least itemCount entries, since getView indexes it by position.
		return list.itemCount;
	}

	@Override
	public Object getItem(int position)
	{
		return list.labels[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CheckedTextView row = (CheckedTextView) convertView;
		// A recycled row is restyled below, so no earlier row's look carries over.
		if (row == null) {
			row = (CheckedTextView) LayoutInflater.from(list.form)
					.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
		}
		row.setText(list.labels[position]);
		row.setTypeface(list.typeface, list.fontStyle);
		row.setTextColor(CUtil.parseColorOrBlack(list.backColor));
		// The size for the current axis is scaled by the form, then applied in the shared text
		// size unit.
		row.setTextSize(CDadosCarregados.textSizeUnit, list.form.scaleValue(list.size[list.form.axisIndex]));
		return row;
	}
}
