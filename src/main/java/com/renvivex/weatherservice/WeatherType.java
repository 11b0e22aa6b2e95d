/*
 * Weather categories, each with a fixed int code, convertible both ways through getValue and
 * valueOf(int).
 */
package com.renvivex.weatherservice;

/**
 * 天气类型
 */

public enum WeatherType
{

    CLEAR(0),

    PARTLY_CLOUDY(1),

    CLOUDY(2),

    RAIN(3),

    SNOW(4),

    WIND(5),

    FOG(6),

    HAZE(7);

    /**
     * Set once by the constructor; each code here equals the constant's ordinal.
     */
    private int value = 0;

    private WeatherType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Overloads the built-in valueOf(String); any int outside 0 to 7, for example 9 or -1, falls
     * through the switch and yields CLEAR rather than throwing.
     */
    public static WeatherType valueOf(int value)
    {
        switch (value)
        {
            case 0:
            {
                return CLEAR;
            }
            case 1:
            {
                return PARTLY_CLOUDY;
            }
            case 2:
            {
                return CLOUDY;
            }
            case 3:
            {
                return RAIN;
            }
            case 4:
            {
                return SNOW;
            }
            case 5:
            {
                return WIND;
            }
            case 6:
            {
                return FOG;
            }
            case 7:
            {
                return HAZE;
            }
        }

        return CLEAR;

    }
}
