package com.miretra.util.date;

import android.content.res.Resources;

import com.miretra.mea.app.R;

/** Formats a date and time with the app's pattern (R.string.format_datetime). */
public class DateTimeFormatter extends DateFormatter {

	public DateTimeFormatter(Resources resources) {
		super(resources.getString(R.string.format_datetime));
	}
}
