package com.renvivex.weatherservice;

/**
 * 风力等级 (Beaufort scale); the ordinal is the level.
 */

public enum WindLevel
{
    LEVEL_0,// 无风, < 1 km/h

    LEVEL_1,// 软风, 1-5

    LEVEL_2,// 轻风, 6-11

    LEVEL_3,// 微风, 12-19

    LEVEL_4,// 和风, 20-28

    LEVEL_5,// 清劲风, 29-38

    LEVEL_6,// 强风, 39-49

    LEVEL_7,// 疾风, 50-61

    LEVEL_8,// 大风, 62-74

    LEVEL_9,// 烈风, 75-88

    LEVEL_10,// 狂风, 89-102

    LEVEL_11,// 暴风, 103-117

    LEVEL_12,// 飓风, >= 118
    ;

    /**
     * Lower bound in km/h of levels 1 to 12.
     */
    private static final double[] LOWER_BOUNDS = {1, 6, 12, 20, 29, 39, 50, 62, 75, 89, 103, 118};

    /**
     * Maps a wind speed in km/h to its level, e.g. 10 gives LEVEL_2 and 118 gives LEVEL_12.
     * Negative speeds and NaN give LEVEL_0.
     */
    public static WindLevel fromSpeed(double speed)
    {
        int level = 0;
        while (level < LOWER_BOUNDS.length && speed >= LOWER_BOUNDS[level])
        {
            level++;
        }
        return values()[level];
    }
}
