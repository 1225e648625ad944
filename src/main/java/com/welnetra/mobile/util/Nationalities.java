package com.welnetra.mobile.util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Nationality codes are the three-letter sports codes used in the race data (FRA, GER, NED, SUI,
 * ...). Most equal the ISO 3166 alpha-3 code of the country; the ones that differ are listed
 * below. Display names are the country names in the user's language.
 */
public class Nationalities
{
	// Sports code -> ISO 3166 alpha-2, for the codes that are not also the ISO alpha-3 code.
	private static final String[][] SPORTS_CODES = {
		{ "ALG", "DZ" }, { "ANG", "AO" }, { "ARU", "AW" }, { "ASA", "AS" }, { "BAH", "BS" },
		{ "BAN", "BD" }, { "BAR", "BB" }, { "BER", "BM" }, { "BHU", "BT" }, { "BOT", "BW" },
		{ "BRU", "BN" }, { "BUL", "BG" }, { "BUR", "BF" }, { "CAM", "KH" }, { "CAY", "KY" },
		{ "CHA", "TD" }, { "CHI", "CL" }, { "CRC", "CR" }, { "CRO", "HR" }, { "DEN", "DK" },
		{ "ESA", "SV" }, { "FIJ", "FJ" }, { "GAM", "GM" }, { "GBS", "GW" }, { "GEQ", "GQ" },
		{ "GER", "DE" }, { "GRE", "GR" }, { "GRN", "GD" }, { "GUA", "GT" }, { "GUI", "GN" },
		{ "HAI", "HT" }, { "HON", "HN" }, { "INA", "ID" }, { "IRI", "IR" }, { "ISV", "VI" },
		{ "IVB", "VG" }, { "KOS", "XK" }, { "KSA", "SA" }, { "KUW", "KW" }, { "LAT", "LV" },
		{ "LBA", "LY" }, { "LES", "LS" }, { "LIB", "LB" }, { "MAD", "MG" }, { "MAS", "MY" },
		{ "MAW", "MW" }, { "MGL", "MN" }, { "MON", "MC" }, { "MRI", "MU" }, { "MTN", "MR" },
		{ "MYA", "MM" }, { "NED", "NL" }, { "NEP", "NP" }, { "NGR", "NG" }, { "NIG", "NE" },
		{ "OMA", "OM" }, { "PAR", "PY" }, { "PHI", "PH" }, { "POR", "PT" }, { "PUR", "PR" },
		{ "RSA", "ZA" }, { "SEY", "SC" }, { "SKN", "KN" }, { "SLO", "SI" }, { "SOL", "SB" },
		{ "SRI", "LK" }, { "SUD", "SD" }, { "SUI", "CH" }, { "TAN", "TZ" }, { "TOG", "TG" },
		{ "TPE", "TW" }, { "TRI", "TT" }, { "UAE", "AE" }, { "URU", "UY" }, { "VAN", "VU" },
		{ "VIE", "VN" }, { "VIN", "VC" }, { "ZAM", "ZM" }, { "ZIM", "ZW" },
	};
	
	private static HashMap<String, String> codeToIsoTwo;
	private static HashMap<String, String> isoTwoToCode;
	
	private static synchronized void buildTables()
	{
		if (codeToIsoTwo != null)
			return;
		HashMap<String, String> toIsoTwo = new HashMap<String, String>();
		HashMap<String, String> fromIsoTwo = new HashMap<String, String>();
		for (String isoTwo : Locale.getISOCountries())
		{
			try
			{
				String isoThree = new Locale("", isoTwo).getISO3Country().toUpperCase(Locale.US);
				if (isoThree.length() == 3)
				{
					toIsoTwo.put(isoThree, isoTwo);
					fromIsoTwo.put(isoTwo, isoThree);
				}
			}
			catch (MissingResourceException e)
			{
			}
		}
		// The sports codes win over the ISO alpha-3 codes of the same countries.
		for (String[] pair : SPORTS_CODES)
		{
			toIsoTwo.put(pair[0], pair[1]);
			fromIsoTwo.put(pair[1], pair[0]);
		}
		isoTwoToCode = fromIsoTwo;
		codeToIsoTwo = toIsoTwo;
	}
	
	/**
	 * The country name for a nationality code; the code itself when it is unknown, "" for null.
	 */
	public static String nationalityForCode(String code)
	{
		if (code == null)
			return "";
		buildTables();
		String isoTwo = codeToIsoTwo.get(code.trim().toUpperCase(Locale.US));
		if (isoTwo == null)
			return code;
		String name = new Locale("", isoTwo).getDisplayCountry();
		if (name == null || name.length() == 0 || name.equalsIgnoreCase(isoTwo))
			return code;
		return name;
	}
	
	/**
	 * Sorts the codes in place by their country names.
	 */
	public static void sortNationalityCodesByNationality(ArrayList<String> codes)
	{
		final Collator collator = Collator.getInstance();
		Collections.sort(codes, new Comparator<String>()
		{
			@Override
			public int compare(String a, String b)
			{
				return collator.compare(nationalityForCode(a), nationalityForCode(b));
			}
		});
	}
	
	/**
	 * The nationality code for an ISO 3166 alpha-2 country code (as found by the geo lookup); ""
	 * when there is none.
	 */
	public static String isoTwoToWelneTra(String isoTwoCode)
	{
		if (isoTwoCode == null)
			return "";
		buildTables();
		String code = isoTwoToCode.get(isoTwoCode.trim().toUpperCase(Locale.US));
		return (code != null) ? code : "";
	}
}
