/*
 * A checkbox preference whose title can wrap onto several lines instead of being cut to one. The
 * constructors only forward to the superclass, and the single change is made when the row is
 * bound.
 */
package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
	public CustomCheckboxPreference(Context context)
	{
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);

		// Runs after the superclass has bound the row, so the title text is already set; if the
		// layout has no android.R.id.title view, the row is left as it is.
		TextView titleView = (TextView)(holder.findViewById(android.R.id.title));
		if (titleView != null)
		{
			titleView.setSingleLine(false);
		}
	}

}
