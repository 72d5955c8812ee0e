/*
 * Supplies the rows of a combo field's spinner, building the closed view and every drop-down row
 * with one method that reads labels, font, colour and scaled size from the ComboField. When
 * noSelection is set the list holds one extra row past the last option, which shows empty text.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sysdevmobile.MSSTabletV50.R;

public class SpinnerItemAdapter extends ArrayAdapter<String> {

    ComboField spinner;
    
	public SpinnerItemAdapter(ComboField spinner, Context context,
				int viewId, String[] labels) {
        
		super(context, viewId, labels);
        this.spinner = spinner;
        
	}
	
	/**
	 * Reuses convertView when given, else inflates the item layout; forSelected strips top and
	 * bottom padding for the closed view only.
	 */
	public View createItemView(int position,View convertView, ViewGroup parent, boolean forSelected){
		View view = null;
		
		if (convertView == null) {

			LayoutInflater inflater = spinner.form.getLayoutInflater();
            view = inflater.inflate(R.layout.spinner_item, null); 
		} 
		else {
            view = convertView; 
        } 

		TextView textView = (TextView)view.findViewById(R.id.spinnerItem_Text);

		textView.setSingleLine(true);
		textView.setEllipsize(TextUtils.TruncateAt.END);

		// Remove the vertical padding on the selected item view.
		if (forSelected) {
			textView.setPadding(
					textView.getPaddingLeft(),
					0,
                    textView.getPaddingRight(),
                    0);
		}

		try {
					
			// Any failure, such as a position past the labels array, leaves the row blank instead
			// of throwing.
			if (spinner.noSelection) {
				if (position==spinner.optionCount) {
					textView.setText("");
         		}
				else {	                        
					textView.setText(spinner.labels[position]);
         		}
			}
			else {
				textView.setText(spinner.labels[position]);
			}
			
		} 
		catch (Exception e) {
			textView.setText("");
		}
		
		int backColor = CUtil.parseColorOrBlack(spinner.backColor);
		textView.setTextColor(backColor);
		
		textView.setTypeface(spinner.labelFont, spinner.styleFlags);

		// Size is the field's size for the form's current axis, scaled by the form.
		textView.setTextSize(			
				CDadosCarregados.textSizeUnit, 
				spinner.form.scaleValue(spinner.size[spinner.form.axisIndex]));
			
		return view;
	}

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return createItemView(position, convertView, parent, false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return createItemView(position, convertView, parent, true);
    }

    @Override
    public int getCount() {
    	// Example: optionCount 3 with noSelection gives 4 rows, position 3 being blank.
    	if (spinner.noSelection) {
    		return spinner.optionCount+1;    		
    	}
    	else {
    	    return spinner.optionCount;
    	}
    } 
}
