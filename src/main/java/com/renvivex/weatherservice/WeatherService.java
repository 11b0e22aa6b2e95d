/*
 * Requests a forecast by coordinates, city identifier or city name; results arrive through a
 * WeatherListener.
 */
package com.renvivex.weatherservice;

public interface WeatherService
{
    public void getForecast(double latitude, double longitude, WeatherListener weatherListener);

    public void getForecast(String city, WeatherListener weatherListener);

    public void getForecastByCityName(String cityName, WeatherListener weatherListener);
}
