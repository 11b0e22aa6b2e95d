/*
 * Serves forecasts by coordinates from a remote JSON API: getForecast builds the URL, attaches a
 * GsonDecoder for CaiyunWeather and a ForecastResponseHandler that later calls the listener, and
 * passes the request to httpClient.send. The two city-based methods send nothing and never call
 * the listener.
 */
package com.renvivex.weatherservice.caiyun;

import com.renvivex.log.L;
import com.renvivex.network.HttpClient;
import com.renvivex.network.Request;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.weatherservice.WeatherListener;
import com.renvivex.weatherservice.WeatherService;

public class CaiyunService implements WeatherService
{

    private static final String TAG = CaiyunService.class.getName();

    private String key = "";

    /**
     * The host comes from the medicalnote.server system property, else the default; the
     * placeholders take the key, then the location.
     */
    private String urlTpl = System.getProperty("medicalnote.server", "https://api.caiyunapp.com") + "/v2/%s/%s/forecast.json";

    private HttpClient httpClient = new HttpClient();

    public CaiyunService(String key)
    {
        this.key = key;
    }

    @Override
    public void getForecast(double latitude, double longitude, WeatherListener weatherListener)
    {
        // Longitude goes first: latitude 39.9 and longitude 116.4 give the path segment
        // 116.4,39.9.
        Request request = new Request(String.format(urlTpl, key, (longitude + "," + latitude)))
                .setDecoder(new GsonDecoder(CaiyunWeather.class))
                .setResponseHandler(new ForecastResponseHandler(
                        latitude, longitude, weatherListener));

        httpClient.send(request);
    }

    @Override
    public void getForecast(String city, WeatherListener weatherListener)
    {
        L.e(TAG, "not implemented");
    }

    @Override
    public void getForecastByCityName(String cityName, WeatherListener weatherListener)
    {
        L.e(TAG, "not implemented");
    }

}
