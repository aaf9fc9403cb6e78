/*
 * Stand-in for WeatherInfo of the yweathergetter4a library (not served by any registry): the
 * current weather of one place - its city, the temperature in degrees Celsius and the Yahoo
 * condition code (0-47).
 */
package zh.wang.android.yweathergetter4a;

public class WeatherInfo {
    private final String locationCity;
    private final int currentTemp;
    private final int currentCode;

    WeatherInfo(String locationCity, int currentTemp, int currentCode) {
        this.locationCity = locationCity;
        this.currentTemp = currentTemp;
        this.currentCode = currentCode;
    }

    public String getLocationCity() {
        return locationCity;
    }

    public int getCurrentTemp() {
        return currentTemp;
    }

    public int getCurrentCode() {
        return currentCode;
    }
}
