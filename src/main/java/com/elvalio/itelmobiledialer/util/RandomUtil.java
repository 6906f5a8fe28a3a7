/*
 * One shared Random gives ints from 0 up to Integer.MAX_VALUE - 1, never negative.
 */
package com.elvalio.itelmobiledialer.util;

import java.util.Random;

public final class RandomUtil {
	private static final Random random = new Random();

	public static int randomInt() {
		return random.nextInt(Integer.MAX_VALUE);
	}
}
