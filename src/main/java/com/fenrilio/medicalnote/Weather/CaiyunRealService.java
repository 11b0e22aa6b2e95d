/*
 * Fetches current conditions for a latitude and longitude from the Caiyun realtime API and hands
 * them to a WeatherListener as a one-entry Forecast. getForecast builds the request URL from the
 * key and the coordinates, and has the JSON decoded into WeatherRealtime. The anonymous handler
 * maps the skycon code onto a WeatherType and then calls onForecast. Every other outcome (a status
 * other than ok, a missing result, an HTTP failure, an exception) ends in onError with the shared
 * msg text. Requests go out asynchronously through the one HttpClient held by the instance.
 */
package com.fenrilio.medicalnote.Weather;

import com.renvivex.network.HttpClient;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.weatherservice.Forecast;
import com.renvivex.weatherservice.Weather;
import com.renvivex.weatherservice.WeatherListener;
import com.renvivex.weatherservice.WeatherService;
import com.renvivex.weatherservice.WeatherType;
import com.renvivex.weatherservice.caiyun.CaiyunService;
import com.fenrilio.medicalnote.entry.WeatherRealtime;

/**
 * Weather source for the Caiyun realtime endpoint. Only the coordinate overload of getForecast
 * sends a request; the resulting Forecast carries a single current-conditions Weather entry, its
 * current temperature as both minimum and maximum.
 */
public class CaiyunRealService implements WeatherService {
    private static final String TAG = CaiyunService.class.getName();

    private String key = "";
    /**
     * The server base comes from the medicalnote.server system property, otherwise a built-in
     * host. The three %s slots take the key, then "lng,lat". With lat 39.9 and lng 116.4 the path
     * ends in /v2/<key>/116.4,39.9/realtime.json.
     */
    private String urlTpl = System.getProperty("medicalnote.server", "https://api.caiyunapp.com") + "/v2/%s/%s/realtime.json";

    private HttpClient httpClient = new HttpClient();

    /**
     * Error text shared by every request on this instance. It stays null until the first failure
     * sets the retry-later message and is never cleared, so each later onError receives that same
     * string.
     */
    private String msg;

    public CaiyunRealService(String key) {
        this.key = key;
    }

    @Override
    public void getForecast(final double lat, final double lng, final WeatherListener weatherListener) {
        // A new Forecast on every coordinate request, read back by that request's response
        // handler alone.
        final Forecast forecast = new Forecast();
        forecast.setLatitude(lat);
        forecast.setLongitude(lng);

        // Longitude goes before latitude in the path segment, the reverse of the method's
        // parameter order.
        Request request = new Request(String.format(urlTpl, key, lng + "," + lat))
                .setDecoder(new GsonDecoder(WeatherRealtime.class))
                .setResponseHandler(new SimpleResponseHandler<WeatherRealtime>() {
            @Override
            public void onSuccess(WeatherRealtime entity) {

                // Only a status of "ok" with a non-null result produces a Forecast; a successful
                // status without a result is reported the same way as a network failure.
                if (entity.getStatus().equals("ok")){
                    if (entity.getResult() != null){
                        Weather weather = new Weather();
                        weather.setTemperatureMin(entity.getResult().getTemperature());
                        weather.setTemperatureMax(entity.getResult().getTemperature());
                        // The day and night variants of clear and partly cloudy collapse to one
                        // type each, SLEET counts as RAIN, and any code not listed falls back to
                        // CLEAR.
                        if (entity.getResult().getSkycon().equals("CLEAR_DAY")){
                            weather.setWeatherType(WeatherType.CLEAR);
                        } else if (entity.getResult().getSkycon().equals("CLEAR_NIGHT")){
                            weather.setWeatherType(WeatherType.CLEAR);
                        } else if (entity.getResult().getSkycon().equals("PARTLY_CLOUDY_DAY")){
                            weather.setWeatherType(WeatherType.PARTLY_CLOUDY);
                        } else if (entity.getResult().getSkycon().equals("PARTLY_CLOUDY_NIGHT")){
                            weather.setWeatherType(WeatherType.PARTLY_CLOUDY);
                        } else if (entity.getResult().getSkycon().equals("CLOUDY")){
                            weather.setWeatherType(WeatherType.CLOUDY);
                        } else if (entity.getResult().getSkycon().equals("RAIN")){
                            weather.setWeatherType(WeatherType.RAIN);
                        } else if (entity.getResult().getSkycon().equals("SLEET")){
                            weather.setWeatherType(WeatherType.RAIN);
                        } else if (entity.getResult().getSkycon().equals("SNOW")){
                            weather.setWeatherType(WeatherType.SNOW);
                        } else if (entity.getResult().getSkycon().equals("WIND")){
                            weather.setWeatherType(WeatherType.WIND);
                        } else if (entity.getResult().getSkycon().equals("FOG")){
                            weather.setWeatherType(WeatherType.FOG);
                        } else if (entity.getResult().getSkycon().equals("HAZE")){
                            weather.setWeatherType(WeatherType.HAZE);
                        } else {
                            weather.setWeatherType(WeatherType.CLEAR);
                        }
                        // The listener receives the Forecast only after its single Weather entry
                        // has been added.
                        forecast.getWeathers().add(weather);
                        weatherListener.onForecast(forecast);
                    } else {
                        if (msg == null)
                            msg = "获取失败, 请稍后再试";
                        weatherListener.onError(msg);
                    }
                } else {
                    if (msg == null)
                        msg = "获取失败, 请稍后再试";
                    weatherListener.onError(msg);
                }
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
                if (msg == null)
                    msg = "获取失败, 请稍后再试";
                weatherListener.onError(msg);
            }

            @Override
            public void onException(Request request, Exception exception) {
                // The base handler runs first, then the listener is told through onError.
                super.onException(request, exception);
                if (msg == null)
                    msg = "获取失败, 请稍后再试";
                weatherListener.onError(msg);
            }
        });
        httpClient.send(request);
    }

    @Override
    public void getForecast(String cityCode, WeatherListener weatherListener) {

    }

    @Override
    public void getForecastByCityName(String cityName, WeatherListener weatherListener) {

    }
}
