package com.miretra.util.date;

import android.content.res.Resources;

import com.miretra.mea.app.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Formats a date with the app's date pattern (R.string.format_date). */
public class DateFormatter implements Formatter {

	private final String pattern;

	public DateFormatter(Resources resources) {
		this(resources.getString(R.string.format_date));
	}

	protected DateFormatter(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public String format(Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
