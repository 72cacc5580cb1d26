package com.obvelia.utils;

/**
 * App-wide constants. CAR_MODEL picks which of the two car themes the screens show: 0 is the
 * first, 1 the other.
 */
public class Contant {
	public static int CAR_MODEL = 0;
}
