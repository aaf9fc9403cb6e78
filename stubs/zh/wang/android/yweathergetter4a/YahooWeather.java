/*
 * Stand-in for YahooWeather of the yweathergetter4a library (not served by any registry). The
 * Yahoo weather server is gone, so a query by GPS takes the device's last known location (GPS
 * first, then network) and answers with the nearest place of a weather data file: a JSON array of
 * {"city", "lat", "lon", "temp", "code"} objects whose path is the system property
 * cardashboard.weather.file. With no location, or no readable file, the listener gets an ErrorType
 * instead. The listener is called on the main thread.
 */
package zh.wang.android.yweathergetter4a;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class YahooWeather {
    private static final String TAG = "YahooWeather";
    private static final String WEATHER_FILE_PROPERTY = "cardashboard.weather.file";

    public enum ErrorType {
        NoLocationFound,
        NoWeatherData
    }

    public void queryYahooWeatherByGPS(Context context, final YahooWeatherInfoListener listener) {
        WeatherInfo info = null;
        ErrorType error = null;
        Location location = lastKnownLocation(context);
        if (location == null) {
            error = ErrorType.NoLocationFound;
        } else {
            try {
                info = nearest(location, readPlaces());
            } catch (IOException | JSONException e) {
                Log.w(TAG, "No weather data", e);
            }
            if (info == null) {
                error = ErrorType.NoWeatherData;
            }
        }
        final WeatherInfo answer = info;
        final ErrorType answerError = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.gotWeatherInfo(answer, answerError);
            }
        });
    }

    private static Location lastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    private static JSONArray readPlaces() throws IOException, JSONException {
        String path = System.getProperty(WEATHER_FILE_PROPERTY);
        if (path == null) {
            throw new IOException("No weather data file set in " + WEATHER_FILE_PROPERTY);
        }
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new JSONArray(out.toString("UTF-8"));
        }
    }

    /**
     * The place closest to the location, or null for an empty list.
     */
    private static WeatherInfo nearest(Location location, JSONArray places) throws JSONException {
        JSONObject best = null;
        float bestDistance = Float.MAX_VALUE;
        float[] distance = new float[1];
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    place.getDouble("lat"), place.getDouble("lon"), distance);
            if (distance[0] < bestDistance) {
                bestDistance = distance[0];
                best = place;
            }
        }
        if (best == null) {
            return null;
        }
        return new WeatherInfo(best.getString("city"), best.getInt("temp"), best.getInt("code"));
    }
}
