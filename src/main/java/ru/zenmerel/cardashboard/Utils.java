/*
 * Gathers static helpers for a car dashboard app: clock and date text, launching pickers and app
 * screens whose results return to the calling activity under the request codes below, reading
 * artists, albums and tracks from the media store, turning OBD command ids into command objects
 * and handing ids to ObdGatewayService, and small storage, brightness and store-page helpers. The
 * methods are independent except where noted: getAllArtists and getAlbums rely on the shared
 * projection arrays, getCommandLabelOnId and LookUpCommand translate in opposite directions, and
 * createAllFolders must build the main folder before its subfolder. The only mutable static state
 * is the lazily built navigation intent list.
 */
package ru.zenmerel.cardashboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.SpeedCommand;
import com.github.pires.obd.commands.control.CalibrationIdCommand;
import com.github.pires.obd.commands.control.CalibrationVerificationCommand;
import com.github.pires.obd.commands.control.DesignOBDCommand;
import com.github.pires.obd.commands.control.DistanceMILOnCommand;
import com.github.pires.obd.commands.control.DistanceSinceCCCommand;
import com.github.pires.obd.commands.control.DtcNumberCommand;
import com.github.pires.obd.commands.control.EcuNameCommand;
import com.github.pires.obd.commands.control.EquivalentRatioCommand;
import com.github.pires.obd.commands.control.IgnitionMonitorCommand;
import com.github.pires.obd.commands.control.ModuleVoltageCommand;
import com.github.pires.obd.commands.control.PendingTroubleCodesCommand;
import com.github.pires.obd.commands.control.PermanentTroubleCodesCommand;
import com.github.pires.obd.commands.control.TimingAdvanceCommand;
import com.github.pires.obd.commands.control.TroubleCodesCommand;
import com.github.pires.obd.commands.control.VinCommand;
import com.github.pires.obd.commands.engine.AbsoluteLoadCommand;
import com.github.pires.obd.commands.engine.LoadCommand;
import com.github.pires.obd.commands.engine.MassAirFlowCommand;
import com.github.pires.obd.commands.engine.OilTempCommand;
import com.github.pires.obd.commands.engine.RPMCommand;
import com.github.pires.obd.commands.engine.RuntimeCommand;
import com.github.pires.obd.commands.engine.ThrottlePositionCommand;
import com.github.pires.obd.commands.fuel.AirFuelRatioCommand;
import com.github.pires.obd.commands.fuel.ConsumptionRateCommand;
import com.github.pires.obd.commands.fuel.FindFuelTypeCommand;
import com.github.pires.obd.commands.fuel.FuelLevelCommand;
import com.github.pires.obd.commands.fuel.WidebandAirFuelRatioCommand;
import com.github.pires.obd.commands.pressure.BarometricPressureCommand;
import com.github.pires.obd.commands.pressure.FuelPressureCommand;
import com.github.pires.obd.commands.pressure.FuelRailPressureCommand;
import com.github.pires.obd.commands.pressure.IntakeManifoldPressureCommand;
import com.github.pires.obd.commands.protocol.AvailablePidsCommand_01_20;
import com.github.pires.obd.commands.temperature.AirIntakeTemperatureCommand;
import com.github.pires.obd.commands.temperature.AmbientAirTemperatureCommand;
import com.github.pires.obd.commands.temperature.EngineCoolantTemperatureCommand;
import com.github.pires.obd.enums.AvailableCommandNames;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenmerel.cardashboard.classes.Album;
import ru.zenmerel.cardashboard.classes.Artist;
import ru.zenmerel.cardashboard.classes.Audio;
import ru.zenmerel.cardashboard.io.ObdGatewayService;

import static com.github.pires.obd.enums.AvailableCommandNames.*;

public class Utils {
    /**
     * Request codes passed to startActivityForResult; the caller's onActivityResult tells the
     * results apart by these values, so they must stay distinct. Both pickContact and openContacts
     * report under PICK_CONTACT.
     */
    public static final int PICK_CONTACT = 1001;
    public static final int AUDIO_SELECT = 1002;
    public static final int VIDEO_SELECT = 1005;
    public static final int IMAGE_SELECT = 1006;
    public static final int REQUEST_SETTINGS = 1007;
    /**
     * Columns requested by getAllArtists, which reads _ID, ARTIST, ARTIST_KEY and both counts by
     * column name; dropping one here makes getColumnIndex return -1 for it.
     */
    public static String[] artistsProjection = new String[]{
            MediaStore.Audio.Artists._ID,
            MediaStore.Audio.Artists.ARTIST_KEY,
            MediaStore.Audio.Artists.ARTIST,
            MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
            MediaStore.Audio.Artists.NUMBER_OF_TRACKS
    };
    /**
     * Columns requested by getAlbums and read back through Album's cursor constructor, so this
     * array and that constructor must agree.
     */
    public static String[] albumsProjection = new String[]{
            MediaStore.Audio.Albums._ID,
            MediaStore.Audio.Albums.ALBUM,
            MediaStore.Audio.Albums.ARTIST,
            MediaStore.Audio.Albums.ALBUM_ART,
            MediaStore.Audio.Albums.NUMBER_OF_SONGS,
            MediaStore.Audio.Albums.ALBUM_KEY,
    };
    private static final int defaultFlag = 0x00010000;
    /**
     * Built once on the first getExplicitIntents call and then shared by every caller; apps
     * installed or removed later are not reflected until the process restarts.
     */
    private static ArrayList<Intent> explicitIntents;

    /**
     * Formats as 24-hour hours and minutes, e.g. 2:05 pm gives "14:05". A new formatter is made
     * per call because SimpleDateFormat keeps mutable state and is not thread-safe.
     */
    public static String calendarToTime(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        return format.format(calendar.getTime());
    }

    /**
     * Produces the full weekday name, two-digit day, full month name and four-digit year, spelled
     * in the device's default locale.
     */
    public static String calendarToDate(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat("EEEE, dd MMMM yyyy");
        return format.format(calendar.getTime());
    }

    public static void pickContact(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        activity.startActivityForResult(intent, PICK_CONTACT);
    }

    public static void openContacts(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        activity.startActivityForResult(intent, PICK_CONTACT);
    }

    /**
     * ACTION_GET_CONTENT lets any provider of audio content answer; the chosen item comes back as
     * a Uri under AUDIO_SELECT, and getFileName can turn that Uri into a display name.
     */
    public static void selectAudio(Activity activity) {
        Intent intent_upload = new Intent();
        intent_upload.setType("audio/*");
        intent_upload.setAction(Intent.ACTION_GET_CONTENT);
        activity.startActivityForResult(intent_upload, AUDIO_SELECT);
    }

    /**
     * Unlike the audio and video helpers, this picks directly from the media store's external
     * images collection with ACTION_PICK, so only indexed images are offered.
     */
    public static void selectImage(Activity activity) {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(pickPhoto, IMAGE_SELECT);
    }

    public static void selectVideo(Activity activity) {
        Intent intent_upload = new Intent();
        intent_upload.setType("video/*");
        intent_upload.setAction(Intent.ACTION_GET_CONTENT);
        activity.startActivityForResult(intent_upload, VIDEO_SELECT);
    }

    /**
     * Returns seven entries in a fixed order: first a bare action intent not tied to any package,
     * then launch intents looked up by package name. getLaunchIntentForPackage returns null for a
     * package that is not installed or has no launcher activity, so the list can hold null entries
     * and callers must skip them.
     */
    public static ArrayList<Intent> getExplicitIntents(Context context){
        if (explicitIntents == null) {
            PackageManager currentPM = context.getPackageManager();
            explicitIntents = new ArrayList<>();
            explicitIntents.add(new Intent("android.intent.action.navigon.START_PUBLIC"));
            explicitIntents.add(currentPM.getLaunchIntentForPackage("com.navigon.navigator"));
            explicitIntents.add(currentPM.getLaunchIntentForPackage("com.google.android.apps.maps"));
            explicitIntents.add(currentPM.getLaunchIntentForPackage("ru.yandex.yandexnavi"));
            explicitIntents.add(currentPM.getLaunchIntentForPackage("ru.dublgis.dgismobile"));
            explicitIntents.add(currentPM.getLaunchIntentForPackage("com.navitel"));
            explicitIntents.add(currentPM.getLaunchIntentForPackage("com.waze"));
        }
        return explicitIntents;
    }

    /**
     * Opens the app's own selection screen rather than starting a navigator directly.
     */
    public static void startNavigation(Activity activity) {
            Intent navi = new Intent(activity,NavigationSelectActivity.class);
            activity.startActivity(navi);
    }

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, which is reported as disabled
     * rather than throwing.
     */
    public static boolean bluetoothEnabled(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return (mBluetoothAdapter != null) && mBluetoothAdapter.isEnabled();
    }

    /**
     * With a null album, returns every track the media store flags as music; otherwise keeps only
     * tracks of that album. Rows come sorted by album id, then track number, then title, so an
     * album's tracks arrive in disc order. Album filtering is done row by row in Java, so the
     * whole music library is scanned either way.
     */
    public static ArrayList<Audio> loadAudio(Context context, Album album) {
        ArrayList<Audio> audioList = new ArrayList<Audio>();
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = android.provider.MediaStore.Audio.Media.IS_MUSIC + "!= 0";
        String sortOrder = android.provider.MediaStore.Audio.Media.ALBUM_ID + " ASC, " +
                android.provider.MediaStore.Audio.Media.TRACK + " ASC, " +
                android.provider.MediaStore.Audio.Media.TITLE + " ASC";
        Cursor cursor = contentResolver.query(uri, null, selection, null, sortOrder);
        // An empty or missing cursor leaves the list empty; the cursor is still closed below
        // whenever it exists.
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                if (album == null) {
                    String data = cursor.getString(cursor
                            .getColumnIndex(android.provider.MediaStore.Audio.Media.DATA));
                    String title = cursor
                            .getString(cursor
                                    .getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE));
                    String albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    audioList.add(new Audio(data, title, albumName, artist, duration));
                }else{
                    // A track is kept only when both its album key and its artist string equal the
                    // album's, so tracks on that album credited to a different artist are left
                    // out.
                    if ((cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_KEY)).equals(album.getKey())) && (cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)).equals(album.getArtist()))) {
                        String data = cursor.getString(cursor
                                .getColumnIndex(android.provider.MediaStore.Audio.Media.DATA));
                        String title = cursor
                                .getString(cursor
                                        .getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE));
                        String albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                        String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                        long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                        audioList.add(new Audio(data, title, albumName, artist, duration));
                    }
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return audioList;
    }

    /**
     * Works in two passes: first one Artist per row of the artists table, with counts kept as
     * strings, then a per-artist query of that artist's albums to pick a cover image. The first
     * cursor is closed before the second pass starts.
     */
    public static List<Artist> getAllArtists(ContentResolver contentResolver) {
        List<Artist> artists = new ArrayList<>();
        Cursor cursor = contentResolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, artistsProjection, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                artists.add(new Artist(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Artists._ID)), cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.Artists.ARTIST)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST_KEY)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS))));
            }
            cursor.close();
        }
        for (Artist artist : artists) {
            // Artists whose track count parses to zero skip the album query entirely and keep
            // whatever art their constructor set.
            if (Integer.parseInt(artist.getNumberOfTracks()) > 0) {

                // Use the first album art found for the artist
                Cursor albumCursor = contentResolver.query(MediaStore.Audio.Artists.Albums.getContentUri("external", artist.getId()),
                        new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Albums.NUMBER_OF_SONGS, MediaStore.Audio.Albums.FIRST_YEAR, MediaStore.Audio.Albums.ALBUM_ART },
                        null, null, MediaStore.Audio.Albums.ALBUM_KEY);
                // Albums are ordered by album key, so the chosen cover is the first album in that
                // order whose art path is non-empty; albums without art are passed over, and if
                // none has art the artist's art is left unchanged.
                if (albumCursor != null) {
                    while (albumCursor.moveToNext()) {
                        String art = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                        if ((art != null) && (!art.isEmpty())) {
                            artist.setArt(art);
                            break;
                        }
                    }
                    albumCursor.close();
                }
            }
        }
        return artists;
    }

    /**
     * Returns the albums of one artist, ordered by album key. Any exception during the query or
     * while building an Album is printed and the albums collected so far are returned instead of
     * propagating.
     */
    public static List<Album> getAlbums(ContentResolver contentResolver, Artist artist) {
        List<Album> albumList = new ArrayList<>();
        try {
            Cursor cursor = contentResolver.query(MediaStore.Audio.Artists.Albums.getContentUri("external", artist.getId()),albumsProjection, null, null, MediaStore.Audio.Media.ALBUM_KEY);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    albumList.add(new Album(cursor));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return albumList;
    }

    /**
     * Splits the duration into whole minutes and leftover seconds, e.g. 125000 ms gives 2 and 5.
     * Minutes are not wrapped into hours, so 3725000 ms gives 62 and 5; the resource string
     * decides the layout.
     */
    @SuppressLint("DefaultLocale")
    public static String millisecondsToTimeString(Context context, long ms) {
        return String.format(context.getResources().getString(R.string.track_time_string),
                TimeUnit.MILLISECONDS.toMinutes(ms),
                TimeUnit.MILLISECONDS.toSeconds(ms) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ms))
        );
    }

    /**
     * Same minute and second split as millisecondsToTimeString, but formatted with the progress
     * resource string so the two displays can differ.
     */
    public static String millisecondsToProgressString(Context context, long ms) {
        return String.format(context.getResources().getString(R.string.track_progress_string),
                TimeUnit.MILLISECONDS.toMinutes(ms),
                TimeUnit.MILLISECONDS.toSeconds(ms) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ms))
        );
    }

    /**
     * Sends the id to ObdGatewayService as a start request with a custom action and a cmdId extra;
     * startService creates the service if needed, otherwise the intent is delivered to the running
     * instance.
     */
    public static void addCommand(Context context, String cmd) {
        Intent commandIntent = new Intent(context, ObdGatewayService.class);
        commandIntent.setAction("ru.zenmerel.cardashboard.io.ACTION_ADD_COMMAND");
        commandIntent.putExtra("cmdId", cmd);
        context.startService(commandIntent);
    }

    /**
     * Maps an AvailableCommandNames constant name to its human-readable value; an unknown name
     * yields an empty string and a null id throws. LookUpCommand performs the reverse mapping.
     */
    public static String getCommandLabelOnId(String cmdId) {
        for (AvailableCommandNames item : AvailableCommandNames.values()) {
            if (cmdId.equals(item.name()))
                return item.getValue();
        }
        return "";
    }

    /**
     * Maps a stored id to a new command instance on every call. Most ids are AvailableCommandNames
     * constant names, but the last five branches compare against fully qualified class names. Any
     * id that matches nothing falls through to a speed command, so the result is never null. A
     * null id throws before any comparison.
     */
    public static ObdCommand getCommandOnId(String id) {


        // Branches are tested in order and the first equal string wins. Some different ids map to
        // the same command class, e.g. FUEL_CONSUMPTION_RATE and ENGINE_FUEL_RATE both yield
        // ConsumptionRateCommand.
        if (id.equals(AIR_INTAKE_TEMP.toString())) {
            return new AirIntakeTemperatureCommand();
        } else if (id.equals(AMBIENT_AIR_TEMP.toString())) {
            return new AmbientAirTemperatureCommand();
        } else if (id.equals(ENGINE_COOLANT_TEMP.toString())) {
            return new EngineCoolantTemperatureCommand();
        } else if (id.equals(BAROMETRIC_PRESSURE.toString())) {
            return new BarometricPressureCommand();
        } else if (id.equals(FUEL_PRESSURE.toString())) {
            return new FuelPressureCommand();
        } else if (id.equals(INTAKE_MANIFOLD_PRESSURE.toString())) {
            return new IntakeManifoldPressureCommand();
        } else if (id.equals(ENGINE_LOAD.toString())) {
            return new LoadCommand();
        } else if (id.equals(ENGINE_RUNTIME.toString())) {
            return new RuntimeCommand();
        } else if (id.equals(ENGINE_RPM.toString())) {
            return new RPMCommand();
        } else if (id.equals(SPEED.toString())) {
            return new SpeedCommand();
        } else if (id.equals(MAF.toString())) {
            return new MassAirFlowCommand();
        } else if (id.equals(THROTTLE_POS.toString())) {
            return new ThrottlePositionCommand();
        } else if (id.equals(TROUBLE_CODES.toString())) {
            return new TroubleCodesCommand();
        } else if (id.equals(PENDING_TROUBLE_CODES.toString())) {
            return new PendingTroubleCodesCommand();
        } else if (id.equals(PERMANENT_TROUBLE_CODES.toString())) {
            return new PermanentTroubleCodesCommand();
        } else if (id.equals(FUEL_LEVEL.toString())) {
            return new FuelLevelCommand();
        } else if (id.equals(FUEL_TYPE.toString())) {
            return new FindFuelTypeCommand();
        } else if (id.equals(FUEL_CONSUMPTION_RATE.toString())) {
            return new ConsumptionRateCommand();
        } else if (id.equals(TIMING_ADVANCE.toString())) {
            return new TimingAdvanceCommand();
        }else if (id.equals(DTC_NUMBER.toString())) {
            return new DtcNumberCommand();
        } else if (id.equals(EQUIV_RATIO.toString())) {
            return new EquivalentRatioCommand();
        } else if (id.equals(DISTANCE_TRAVELED_AFTER_CODES_CLEARED.toString())) {
            return new DistanceSinceCCCommand();
        }
        else if (id.equals(CONTROL_MODULE_VOLTAGE.toString())) {
            return new ModuleVoltageCommand();
        } else if (id.equals(ENGINE_FUEL_RATE.toString())) {
            return new ConsumptionRateCommand();
        } else if (id.equals(FUEL_RAIL_PRESSURE.toString())) {
            return new FuelRailPressureCommand();
        } else if (id.equals(VIN.toString())) {
            return new VinCommand();
        } else if (id.equals(DISTANCE_TRAVELED_MIL_ON.toString())) {
            return new DistanceMILOnCommand();
        } else if (id.equals(TIME_TRAVELED_MIL_ON.toString())) {
            return new DistanceMILOnCommand();
        } else if (id.equals(TIME_SINCE_TC_CLEARED.toString())) {
            return new DistanceSinceCCCommand();
        } else if (id.equals(REL_THROTTLE_POS.toString())) {
            return new ThrottlePositionCommand();
        } else if (id.equals(ABS_LOAD.toString())) {
            return new AbsoluteLoadCommand();
        } else if (id.equals(ENGINE_OIL_TEMP.toString())) {
            return new OilTempCommand();
        } else if (id.equals(AIR_FUEL_RATIO.toString())) {
            return new AirFuelRatioCommand();
        } else if (id.equals(WIDEBAND_AIR_FUEL_RATIO.toString())) {
            return new WidebandAirFuelRatioCommand();
        } else if (id.equals(IGNITION_MONITOR.toString())) {
            return new IgnitionMonitorCommand();
        } else if (id.equals(CalibrationIdCommand.class.getName())) {
            return new CalibrationIdCommand();
        } else if (id.equals(AvailablePidsCommand_01_20.class.getName())) {
            return new AvailablePidsCommand_01_20();
        } else if (id.equals(EcuNameCommand.class.getName())) {
            return new EcuNameCommand();
        } else if (id.equals(DesignOBDCommand.class.getName())) {
            return new DesignOBDCommand();
        } else if (id.equals(CalibrationVerificationCommand.class.getName())) {
            return new CalibrationVerificationCommand();
        } else {
            return new SpeedCommand();
        }


    }

    /**
     * For content Uris, asks the provider for its DISPLAY_NAME column; provider errors are printed
     * and swallowed. Any other scheme, or a missing name, falls back to the last path segment
     * below.
     */
    public static String getFileName(Context context, Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        // Cuts after the last slash, e.g. a path ending in /Music/a.mp3 gives a.mp3; a path with
        // no slash is returned whole.
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Root app folder directly under the external storage directory, with no trailing slash.
     */
    public static String getMainFolder(){
        return Environment.getExternalStorageDirectory().getPath() + "/CarDashboard";
    }

    public static String getBackgroundsFolder(){
        // Unlike getMainFolder, this path ends with a slash, so callers append file names
        // directly.
        return getMainFolder() + "/Backgrounds/";
    }

    /**
     * Returns true when the path already exists. mkdir creates only the last path component, so
     * the parent must already exist or creation fails and false is returned.
     */
    public static boolean createFolder(String folderName){
        File newFolder = new File(folderName);
        if (!newFolder.exists())
        {
            return newFolder.mkdir();
        }
        return true;
    }

    /**
     * The main folder is created first because createFolder's single-level mkdir needs it to exist
     * before the backgrounds subfolder can be made.
     */
    public static void createAllFolders(){
        createFolder(Utils.getMainFolder());
        createFolder(Utils.getBackgroundsFolder());
    }

    /**
     * Before Android 6.0 the system settings write permission is granted at install time, so the
     * check only applies from API 23 on, through Settings.System.canWrite.
     */
    public static boolean checkSystemWritePermission(Context context) {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(context);
        }
        return retVal;
    }

    /**
     * Clamps the level into the 0 to 255 range that SCREEN_BRIGHTNESS accepts, e.g. 300 becomes
     * 255 and -5 becomes 0. Without write permission the call does nothing and reports no failure.
     */
    public static void setBrightness(Context context, int level) {
        if (checkSystemWritePermission(context)) {
            if (level < 0) {
                level = 0;
            } else if (level > 255) {
                level = 255;
            }
            Settings.System.putInt(
                    context.getApplicationContext().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS,
                    level);
        }
    }

    public static boolean fileExists(String path){
        File file = new File(path);
        return file.exists();
    }

    /**
     * The settings screen's result returns to the activity under REQUEST_SETTINGS.
     */
    public static void openSettings(Activity activity){
        Intent settings = new Intent(activity, SettingsActivity.class);
        activity.startActivityForResult(settings, Utils.REQUEST_SETTINGS);
    }

    /**
     * Reverse of getCommandLabelOnId: maps a human-readable label back to its constant name. Text
     * that matches no label is returned unchanged, so ids that are already constant names or class
     * names pass through.
     */
    public static String LookUpCommand(String txt) {
        for (AvailableCommandNames item : AvailableCommandNames.values()) {
            if (item.getValue().equals(txt)) return item.name();
        }
        return txt;
    }


    public static void showDiagHelp(Activity activity){
        Intent diagHelp = new Intent(activity, DiagHelpActivity.class);
        activity.startActivity(diagHelp);
    }

    /**
     * Tries the store app through the market scheme first; the flags keep the store screen out of
     * this app's back stack and open it as its own document in a separate task. If no activity
     * handles that scheme, ActivityNotFoundException triggers the web page fallback, which is
     * started without those flags.
     */
    public static void rateApp(Context context){
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }
}
