/*
 * Stand-in for YahooWeatherInfoListener of the yweathergetter4a library (not served by any
 * registry): receives the answer of a YahooWeather query on the main thread.
 */
package zh.wang.android.yweathergetter4a;

public interface YahooWeatherInfoListener {
    /**
     * Either the weather with a null error, or a null weather with the reason.
     */
    void gotWeatherInfo(WeatherInfo weatherInfo, YahooWeather.ErrorType errorType);
}
