/*
 * Shared string, length and character-range constants, all static; the only setup is the static
 * block, which fills the range list once when the class loads.
 */
package com.torlavex.festival;

import com.torlavex.festival.generalservices.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class FestivalConstants
{

public static final String EMPTY_STRING = "";
public static final String COLON = ":";
public static final String MINUS = "-";
public static final String PLUS = "+";
public static final String COMMA = ",";
public static final String PERIOD = ".";
public static final String TRUE_STRING = "true";
public static final String FALSE_STRING = "false";
public static final String YES_STRING = "yes";
public static final String NO_STRING = "no";
public static final String BACKSLASH = "/";
public static final String AT = "@";
public static final String EQUALS = "=";
public static final String AMPERSAND = "&";
public static final String SPACE = " ";
public static final String GMT = "GMT";
public static final String UNDERSCORE = "_";
public static final String DASH = "-";

/**
 * Ten characters fits a date in the year-month-day form shown, with two dash separators.
 */
public static final int SERVER_DATE_LENGTH = 10; //e.g., 2009-06-17

/**
 * Each Pair holds a low and a high code point; the first three pairs have equal ends, so each
 * names a single code point.
 */
public static final List<Pair<Integer,Integer>> CDATA_CHARACTERS_RANGES = new ArrayList<Pair<Integer,Integer>>();
static
{
	// Bounds are parsed from hexadecimal text, so "20" gives 32 and "D7FF" gives 55295.
	CDATA_CHARACTERS_RANGES.add(new Pair<Integer,Integer>(Integer.parseInt("9",16),Integer.parseInt("9",16)));
	CDATA_CHARACTERS_RANGES.add(new Pair<Integer,Integer>(Integer.parseInt("A",16),Integer.parseInt("A",16)));
	CDATA_CHARACTERS_RANGES.add(new Pair<Integer,Integer>(Integer.parseInt("D",16),Integer.parseInt("D",16)));
	CDATA_CHARACTERS_RANGES.add(new Pair<Integer,Integer>(Integer.parseInt("20",16),Integer.parseInt("D7FF",16)));
	CDATA_CHARACTERS_RANGES.add(new Pair<Integer,Integer>(Integer.parseInt("E000",16),Integer.parseInt("FFFD",16)));
	// This range runs past 0xFFFF, so values must be compared as code points, not as single char
	// values.
	CDATA_CHARACTERS_RANGES.add(new Pair<Integer,Integer>(Integer.parseInt("10000",16),Integer.parseInt("10FFFF",16)));
}

}
