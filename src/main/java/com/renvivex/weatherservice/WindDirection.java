/*
 * Eight compass directions with int codes; fromAngle buckets a bearing in degrees into 45-degree
 * sectors centred on each direction, and valueOf(int) maps a code back.
 */
package com.renvivex.weatherservice;

/**
 * 风向
 */

public enum WindDirection
{
    N(0),// 北

    EN(1),// 东北

    E(2),// 东

    ES(3),// 东南

    S(4),// 南

    WS(5),// 西南

    W(6),// 西

    WN(7),// 西北
    ;

    private int value = 0;

    private WindDirection(int value)
    {
        this.value = value;
    }

    /**
     * Codes outside 0 to 7 fall back to N.
     */
    public static WindDirection valueOf(int value)
    {
        switch (value)
        {
            case 0:return N;
            case 1:return EN;
            case 2:return E;
            case 3:return ES;
            case 4:return S;
            case 5:return WS;
            case 6:return W;
            case 7:return WN;
        }

        return N;
    }

    /**
     * Angles are first wrapped into 0 to 360 by repeated steps, so -30 becomes 330 and maps to WN;
     * exactly 360 is left as is and, like 350, lands in the final N case.
     */
    public static WindDirection fromAngle(double angle)
    {
        while (angle < 0)
        {
            angle += 360;
        }

        while (angle > 360)
        {
            angle -= 360;
        }

        if (angle < 22.5)
            return N;

        if (angle < 67.5)
            return EN;

        if (angle < 112.5)
            return E;

        if (angle < 157.5)
            return ES;

        if (angle < 202.5)
            return S;

        if (angle < 247.5)
            return WS;

        if (angle < 292.5)
            return W;

        if (angle < 337.5)
            return WN;

        return N;

    }

    public int getValue()
    {
        return value;
    }
}
