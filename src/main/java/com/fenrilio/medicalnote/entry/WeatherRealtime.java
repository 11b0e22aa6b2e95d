/*
 * Mirrors a nested realtime weather response as plain objects. The top level holds status,
 * language, server time, timezone shift, unit, a coordinate list and one ResultEntity.
 * ResultEntity holds the current readings plus a PrecipitationEntity, split into nearest and local
 * parts, and a WindEntity. Every class here only stores and returns values and never validates,
 * converts or fills in defaults, so unset object fields stay null and unset numbers stay zero.
 */
package com.fenrilio.medicalnote.entry;

import java.util.List;

public class WeatherRealtime {

    private String status;
    /**
     * Null until setResult runs, so callers reading nested readings must check it first.
     */
    private ResultEntity result;
    private String lang;
    /**
     * Kept as int, like tzshift below; no unit or conversion is applied here.
     */
    private int server_time;
    private int tzshift;
    private String unit;
    /**
     * Coordinates as a list of boxed doubles; setLocation stores the given reference and
     * getLocation hands the same reference back, so changes made through either are shared.
     */
    private List<Double> location;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setResult(ResultEntity result) {
        this.result = result;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setServer_time(int server_time) {
        this.server_time = server_time;
    }

    public void setTzshift(int tzshift) {
        this.tzshift = tzshift;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setLocation(List<Double> location) {
        this.location = location;
    }

    public String getStatus() {
        return status;
    }

    public ResultEntity getResult() {
        return result;
    }

    public String getLang() {
        return lang;
    }

    public int getServer_time() {
        return server_time;
    }

    public int getTzshift() {
        return tzshift;
    }

    public String getUnit() {
        return unit;
    }

    public List<Double> getLocation() {
        return location;
    }

    /**
     * Current weather readings. Temperature is a float while the other decimal readings are
     * doubles, so it keeps less precision.
     */
    public static class ResultEntity {

        private String status;
        private float temperature;
        /**
         * Condition code kept as the raw string; nothing here maps it to a display value.
         */
        private String skycon;
        private double cloudrate;
        /**
         * The air quality index and pm25 are ints, so fractional readings cannot be held.
         */
        private int aqi;
        private double humidity;
        private int pm25;
        /**
         * Both nested objects stay null unless set, so reading their fields needs a null check.
         */
        private PrecipitationEntity precipitation;
        private WindEntity wind;

        public void setStatus(String status) {
            this.status = status;
        }

        public void setTemperature(float temperature) {
            this.temperature = temperature;
        }

        public void setSkycon(String skycon) {
            this.skycon = skycon;
        }

        public void setCloudrate(double cloudrate) {
            this.cloudrate = cloudrate;
        }

        public void setAqi(int aqi) {
            this.aqi = aqi;
        }

        public void setHumidity(double humidity) {
            this.humidity = humidity;
        }

        public void setPm25(int pm25) {
            this.pm25 = pm25;
        }

        public void setPrecipitation(PrecipitationEntity precipitation) {
            this.precipitation = precipitation;
        }

        public void setWind(WindEntity wind) {
            this.wind = wind;
        }

        public String getStatus() {
            return status;
        }

        public float getTemperature() {
            return temperature;
        }

        public String getSkycon() {
            return skycon;
        }

        public double getCloudrate() {
            return cloudrate;
        }

        public int getAqi() {
            return aqi;
        }

        public double getHumidity() {
            return humidity;
        }

        public int getPm25() {
            return pm25;
        }

        public PrecipitationEntity getPrecipitation() {
            return precipitation;
        }

        public WindEntity getWind() {
            return wind;
        }

        /**
         * Groups two precipitation views: the nearest event and the reading at the location
         * itself; either may be null.
         */
        public static class PrecipitationEntity {

            private NearestEntity nearest;
            private LocalEntity local;

            public void setNearest(NearestEntity nearest) {
                this.nearest = nearest;
            }

            public void setLocal(LocalEntity local) {
                this.local = local;
            }

            public NearestEntity getNearest() {
                return nearest;
            }

            public LocalEntity getLocal() {
                return local;
            }

            /**
             * Nearest precipitation with its own status string plus distance and intensity as
             * doubles; units are not fixed by this class.
             */
            public static class NearestEntity {

                private String status;
                private double distance;
                private double intensity;

                public void setStatus(String status) {
                    this.status = status;
                }

                public void setDistance(double distance) {
                    this.distance = distance;
                }

                public void setIntensity(double intensity) {
                    this.intensity = intensity;
                }

                public String getStatus() {
                    return status;
                }

                public double getDistance() {
                    return distance;
                }

                public double getIntensity() {
                    return intensity;
                }
            }

            /**
             * Precipitation at the location itself: status, the name of the data source as a
             * string, and an intensity double.
             */
            public static class LocalEntity {

                private String status;
                private String datasource;
                private double intensity;

                public void setStatus(String status) {
                    this.status = status;
                }

                public void setDatasource(String datasource) {
                    this.datasource = datasource;
                }

                public void setIntensity(double intensity) {
                    this.intensity = intensity;
                }

                public String getStatus() {
                    return status;
                }

                public String getDatasource() {
                    return datasource;
                }

                public double getIntensity() {
                    return intensity;
                }
            }
        }

        /**
         * Wind direction and speed as doubles, stored as given with no range check or unit
         * conversion.
         */
        public static class WindEntity {

            private double direction;
            private double speed;

            public void setDirection(double direction) {
                this.direction = direction;
            }

            public void setSpeed(double speed) {
                this.speed = speed;
            }

            public double getDirection() {
                return direction;
            }

            public double getSpeed() {
                return speed;
            }
        }
    }
}
