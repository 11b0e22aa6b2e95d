/*
 * Turns a decoded forecast response into a Forecast and reports it to a WeatherListener. The
 * constructor seeds the Forecast with the requested location. onSuccess then walks six daily
 * sections in turn (temperature, skycon, aqi, pm25, precipitation, wind), and each section merges
 * its values into one Weather per day, matched by timestamp through checkExisted. onFailure and
 * the status checks report a fixed retry-later message instead. Each instance builds a single
 * Forecast, so a second response passed to the same handler would merge into the same list.
 */
package com.renvivex.weatherservice.caiyun;

import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.weatherservice.Forecast;
import com.renvivex.weatherservice.Weather;
import com.renvivex.weatherservice.WeatherListener;
import com.renvivex.weatherservice.WeatherType;
import com.renvivex.weatherservice.WindDirection;
import com.renvivex.weatherservice.WindLevel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

/**
 * Typed to CaiyunWeather, matching the GsonDecoder that CaiyunService sets on the same request.
 */
public class ForecastResponseHandler extends SimpleResponseHandler<CaiyunWeather>
{
    /**
     * Parses the yyyy-MM-dd dates in the default time zone; each handler has its own instance, and
     * the parsed day start becomes the merge key for every section.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Accumulates state across all six passes of onSuccess; its weathers list is the shared store.
     */
    private Forecast forecast;

    private WeatherListener weatherListener;

    public ForecastResponseHandler(double latitude, double longitude,
                                   WeatherListener weatherListener)
    {
        // Coordinates are kept as given; the city fields stay null.
        this.forecast = new Forecast().setLatitude(latitude).setLongitude(longitude);
        this.weatherListener = weatherListener;
    }

    /**
     *
     * @param city
     * @param cityLevel 0: city code, otherwise: city name
     * @param weatherListener
     */
    public ForecastResponseHandler(String city, int cityLevel,
                                   WeatherListener weatherListener)
    {
        // In this constructor latitude and longitude keep their default 0.0.
        if (cityLevel == 0)
        {
            this.forecast = new Forecast().setCityCode(city);
        }
        else
        {
            this.forecast = new Forecast().setCityName(city);
        }
        this.weatherListener = weatherListener;
    }

    @Override
    public void onSuccess(CaiyunWeather entity)
    {
        // Any status other than ok is passed to onError as the message itself, and nothing is
        // built. Inside, a null result or null daily block gives the fixed retry-later message
        // without onForecast.
        if (entity.getStatus().equals("ok"))
        {
            if (entity.getResult() != null)
            {
                // From here on each section is optional: a missing one triggers onError, but
                // processing continues. A listener can therefore see several onError calls
                // followed by one onForecast; with aqi and pm25 missing it gets two errors, then
                // the forecast.
                if (entity.getResult().getDaily() != null)
                {
                    // temperature
                    if (entity.getResult().getDaily().getTemperature() != null)
                    {
                        // Temperature runs first, so it normally creates the Weather entries that
                        // later sections find and update.
                        for (CaiyunWeather.ResultEntity.DailyEntity.TemperatureEntity temperature : entity.getResult().getDaily().getTemperature())
                        {
                            // 日期
                            try
                            {
                                // Integer division by 1000 turns milliseconds into seconds, e.g.
                                // 172,800,000 ms becomes 172800. A date that fails to parse throws
                                // ParseException, which the empty catch absorbs, skipping just
                                // that entry.
                                long currentTimeStamp =
                                        simpleDateFormat.parse(temperature.getDate()).getTime() / 1000;

                                // An existing entry is reused, so fields set by earlier sections
                                // survive this pass.
                                Weather weather = checkExisted(forecast.getWeathers(), currentTimeStamp);

                                if (weather == null)
                                {
                                    weather = new Weather();
                                }
                                else
                                {
                                    // The match is taken out and re-added below, which moves it to
                                    // the end of the list. If temperature yields days A and B and
                                    // skycon yields B and C, the list goes [A,B], then [A,B] with
                                    // B re-appended, then [A,B,C].
                                    forecast.getWeathers().remove(weather);
                                }

                                // Only the temperature bounds are written here; the other fields
                                // on a reused entry stay as earlier passes left them.
                                weather.setTimestamp(currentTimeStamp)
                                        .setTemperatureMax((float) temperature.getMax())
                                        .setTemperatureMin((float) temperature.getMin())
                                ;

                                // Adding only after a failed lookup or a removal keeps exactly one
                                // entry per timestamp.
                                forecast.getWeathers().add(weather);

                            }
                            catch (ParseException e)
                            {
                            }
                        }
                    }
                    else
                    {
                        weatherListener.onError("获取失败, 请稍后再试");
                    }

                    // skycon
                    if (entity.getResult().getDaily().getSkycon() != null)
                    {
                        // Maps each day's sky-condition code onto a WeatherType.
                        for (CaiyunWeather.ResultEntity.DailyEntity.SkyconEntity skyconEntity : entity.getResult().getDaily().getSkycon())
                        {
                            // 日期
                            try
                            {
                                long currentTimeStamp =
                                        simpleDateFormat.parse(skyconEntity.getDate()).getTime() / 1000;

                                Weather weather = checkExisted(forecast.getWeathers(), currentTimeStamp);

                                if (weather == null)
                                {
                                    weather = new Weather();
                                }
                                else
                                {
                                    forecast.getWeathers().remove(weather);
                                }

                                // The timestamp is rewritten with the same value it was matched
                                // on, so a reused entry keeps its key.
                                weather.setTimestamp(currentTimeStamp);

                                // 天气类型
                                if (skyconEntity.getValue().equals("CLEAR_DAY"))
                                {
                                    // Day and night variants collapse to one type: CLEAR_DAY and
                                    // CLEAR_NIGHT both give CLEAR, and the PARTLY_CLOUDY pair
                                    // gives PARTLY_CLOUDY.
                                    weather.setWeatherType(WeatherType.CLEAR);
                                }
                                else if (skyconEntity.getValue().equals("CLEAR_NIGHT"))
                                {
                                    weather.setWeatherType(WeatherType.CLEAR);
                                }
                                else if (skyconEntity.getValue().equals("PARTLY_CLOUDY_DAY"))
                                {
                                    weather.setWeatherType(WeatherType.PARTLY_CLOUDY);
                                }
                                else if (skyconEntity.getValue().equals("PARTLY_CLOUDY_NIGHT"))
                                {
                                    weather.setWeatherType(WeatherType.PARTLY_CLOUDY);
                                }
                                else if (skyconEntity.getValue().equals("CLOUDY"))
                                {
                                    weather.setWeatherType(WeatherType.CLOUDY);
                                }
                                else if (skyconEntity.getValue().equals("RAIN"))
                                {
                                    weather.setWeatherType(WeatherType.RAIN);
                                }
                                else if (skyconEntity.getValue().equals("SLEET"))
                                {
                                    // SLEET has no WeatherType of its own and is reported as RAIN.
                                    weather.setWeatherType(WeatherType.RAIN);
                                }
                                else if (skyconEntity.getValue().equals("SNOW"))
                                {
                                    weather.setWeatherType(WeatherType.SNOW);
                                }
                                else if (skyconEntity.getValue().equals("WIND"))
                                {
                                    weather.setWeatherType(WeatherType.WIND);
                                }
                                else if (skyconEntity.getValue().equals("FOG"))
                                {
                                    weather.setWeatherType(WeatherType.FOG);
                                }
                                else if (skyconEntity.getValue().equals("HAZE"))
                                {
                                    weather.setWeatherType(WeatherType.HAZE);
                                }
                                else
                                {
                                    // Any unrecognised code, say THUNDER, also ends up as CLEAR,
                                    // the same fallback that WeatherType.valueOf(int) uses.
                                    weather.setWeatherType(WeatherType.CLEAR);
                                }

                                forecast.getWeathers().add(weather);

                            }
                            catch (ParseException e)
                            {
                            }
                        }
                    }
                    else
                    {
                        weatherListener.onError("获取失败, 请稍后再试");
                    }

                    // aqi
                    if (entity.getResult().getDaily().getAqi() != null)
                    {
                        // aqi, pm25 and precipitation each store only the section's avg value,
                        // narrowed to float.
                        for (CaiyunWeather.ResultEntity.DailyEntity.AqiEntity aqiEntity : entity.getResult().getDaily().getAqi())
                        {
                            // 日期
                            try
                            {
                                long currentTimeStamp =
                                        simpleDateFormat.parse(aqiEntity.getDate()).getTime() / 1000;

                                Weather weather = checkExisted(forecast.getWeathers(), currentTimeStamp);

                                if (weather == null)
                                {
                                    weather = new Weather();
                                }
                                else
                                {
                                    forecast.getWeathers().remove(weather);
                                }

                                weather.setTimestamp(currentTimeStamp)
                                        .setAqi((float) aqiEntity.getAvg())
                                ;

                                forecast.getWeathers().add(weather);

                            }
                            catch (ParseException e)
                            {
                            }
                        }
                    }
                    else
                    {
                        weatherListener.onError("获取失败, 请稍后再试");
                    }

                    // pm25
                    if (entity.getResult().getDaily().getPm25() != null)
                    {
                        for (CaiyunWeather.ResultEntity.DailyEntity.Pm25Entity pm25Entity : entity.getResult().getDaily().getPm25())
                        {
                            // 日期
                            try
                            {
                                long currentTimeStamp =
                                        simpleDateFormat.parse(pm25Entity.getDate()).getTime() / 1000;

                                Weather weather = checkExisted(forecast.getWeathers(), currentTimeStamp);

                                if (weather == null)
                                {
                                    weather = new Weather();
                                }
                                else
                                {
                                    forecast.getWeathers().remove(weather);
                                }

                                // Follows the same merge pattern as aqi, keyed on the same parsed
                                // date.
                                weather.setTimestamp(currentTimeStamp)
                                        .setPm25((float) pm25Entity.getAvg());

                                forecast.getWeathers().add(weather);

                            }
                            catch (ParseException e)
                            {
                            }
                        }
                    }
                    else
                    {
                        weatherListener.onError("获取失败, 请稍后再试");
                    }

                    // precipitation
                    if (entity.getResult().getDaily().getPrecipitation() != null)
                    {
                        for (CaiyunWeather.ResultEntity.DailyEntity.PrecipitationEntity precipitationEntity : entity.getResult().getDaily().getPrecipitation())
                        {
                            // 日期
                            try
                            {
                                long currentTimeStamp =
                                        simpleDateFormat.parse(precipitationEntity.getDate()).getTime() / 1000;

                                Weather weather = checkExisted(forecast.getWeathers(), currentTimeStamp);

                                if (weather == null)
                                {
                                    weather = new Weather();
                                }
                                else
                                {
                                    forecast.getWeathers().remove(weather);
                                }

                                // Because unset floats default to 0, precipitation reads 0 both
                                // for a dry day and for a day absent from this section.
                                weather.setTimestamp(currentTimeStamp)
                                        .setPrecipitation((float) precipitationEntity.getAvg());

                                forecast.getWeathers().add(weather);

                            }
                            catch (ParseException e)
                            {
                            }
                        }
                    }
                    else
                    {
                        weatherListener.onError("获取失败, 请稍后再试");
                    }

                    // wind
                    if (entity.getResult().getDaily().getWind() != null)
                    {
                        // Converts the average direction in degrees through
                        // WindDirection.fromAngle, so 45 becomes EN and 350 becomes N, and passes
                        // the average speed to WindLevel.fromSpeed.
                        for (CaiyunWeather.ResultEntity.DailyEntity.WindEntity windEntity : entity.getResult().getDaily().getWind())
                        {
                            // 日期
                            try
                            {
                                long currentTimeStamp =
                                        simpleDateFormat.parse(windEntity.getDate()).getTime() / 1000;

                                Weather weather = checkExisted(forecast.getWeathers(), currentTimeStamp);

                                if (weather == null)
                                {
                                    weather = new Weather();
                                }
                                else
                                {
                                    forecast.getWeathers().remove(weather);
                                }

                                weather.setTimestamp(currentTimeStamp)
                                        .setWindDirection(WindDirection.fromAngle(windEntity.getAvg().getDirection()))
                                        .setWindLevel(WindLevel.fromSpeed(windEntity.getAvg().getSpeed()))
                                ;

                                forecast.getWeathers().add(weather);

                            }
                            catch (ParseException e)
                            {
                            }
                        }
                    }
                    else
                    {
                        // Wind is the last section, so a missing wind block sends its error just
                        // before onForecast.
                        weatherListener.onError("获取失败, 请稍后再试");
                    }

                    // Reached whenever daily is present, however many sections failed or dates
                    // were skipped; an empty weathers list is still delivered.
                    weatherListener.onForecast(forecast);
                }
                else
                {
                    weatherListener.onError("获取失败, 请稍后再试");
                }
            }
            else
            {
                weatherListener.onError("获取失败, 请稍后再试");
            }
        }
        else
        {
            weatherListener.onError(entity.getStatus());
        }
    }

    @Override
    public void onFailure(int statusCode, String statusMessage)
    {
        // A transport or HTTP-level failure discards statusCode and statusMessage and reports the
        // same fixed message as a missing section.
        weatherListener.onError("获取失败, 请稍后再试");
    }

    /**
     * Linear scan for the first Weather with an equal timestamp, or null if there is none. It is
     * called once per entry, so merging n days across six sections costs on the order of n squared
     * comparisons.
     */
    private Weather checkExisted(List<Weather> weathers, long currentTimeStamp)
    {
        Iterator<Weather> iterator = weathers.iterator();

        while (iterator.hasNext())
        {
            Weather weather = iterator.next();

            if (weather.getTimestamp() == currentTimeStamp)
            {
                // Returning on the first hit relies on the merge steps never adding a second entry
                // with the same timestamp.
                return weather;
            }
        }

        return null;
    }

}
