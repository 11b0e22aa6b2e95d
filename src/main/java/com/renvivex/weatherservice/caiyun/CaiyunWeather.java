/*
 * Plain data classes that Gson fills from a weather forecast answer, setting the private fields
 * directly because there are no setters. Each daily series is a list of per-date entries. aqi,
 * pm25 and precipitation reuse DailyAverage, whose fields Gson also fills in the subclasses, while
 * wind nests its average in AvgEntity. Fields missing from the JSON stay null for objects, lists
 * and strings, and 0.0 for doubles.
 */
package com.renvivex.weatherservice.caiyun;

import java.util.List;

/**
 * The parts of a Caiyun v2 forecast.json answer that ForecastResponseHandler reads:
 * {"status":"ok","result":{"daily":{"temperature":[{"date":"2016-08-01","max":30.0,"min":22.0}],
 * "skycon":[{"date":...,"value":"CLEAR_DAY"}],"aqi":[{"date":...,"avg":50.0}],"pm25":[...],
 * "precipitation":[...],"wind":[{"date":...,"avg":{"direction":90.0,"speed":10.0}}]}}}.
 * Wind speed is in km/h, direction in degrees.
 */
public class CaiyunWeather
{
    /**
     * Top-level status string that the answer carries beside the result.
     */
    private String status;

    /**
     * Null when the JSON has no result key.
     */
    private ResultEntity result;

    public String getStatus()
    {
        return status;
    }

    public ResultEntity getResult()
    {
        return result;
    }

    public static class ResultEntity
    {
        /**
         * Every daily series below lives under this block.
         */
        private DailyEntity daily;

        public DailyEntity getDaily()
        {
            return daily;
        }

        public static class DailyEntity
        {
            /**
             * The lists are separate and each entry carries its own date string, so days in
             * different lists can be paired by that date.
             */
            private List<TemperatureEntity> temperature;
            private List<SkyconEntity> skycon;
            private List<AqiEntity> aqi;
            private List<Pm25Entity> pm25;
            private List<PrecipitationEntity> precipitation;
            private List<WindEntity> wind;

            public List<TemperatureEntity> getTemperature()
            {
                return temperature;
            }

            public List<SkyconEntity> getSkycon()
            {
                return skycon;
            }

            public List<AqiEntity> getAqi()
            {
                return aqi;
            }

            public List<Pm25Entity> getPm25()
            {
                return pm25;
            }

            public List<PrecipitationEntity> getPrecipitation()
            {
                return precipitation;
            }

            public List<WindEntity> getWind()
            {
                return wind;
            }

            public static class TemperatureEntity
            {
                /**
                 * The date is kept as the text the JSON sends and is not parsed.
                 */
                private String date;
                /**
                 * The day's high and low read as 0.0 when absent.
                 */
                private double max;
                private double min;

                public String getDate()
                {
                    return date;
                }

                public double getMax()
                {
                    return max;
                }

                public double getMin()
                {
                    return min;
                }
            }

            public static class SkyconEntity
            {
                private String date;
                /**
                 * The sky condition code is kept as a raw string, so an unknown code still parses.
                 */
                private String value;

                public String getDate()
                {
                    return date;
                }

                public String getValue()
                {
                    return value;
                }
            }

            /** A day's average, the shape that aqi, pm25 and precipitation share. */
            public static class DailyAverage
            {
                private String date;
                /**
                 * A missing avg reads as 0.0, which looks the same as a real zero.
                 */
                private double avg;

                public String getDate()
                {
                    return date;
                }

                public double getAvg()
                {
                    return avg;
                }
            }

            /**
             * These empty subclasses give each series its own element type while sharing
             * DailyAverage's date and avg fields.
             */
            public static class AqiEntity extends DailyAverage
            {
            }

            public static class Pm25Entity extends DailyAverage
            {
            }

            public static class PrecipitationEntity extends DailyAverage
            {
            }

            public static class WindEntity
            {
                private String date;
                /**
                 * Unlike the other series, the average here is an object holding two numbers, so
                 * it needs its own nested class.
                 */
                private AvgEntity avg;

                public String getDate()
                {
                    return date;
                }

                public AvgEntity getAvg()
                {
                    return avg;
                }

                public static class AvgEntity
                {
                    private double direction;
                    private double speed;

                    public double getDirection()
                    {
                        return direction;
                    }

                    public double getSpeed()
                    {
                        return speed;
                    }
                }
            }
        }
    }
}
