/*
 * Checks WindLevel.fromSpeed at the edges of its bands: 0.9 gives level 0, 1 gives level 1, 19.9
 * gives level 3, 20 gives level 4 and 150 gives level 12.
 */
package com.renvivex.weatherservice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WindLevelTest {
	@Test
	public void speedInKmhGivesBeaufortLevel() {
		assertEquals(WindLevel.LEVEL_0, WindLevel.fromSpeed(0.9));
		assertEquals(WindLevel.LEVEL_1, WindLevel.fromSpeed(1));
		assertEquals(WindLevel.LEVEL_3, WindLevel.fromSpeed(19.9));
		assertEquals(WindLevel.LEVEL_4, WindLevel.fromSpeed(20));
		assertEquals(WindLevel.LEVEL_12, WindLevel.fromSpeed(150));
	}
}
