/*
 * Holds one location's forecast: coordinates or a city code or name, plus a list of per-day
 * Weather entries. Every setter returns this, so calls chain, as the response handler does when it
 * builds one from coordinates.
 */
package com.renvivex.weatherservice;

import java.util.ArrayList;
import java.util.List;

public class Forecast
{
    private String cityName;

    private String cityCode;

    private double latitude;

    private double longitude;

    /**
     * Starts as an empty mutable list; getWeathers hands out this same list, and the response
     * handler adds and removes entries on it directly.
     */
    private List<Weather> weathers = new ArrayList<>();

    public String getCityName()
    {
        return cityName;
    }

    public Forecast setCityName(String cityName)
    {
        this.cityName = cityName;

        return this;
    }

    public String getCityCode()
    {
        return cityCode;
    }

    public Forecast setCityCode(String cityCode)
    {
        this.cityCode = cityCode;

        return this;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public Forecast setLatitude(double latitude)
    {
        this.latitude = latitude;

        return this;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public Forecast setLongitude(double longitude)
    {
        this.longitude = longitude;

        return this;
    }

    public List<Weather> getWeathers()
    {
        return weathers;
    }

    public Forecast setWeathers(List<Weather> weathers)
    {
        this.weathers = weathers;

        return this;
    }

}
