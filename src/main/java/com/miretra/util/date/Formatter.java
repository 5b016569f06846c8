package com.miretra.util.date;

import java.util.Date;

public interface Formatter {
	String format(Date date);
}
