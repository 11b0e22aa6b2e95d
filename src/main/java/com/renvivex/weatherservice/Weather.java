/*
 * Holds one day's forecast values, filled in piece by piece through chained setters that each
 * return this. The response handler in the caiyun package keys entries by timestamp and sets each
 * group of fields in a separate pass. Any field whose pass had no data keeps its default: 0 for
 * the numbers and null for the enums.
 */
package com.renvivex.weatherservice;

/**
 * Weather
 */

public class Weather
{
    /**
     * Used as the merge key by the response handler, which stores seconds, not milliseconds, since
     * the epoch at the start of the parsed day.
     */
    private long timestamp;

    private WeatherType weatherType;

    private float temperatureMin;

    private float temperatureMax;

    private float precipitation;

    private WindLevel windLevel;

    private WindDirection windDirection;

    /**
     * aqi, pm25 and precipitation hold the source's daily average, narrowed to float by the
     * handler.
     */
    private float aqi;

    private float pm25;

    public long getTimestamp()
    {
        return timestamp;
    }

    public Weather setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;

        return this;
    }

    public WeatherType getWeatherType()
    {
        return weatherType;
    }

    public Weather setWeatherType(WeatherType weatherType)
    {
        this.weatherType = weatherType;

        return this;
    }

    public float getTemperatureMin()
    {
        return temperatureMin;
    }

    public Weather setTemperatureMin(float min)
    {
        this.temperatureMin = min;

        return this;
    }

    public float getTemperatureMax()
    {
        return temperatureMax;
    }

    public Weather setTemperatureMax(float temperatureMax)
    {
        this.temperatureMax = temperatureMax;

        return this;
    }

    public float getPrecipitation()
    {
        return precipitation;
    }

    public Weather setPrecipitation(float precipitation)
    {
        this.precipitation = precipitation;

        return this;
    }

    public WindLevel getWindLevel()
    {
        return windLevel;
    }

    public Weather setWindLevel(WindLevel windLevel)
    {
        this.windLevel = windLevel;

        return this;
    }

    public WindDirection getWindDirection()
    {
        return windDirection;
    }

    public Weather setWindDirection(WindDirection windDirection)
    {
        this.windDirection = windDirection;

        return this;
    }

    public float getAqi()
    {
        return aqi;
    }

    public Weather setAqi(float aqi)
    {
        this.aqi = aqi;

        return this;
    }

    public float getPm25()
    {
        return pm25;
    }

    public Weather setPm25(float pm25)
    {
        this.pm25 = pm25;

        return this;
    }
}
