/*
 * A checkbox preference whose row title may span several lines each time the row is bound; the
 * four constructors only pass their arguments on to the matching CheckBoxPreference constructors.
 */
package com.rennelin.lagubestmalaysia90;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	//Let a long title wrap over several lines instead of being cut off.
	@Override
	public final void onBindViewHolder(PreferenceViewHolder view) {
		// The base class binds the row first, so the title change below is applied on top of its
		// binding.
		super.onBindViewHolder(view);
		TextView textView = (TextView) view.findViewById(android.R.id.title);
		// The bound layout may have no view with the platform title id; the change is then
		// skipped.
		if (textView != null) {
			textView.setSingleLine(false);
		}
	}
}
