package com.solsatra.android.GloftPOPZ;

/**
 * freezeTimer is static, so every actor shares one gauge.
 */
public class GameActor
{
	public static int freezeTimer;
	public int health;
	public int collected;

	protected static boolean isBonusType(int type)
	{
		switch (type)
		{
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 17:
			case 18:
			case 19:
			case 21:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 39:
			case 43:
			case 45:
			case 54:
			case 67:
			case 113:
			case 142:
			case 152:
			case 168:
			case 171:
			case 172:
				return true;
			default:
				return false;
		}
	}

	private static boolean isPowerUpType(int type)
	{
		switch (type)
		{
			case 17:
			case 18:
			case 19:
			case 28:
				return true;
			default:
				return false;
		}
	}

	/**
	 * The same set as isExtendedGroup, minus 13, 15 and 16.
	 */
	protected static boolean isGroupOne(int type)
	{
		switch (type)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 14:
			case 89:
			case 114:
			case 115:
			case 116:
			case 117:
			case 158:
			case 159:
			case 160:
			case 161:
			case 162:
				return true;
			default:
				return false;
		}
	}

	protected static boolean isExtendedGroup(int type)
	{
		switch (type)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 13:
			case 14:
			case 15:
			case 16:
			case 89:
			case 114:
			case 115:
			case 116:
			case 117:
			case 158:
			case 159:
			case 160:
			case 161:
			case 162:
				return true;
			default:
				return false;
		}
	}

	/**
	 * True for every type except the four listed.
	 */
	private static boolean isNotExcluded(int type)
	{
		switch (type)
		{
			case 100:
			case 101:
			case 192:
			case 193:
				return false;
			default:
				return true;
		}
	}

	private static boolean isInRange(int type)
	{
		// The overlapping ranges reduce to 12..17 or 24..33.
		return type >= 14 && type <= 17 ||
			type >= 24 && type <= 27 ||
			type >= 12 && type <= 13 ||
			type >= 28 && type <= 33;
	}

	//adds 6 when the value matches, subtracts 2 otherwise; the gauge is clamped to 0..40 and reports when full
	private static boolean updateGauge(int newValue)
	{
		if (GameCore.isFreezeItem(newValue))
		{
			freezeTimer += 6;
		}
		else
		{
			freezeTimer -= 2;
		}

		// Example: a gauge at 38 that matches goes to 44 and is clamped to 40, returning true. A
		// gauge at 1 that misses goes to -1 and is clamped to 0.
		freezeTimer = (freezeTimer < 0) ? 0 : freezeTimer;
		freezeTimer = (freezeTimer > 40) ? 40 : freezeTimer;

		return freezeTimer >= 40;
	}

	protected static boolean isFlagged(int type)
	{
		switch (type)
		{
			case 21:
				return true;
			default:
				return false;
		}
	}

	private static boolean isCategoryA(int type)
	{
		switch (type)
		{
			case 0:
			case 16:
			case 17:
			case 39:
			case 40:
			case 41:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Matches isCategoryA plus type 20.
	 */
	protected static boolean isCategoryB(int type)
	{
		switch (type)
		{
			case 0:
			case 16:
			case 17:
			case 20:
			case 39:
			case 40:
			case 41:
				return true;
			default:
				return false;
		}
	}

	//moves the value from health to collected, scaled by the multiplier level when enabled
	private void addToCollected(int value) {
		if (GameCore.multiplierEnabled == 0) {
			// Any level other than 1 or 2 leaves the value unscaled. Example: a value of 5 at
			// level 2 becomes 500.
			if (GameCore.multiplierLevel == 1)
				value *= 2;
			else if (GameCore.multiplierLevel == 2)
				value *= 100;
		}
		
		GameCore.pickupTimer = 20;
		collected += value;
		// The scaled amount is added to collected and also taken from health.
		health -= (value);
	}
}
