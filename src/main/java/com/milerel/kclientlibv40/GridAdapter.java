/*
 * Renders each row of a ColumnControl as an AbsoluteLayout of TextViews placed side by side, one
 * per column in columnOrder order, with optional 1-pixel divider Views between them. The row count
 * comes from uiRowCount, and cell data is read straight from ColumnControl's arrays rather than
 * through getItem. A recycled row is updated in place by child index, so its children must follow
 * the same cell and divider layout as when it was created. The selection highlight overrides the
 * transparent, alternating and plain row backgrounds, and linked data adds per-cell colour
 * overrides.
 */
package com.milerel.kclientlibv40;

import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class GridAdapter extends BaseAdapter
{
	/**
	 * The single source of data and styling. getView also writes its baseWidth, and touch
	 * listeners write its lastClickRow.
	 */
	private final ColumnControl column;

	public GridAdapter(ColumnControl col)
	{
		column = col;
	}

	@Override
	public int getCount() 
	{
		return column.uiRowCount.get();
	}

	@Override
	public String getItem(int position) 
	{
		// Items are not used; getView reads cell text directly from column.
		return "";
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	/**
	 * A null view means a new row is built and children are added; otherwise the existing children
	 * are updated in place. Cells sit at child index i*sep, and dividers at i*2+1.
	 */
	@Override
	public View getView(final int index, View view, ViewGroup container) 
	{
		AbsoluteLayout group;
		boolean updateOnly;
		int x, i;
		int actual_index;
		int ex, sep;
		TextView tv;

		updateOnly = true;

		group = (AbsoluteLayout) view;

		if (group == null) 
		{
			updateOnly = false;
			group = new AbsoluteLayout(column.form);
		}

		// The selected row gets the whole-row highlight, except for linked data in MODE_TWO, where
		// only one cell is highlighted further down.
		if(index == column.getSelectedRow() &&
			!(column.hasLinkedData && column.linkMode == ColumnControl.MODE_TWO))
		{
			group.setBackgroundColor(column.highlightColor);
		}
		else if(column.transparentBackground)
		{
			group.setBackgroundColor(Color.TRANSPARENT);
		}
		else if(column.hasLinkedData)
		{
			// Alternates by row parity: row 0 uses defaultRowColor, and row 1 uses
			// alternateRowColor.
			if ((index % 2) != 0)
				group.setBackgroundColor(column.alternateRowColor);
			else
				group.setBackgroundColor(column.defaultRowColor);
		}
		else
			group.setBackgroundColor(column.backgroundColor);

		for (i = 0, x = 0; i < column.columnCount; i++)
		{
			actual_index = column.columnOrder[i];

			// divider modes 1 and 3 put a separator view after each cell
			sep = column.dividerMode == 1 || column.dividerMode == 3 ? 2 : 1;

			// With dividers and three columns, the children are cell 0, divider, cell 1, divider,
			// cell 2, at indices 0 to 4. The last column gets no divider.
			if (updateOnly)
				tv = (TextView) group.getChildAt(i * sep);
			else
				tv = new TextView(column.form);

			// cellValues is indexed by column first, then by row.
			tv.setText(column.formatCell(index, actual_index, column.cellValues[actual_index][index]));
			// Editable cells may wrap without an ellipsis; other cells stay on one line and are
			// cut off with an ellipsis at the end.
			tv.setSingleLine(!column.columnEditable[actual_index]);
			if (!column.columnEditable[actual_index])
				tv.setEllipsize(TextUtils.TruncateAt.END);
			else
				tv.setEllipsize(null);
			tv.setTextColor(CUtil.parseColorOrBlack(column.backColor));
			tv.setBackgroundColor(Color.TRANSPARENT);

			// A columnVisible of 0 hides the cell and, because widths are multiplied by it below,
			// also gives it zero width.
			if (column.columnVisible[actual_index] == 0)
				tv.setVisibility(View.INVISIBLE);
			else
				tv.setVisibility(View.VISIBLE);

			// Alignment 2 centres, 3 right-aligns, and any other value left-aligns.
			if (column.columnAlign[actual_index] == 2)
				tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			else if (column.columnAlign[actual_index] == 3)
				tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			else
				tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

			if(index == column.getSelectedRow() &&
					!(column.hasLinkedData && column.linkMode == ColumnControl.MODE_TWO))
			{
				tv.setTextColor(column.lightColor);
				tv.setBackgroundColor(column.highlightColor);
			}
			// Per-cell background overrides skip the selected row unless linkMode is MODE_TWO.
			// Per-cell text colours apply to every row.
			if(column.hasLinkedData)
			{
				if(index != column.getSelectedRow() || column.linkMode == ColumnControl.MODE_TWO)
				{
					if(!column.transparentBackground)
					{
						if ((index % 2) != 0)
							tv.setBackgroundColor(column.alternateRowColor);
						else
							tv.setBackgroundColor(column.defaultRowColor);
					}
					if(column.cellColorSet != null && column.cellColorSet[actual_index] != null && column.cellColorSet[actual_index][index])
					{
						tv.setBackgroundColor(column.cellColors[actual_index][index]);
						// The colour of the first data column also paints the whole row
						// background.
						if(!column.transparentBackground && actual_index == 0)
						{
							group.setBackgroundColor(column.cellColors[actual_index][index]);
						}
					}
				}
				if(column.cellTextColorSet != null && column.cellTextColorSet[actual_index] != null && column.cellTextColorSet[actual_index][index])
				{
					tv.setTextColor(column.cellTextColors[actual_index][index]);
				}
			}
			// In MODE_TWO the selected row highlights only the cell whose display position i
			// equals previousRow.
			if(index == column.getSelectedRow() && column.hasLinkedData && column.linkMode == ColumnControl.MODE_TWO && column.previousRow == i)
			{
				tv.setTextColor(column.lightColor);
				tv.setBackgroundColor(column.highlightColor);
			}
			tv.setTypeface(column.typeface, column.textStyle);

			tv.setTextSize(CDadosCarregados.textSizeUnit, column.form.scaleValue(column.size[column.form.axisIndex]));

			// Computed once from the height of the sample text and then reused as the row height
			// for every row. For example, a 20 px text height gives 32.
			if(column.baseWidth <= 0)
			{
				Rect g = new Rect();
				tv.getPaint().getTextBounds("XIJPxijp09", 0, 10, g);
				column.baseWidth = (int)(g.height() * 1.6);
			}

			if(!updateOnly)
			{
				tv.setPadding(ColumnControl.MODE_TWO_ALT, tv.getPaddingTop(), ColumnControl.MODE_THREE, tv.getPaddingBottom());
				// The cell width is columnWidths times columnVisible, its height is baseWidth, and
				// it is placed at the running x offset.
				group.addView(tv, i * sep, new AbsoluteLayout.LayoutParams(column.columnWidths[actual_index] * column.columnVisible[actual_index], column.baseWidth, x, 0));
			}
			else
				tv.setLayoutParams(new AbsoluteLayout.LayoutParams(column.columnWidths[actual_index] * column.columnVisible[actual_index], column.baseWidth, x, 0));

			if (i + 1 < column.columnCount && (column.dividerMode == 1 || column.dividerMode == 3))
			{
				if (updateOnly)
				{
					// The divider is 1 px wide at the cell's last pixel, clamped to 0. With widths
					// 100 and 80, dividers land at x 99 and 179.
					group.getChildAt(i * 2 + 1).setLayoutParams(new AbsoluteLayout.LayoutParams(1, column.baseWidth, Math.max(x + column.columnWidths[actual_index] * column.columnVisible[actual_index] - 1, 0), 0));
				}
				else
				{
					View v = new View(column.form);
					v.setBackgroundColor(column.dividerColor);
					group.addView(v, i * 2 + 1, new AbsoluteLayout.LayoutParams(1, column.baseWidth, Math.max(x + column.columnWidths[actual_index] * column.columnVisible[actual_index] - 1, 0), 0));
				}
			}

			x += column.columnWidths[actual_index] * column.columnVisible[actual_index];

			if(column.hasLinkedData && column.linkMode == ColumnControl.MODE_TWO)
			{
				// Captures the display column for the listener; returning false lets normal click
				// handling continue.
				final int ii = i;
				View.OnTouchListener otl = new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent e)
					{
						column.lastClickRow = ii;
						return false;
					}
				};
				tv.setOnTouchListener(otl);
			}
			if(column.columnEditable[actual_index])
			{
				// The line count is baseWidth divided by the line height, with a minimum of 1. For
				// example, 32 / 15 gives 2 lines.
				ex = column.baseWidth / tv.getLineHeight();
				if (ex > 0)
					tv.setLines(ex);
				else
					tv.setLines(1);
			}
		}

		return group;
	}
}
