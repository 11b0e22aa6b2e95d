/*
 * Callbacks a WeatherService uses to deliver a forecast or error text.
 */
package com.renvivex.weatherservice;

public interface WeatherListener
{
    public void onForecast(Forecast forecast);

    public void onError(String error);
}
