/*
 * A weather report: current, maximum and minimum temperature as floats, plus a description and an
 * id string. It has plain accessors and a fixed 3600 time to live.
 */
package fr.bramero.rera.data.models;

public class Weather extends ModelFromNetWork {

    private static final long serialVersionUID = 1570679569942910489L;

    /**
     * The float fields default to 0, so an unset temperature reads as 0 rather than as missing.
     * Nothing checks that the minimum is at most the maximum.
     */
    private float mTemperature;
    private float mTemperatureMax;
    private float mTemperatureMin;
    private String mWeatherDescription;
    private String mWeatherId;

    public float getTemperature() {
        return mTemperature;
    }

    public void setTemperature(float temperature) {
        mTemperature = temperature;
    }

    public float getTemperatureMax() {
        return mTemperatureMax;
    }

    public void setTemperatureMax(float temperatureMax) {
        mTemperatureMax = temperatureMax;
    }

    public float getTemperatureMin() {
        return mTemperatureMin;
    }

    public void setTemperatureMin(float temperatureMin) {
        mTemperatureMin = temperatureMin;
    }

    public String getWeatherDescription() {
        return mWeatherDescription;
    }

    public void setWeatherDescription(String weatherDescription) {
        mWeatherDescription = weatherDescription;
    }

    public String getWeatherId() {
        return mWeatherId;
    }

    public void setWeatherId(String weatherId) {
        mWeatherId = weatherId;
    }

    /**
     * time after which we should update the model
     * (set to 3 600 seconds)
     */
    @Override
    protected float getTimeToLive() {
        return 3600;
    }
}
