/*
 * Sets the shared country code once, in init; until then the field keeps its initial value.
 */
package com.welrador.apdlm.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * The device's country, sent with each song search: the SIM's country, else the locale's.
 */
public final class CountryUtil {
	public static String country = "";

	public static void init(Context context) {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String sim = telephony == null ? null : telephony.getSimCountryIso();
		// A missing or empty SIM code falls back to the default locale's country, and either is
		// upper-cased with the US locale so locale rules can't change the letters.
		country = (sim == null || sim.length() == 0) ? Locale.getDefault().getCountry() : sim;
		country = country.toUpperCase(Locale.US);
	}
}
