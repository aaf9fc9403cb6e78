/*
 * Connects to the Bluetooth OBD adapter chosen in preferences, feeds it command jobs from a
 * blocking queue and broadcasts each outcome. As an IntentService it handles intents one at a time
 * on its worker thread, dispatching them in onHandleIntent; ACTION_RESTART opens the socket,
 * queues the adapter setup commands and runs them at once. When a pass of executeQueue drains the
 * queue, it re-queues the polling commands if loading is on and sends itself ACTION_EXECUTE_QUEUE,
 * so polling goes on as a chain of intents until stop clears isRunning. Receivers registered with
 * statusFilter get the started, stopped, error, result and not-supported broadcasts.
 */
package ru.zenmerel.cardashboard.io;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.github.pires.obd.commands.SpeedCommand;
import com.github.pires.obd.commands.engine.RPMCommand;
import com.github.pires.obd.commands.fuel.FuelLevelCommand;
import com.github.pires.obd.commands.protocol.EchoOffCommand;
import com.github.pires.obd.commands.protocol.LineFeedOffCommand;
import com.github.pires.obd.commands.protocol.ObdRawCommand;
import com.github.pires.obd.commands.protocol.ObdResetCommand;
import com.github.pires.obd.commands.protocol.SelectProtocolCommand;
import com.github.pires.obd.commands.protocol.TimeoutCommand;
import com.github.pires.obd.commands.temperature.AmbientAirTemperatureCommand;
import com.github.pires.obd.enums.AvailableCommandNames;
import com.github.pires.obd.enums.ObdProtocols;
import com.github.pires.obd.exceptions.UnsupportedCommandException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import ru.zenmerel.cardashboard.Utils;
import ru.zenmerel.cardashboard.data.SQLHelper;

/**
 * This service is responsible for establishing and maintaining a
 * connection between the device where the application runs and an
 * OBD Bluetooth interface.
 * <p/>
 * It also holds the queue of ObdCommandJobs and broadcasts their results.
 */
public class ObdGatewayService extends IntentService {


    private static final String TAG = ObdGatewayService.class.getName();
    /**
     * Broadcast actions; both job broadcasts carry a cmdId extra, and the result one also carries
     * the value, unit and formatted value.
     */
    public static final String SERVICE_STARTED = "ru.zenmerel.cardashboard.io.SERVICE_STARTED";
    public static final String SERVICE_STOPPED = "ru.zenmerel.cardashboard.io.SERVICE_STOPPED";
    public static final String SERVICE_ERROR = "ru.zenmerel.cardashboard.io.SERVICE_ERROR";
    public static final String SERVICE_JOB_RESULT = "ru.zenmerel.cardashboard.io.SERVICE_JOB_RESULT";
    public static final String SERVICE_JOB_NOT_SUPPORTED = "ru.zenmerel.cardashboard.io.SERVICE_JOB_NOT_SUPPORTED";
    /**
     * Actions handled in onHandleIntent; ACTION_ADD_COMMAND reads a cmdId extra and
     * ACTION_ADD_RAW_CMD reads a cmd extra.
     */
    public static final String ACTION_RESTART = "ru.zenmerel.cardashboard.io.ACTION_RESTART";
    public static final String ACTION_ADD_COMMAND = "ru.zenmerel.cardashboard.io.ACTION_ADD_COMMAND";
    public static final String ACTION_STOP = "ru.zenmerel.cardashboard.io.ACTION_STOP";
    public static final String ACTION_CLEAR_QUEUE = "ru.zenmerel.cardashboard.io.ACTION_CLEAR_QUEUE";
    public static final String ACTION_EXECUTE_QUEUE = "ru.zenmerel.cardashboard.io.ACTION_EXECUTE_QUEUE";
    public static final String ACTION_ADD_RAW_CMD = "ru.zenmerel.cardashboard.io.ACTION_ADD_RAW_CMD";
    public static final String ACTION_START_LOAD = "ru.zenmerel.cardashboard.io.ACTION_START_LOAD";
    public static final String ACTION_STOP_LOAD = "ru.zenmerel.cardashboard.io.ACTION_STOP_LOAD";

    /**
     * Filled once by the static block with all five broadcast actions, so a receiver registered
     * with it gets every status this service sends.
     */
    public static IntentFilter statusFilter = new IntentFilter();

    static {
        statusFilter.addAction(SERVICE_STARTED);
        statusFilter.addAction(SERVICE_STOPPED);
        statusFilter.addAction(SERVICE_ERROR);
        statusFilter.addAction(SERVICE_JOB_RESULT);
        statusFilter.addAction(SERVICE_JOB_NOT_SUPPORTED);
    }

    /**
     * Set only in start, and startObdConnection reads the protocol from it, so a connection must
     * go through start.
     */
    SharedPreferences prefs;
    /**
     * When true, each finished pass of executeQueue re-queues the polling commands through
     * loadJobs.
     */
    boolean isLoad;
    /**
     * True only between a successful socket connect and the next stop; it gates both the
     * executeQueue loop and its rescheduling.
     */
    boolean isRunning;
    private BluetoothDevice dev = null;
    private BluetoothSocket sock = null;
    /**
     * The setup jobs take ids 1 to 7, then startObdConnection resets this, so the next job queued
     * gets id 1 again.
     */
    protected Long queueCounter = 0L;

    /**
     * Unbounded, so put never waits for room; queueJob fills it, and executeQueue, clearQueue and
     * stop empty it.
     */
    protected BlockingQueue<ObdCommandJob> jobsQueue = new LinkedBlockingQueue<>();

    public ObdGatewayService() {
            super("ObdGatewayService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Log.v(TAG, "onHandleIntent" + intent.getAction());
            // Actions not listed here are ignored.
            switch (intent.getAction()) {
                case ACTION_RESTART:
                    // An open connection is closed first so start always opens a fresh socket.
                    if (isRunning())
                        stop();
                    try {
                        start();
                        // Reached only when start returns normally, so polling jobs are added only
                        // after a successful connect; a failed start is just printed.
                        isLoad = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case ACTION_STOP:
                    stop();
                    break;
                case ACTION_CLEAR_QUEUE:
                    clearQueue();
                    break;
                case ACTION_ADD_COMMAND:
                    try {
                        // Any exception while building or queuing the job is printed and nothing
                        // is queued.
                        String cmdId = intent.getStringExtra("cmdId");
                        queueJob(new ObdCommandJob(Utils.getCommandOnId(cmdId)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case ACTION_EXECUTE_QUEUE:
                    try {
                        // Each polling pass normally arrives here through the intent that
                        // executeQueue sends itself.
                        executeQueue();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case ACTION_ADD_RAW_CMD:
                    try {
                        String cmd = intent.getStringExtra("cmd");
                        // ObdRawCommand.getName reads the PID from the fourth character on, so a
                        // short command such as "04" gets a trailing space; the adapter skips spaces.
                        queueJob(new ObdCommandJob(new ObdRawCommand(cmd + " ")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case ACTION_START_LOAD:
                    // Takes effect at the end of the next pass of executeQueue, where loadJobs is
                    // called only while this is true.
                    isLoad = true;
                    break;
                case ACTION_STOP_LOAD:
                    isLoad = false;
                    break;
            }
        }
    }

    /**
     * Start and configure the connection to the OBD interface.
     *
     * @throws IOException
     */
    public void start() throws IOException {
            Log.d(TAG, "Starting service..");

            // Kept in prefs so startObdConnection can read the protocol preference.
            prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String remoteDevice = prefs.getString("bluetooth_list_preference", null);
        // A missing or empty device address sends SERVICE_ERROR, then stop sends SERVICE_STOPPED,
        // and the IOException tells the caller that start failed.
        if (remoteDevice == null || "".equals(remoteDevice)) {
            Log.e(TAG, "No Bluetooth device has been selected.");
            sendStatus(SERVICE_ERROR);
            stop();
            throw new IOException();
        } else {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            // The preference holds the device's hardware address, which getRemoteDevice turns into
            // a device handle.
            dev = btAdapter.getRemoteDevice(remoteDevice);

            /*
             * Stop discovering things
             */
            Log.d(TAG, "Stopping Bluetooth discovery.");
            // An active discovery scan slows a Bluetooth connection, so it is cancelled before
            // connecting.
            btAdapter.cancelDiscovery();

            try {
                startObdConnection();
            } catch (IOException e) {
                // startObdConnection has already broadcast the error and stopped.
                throw e;
            } catch (Exception e) {
                // Other exceptions, such as the IllegalArgumentException ObdProtocols.valueOf
                // throws for an unknown protocol name, end the same way as a failed connection.
                Log.e(
                        TAG,
                        "There was an error while establishing connection. -> "
                                + e.getMessage()
                );

                sendStatus(SERVICE_ERROR);
                stop();
                throw new IOException();
            }
        }
    }

    /**
     * Open the Bluetooth socket and queue the connection configuration jobs.
     *
     * @throws IOException
     */
    private void startObdConnection() throws IOException {
        Log.d(TAG, "Starting OBD connection..");
        // Cleared before connecting so a failed connect leaves the service marked as not running.
        isRunning = false;

        // Instantiate a BluetoothSocket for the remote device and connect it.

        try {
            sock = BluetoothManager.connect(dev);
        } catch (Exception e2) {
            sendStatus(SERVICE_ERROR);
            Log.e(TAG, "There was an error while establishing Bluetooth connection. Stopping app..", e2);
            stop();
            throw new IOException();
        }
        // Must be set before executeQueue runs, since its loop runs only while isRunning is true.
        isRunning = true;
        sendStatus(SERVICE_STARTED);
        // Let's configure the connection.
        Log.d(TAG, "Queueing jobs for connection configuration..");
        // Order matters: the adapter is reset first, then echo and line feeds are turned off and
        // the timeout and protocol set, before the first vehicle request.
        queueJob(new ObdCommandJob(new ObdResetCommand()));

        // Init OBD-II
        queueJob(new ObdCommandJob(new EchoOffCommand()));
        queueJob(new ObdCommandJob(new EchoOffCommand()));
        queueJob(new ObdCommandJob(new LineFeedOffCommand()));
        queueJob(new ObdCommandJob(new TimeoutCommand(62)));
        // Get protocol from preferences
        final String protocol = prefs.getString("obd_protocol_preference", "AUTO");
        queueJob(new ObdCommandJob(new SelectProtocolCommand(ObdProtocols.valueOf(protocol))));
        queueJob(new ObdCommandJob(new AmbientAirTemperatureCommand()));
        queueCounter = 0L;
        Log.d(TAG, "Initialization jobs queued.");

        try {
            // Runs the setup jobs on this thread; if the service is still running afterwards,
            // executeQueue schedules the next pass itself.
            executeQueue();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts that the job's command is not supported.
     */
    private void sendNotSupported(ObdCommandJob job) {
        // Used for I/O and other execution failures as well, with the same cmdId key that result
        // broadcasts carry.
        final String cmdId = Utils.LookUpCommand(job.getCommand().getName());
        Intent i = new Intent(SERVICE_JOB_NOT_SUPPORTED);
        i.putExtra("cmdId", cmdId);
        sendBroadcast(i);
    }

    private void sendResult(ObdCommandJob job) {
        // Sent only for jobs that ran without error; the others went out through sendNotSupported.
        final String cmdResult = job.getCommand().getCalculatedResult();
        final String cmdFormattedResult = job.getCommand().getFormattedResult();
        final String cmdResultUnit = job.getCommand().getResultUnit();
        // Receivers match results and not-supported notices by this id, which Utils.LookUpCommand
        // derives from the command name.
        final String cmdId = Utils.LookUpCommand(job.getCommand().getName());
        Log.v(TAG, "stateUpdate : " + job.getCommand().getName() + " = " + cmdResult + " id= " + cmdId);

        Intent i = new Intent(SERVICE_JOB_RESULT);
        i.putExtra("cmdId", cmdId);
        i.putExtra("cmdResult", cmdResult);
        i.putExtra("cmdResultUnit", cmdResultUnit);
        i.putExtra("cmdFormattedResult", cmdFormattedResult);
        sendBroadcast(i);
}

    private void sendStatus(String status) {
        // Status broadcasts carry no extras; the action string is the whole message.
        Intent i = new Intent(status);
        sendBroadcast(i);
    }

    /**
     * Queues speed, RPM and fuel level, then each saved button command not already listed; with
     * saved ids SPEED, X and X only one X job is added beyond the fixed three.
     */
    public void loadJobs() {
        // Does nothing unless a connection is up.
        if (isRunning()) {
            queueJob(new ObdCommandJob(new SpeedCommand()));
            queueJob(new ObdCommandJob(new RPMCommand()));
            queueJob(new ObdCommandJob(new FuelLevelCommand()));
            List<String> commands = new ArrayList<>();
            commands.add(AvailableCommandNames.SPEED.toString());
            commands.add(AvailableCommandNames.ENGINE_RPM.toString());
            commands.add(AvailableCommandNames.FUEL_LEVEL.toString());

            // Saved ids are compared with the AvailableCommandNames strings above, so a button for
            // a fixed command is not queued twice.
            List<String > cmdList = SQLHelper.getInstance(this).loadOdbButtons();

            for (String cmd : cmdList) {
                if (!commands.contains(cmd)) {
                    queueJob(new ObdCommandJob(Utils.getCommandOnId(cmd)));
                    commands.add(cmd);
                    Log.v(TAG, "queueJob = " + cmd);
                }
            }
        }
    }

    /**
     * Add a job to the queue
     *
     * @param job the job
     */
    public void queueJob(ObdCommandJob job) {
        // Incremented before the put, so a job whose put is interrupted still uses up an id.
        queueCounter++;
        Log.d(TAG, "Adding job[" + queueCounter + "] to queue..");

        job.setId(queueCounter);
        try {
            jobsQueue.put(job);
            Log.d(TAG, "Job queued successfully.");
        } catch (InterruptedException e) {
            // The job is not in the queue, so it never runs.
            job.setState(ObdCommandJob.ObdCommandJobState.QUEUE_ERROR);
            Log.e(TAG, "Failed to queue job.");
        }
    }

    /**
         * Check if the queue is empty
         */
        public boolean queueEmpty() {
            return jobsQueue.isEmpty();
        }

    /**
     * Executes the queue
     */
    protected void executeQueue() throws InterruptedException {
        Log.d(TAG, "Executing queue..");
        // Ends when the queue is drained or when stop clears isRunning, as on a broken pipe.
        while (!queueEmpty() && isRunning()) {
            ObdCommandJob job = null;
            try {
                // The emptiness check above means take normally finds a job at once.
                job = jobsQueue.take();

                // Only NEW jobs are sent; jobs in any other state are taken out without running.
                if (job.getState().equals(ObdCommandJob.ObdCommandJobState.NEW)) {
                    job.setState(ObdCommandJob.ObdCommandJobState.RUNNING);
                    // A disconnected socket fails the job without any broadcast.
                    if (sock.isConnected()) {
                        job.getCommand().run(sock.getInputStream(), sock.getOutputStream());
                        // The adapter takes half a second to reset; commands sent sooner are lost.
                        if (job.getCommand() instanceof ObdResetCommand) Thread.sleep(500);
                    } else {
                        job.setState(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR);
                    }
                }
            } catch (InterruptedException i) {
                // Restores the interrupt flag; if the sleep after a reset was interrupted, the job
                // is still RUNNING and its result is still sent below.
                Thread.currentThread().interrupt();
            } catch (UnsupportedCommandException u) {
                if (job != null) {
                    job.setState(ObdCommandJob.ObdCommandJobState.NOT_SUPPORTED);
                }
                Log.d(TAG, "Command not supported. -> " + u.getMessage());
                sendNotSupported(job);
            } catch (IOException io) {
                // The socket's error is recognised only by this text in its message.
                if (io.getMessage() != null && io.getMessage().contains("Broken pipe")) {
                    job.setState(ObdCommandJob.ObdCommandJobState.BROKEN_PIPE);
                    // The link is gone: stop, so that polling ends and receivers see SERVICE_STOPPED.
                    stop();
                } else {
                    // Other I/O errors fail only this job, and the loop goes on to the next one.
                    job.setState(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR);
                }

                Log.e(TAG, "IO error. -> " + io.getMessage());
                sendNotSupported(job);
            } catch (Exception e) {
                if (job != null) {
                    job.setState(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR);
                }

                Log.e(TAG, "Failed to run command. -> " + e.getMessage());
                sendNotSupported(job);
            }

            // Only a job left in RUNNING completed without error, so each job produces at most one
            // broadcast, a result or a not-supported notice.
            if (job != null && job.getState() == ObdCommandJob.ObdCommandJobState.RUNNING) {
                sendResult(job);
            }
        }

        // Re-queue the polling jobs and schedule the next run while connected.
        if(isRunning()) {
            if (isLoad) {
                loadJobs();
            }
            // A 50 ms pause between passes.
            Thread.sleep(50);
            // Sending an intent instead of looping lets intents already waiting, such as
            // ACTION_STOP or ACTION_ADD_COMMAND, be handled between passes.
            Intent i = new Intent(this, ObdGatewayService.class);
            i.setAction(ACTION_EXECUTE_QUEUE);
            startService(i);
        }
    }

    private void clearQueue() {
        // Drops pending jobs only; the connection and isRunning stay as they are.
        jobsQueue.clear();
    }

    /**
     * Stop OBD connection and queue processing.
     */
    public void stop() {
        Log.d(TAG, "Stopping service..");

        // Called from every connection error path as well, so a failed connection broadcasts
        // SERVICE_ERROR followed by SERVICE_STOPPED.
        jobsQueue.clear();
        // Ends executeQueue's loop and keeps it from scheduling another pass.
        isRunning = false;

        if (sock != null)
            // close socket
            try {
                sock.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }

        // Sent even when no socket was open.
        sendStatus(SERVICE_STOPPED);
    }

    public boolean isRunning() {
        return isRunning;
    }

}
