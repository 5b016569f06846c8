package com.miretra.util;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

/**
 * Facts about the device the app runs on.
 */
public class HardwareUtils {

	/** Model names of the Samsung Galaxy S3 variants. */
	private static final List<String> SAMSUNG_S3_MODELS = Arrays.asList("GT-I9300", "GT-I9305", "SGH-I747",
			"SGH-T999", "SCH-I535", "SPH-L710", "SCH-R530", "SC-06D", "SHV-E210");

	public static boolean isDeviceSamsungS3() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL != null
				&& SAMSUNG_S3_MODELS.contains(Build.MODEL.toUpperCase());
	}
}
