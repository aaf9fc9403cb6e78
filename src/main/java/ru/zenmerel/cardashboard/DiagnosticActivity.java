/*
 * Main diagnostic menu: it connects to a paired Bluetooth OBD adapter, tracks whether the
 * ObdGatewayService connection is up, checks the in-app purchase and routes to the diagnosis,
 * measures, ECU and help screens. Connecting goes from selectBTDevice to establishConnection,
 * which saves the chosen address and asks the service to restart. The service then reports back
 * through ODBServiceStatusReceiver to onStatusReceived and onResult. isServiceRunning, isPurchased
 * and modeEbu are shared between these callbacks and the button handlers, and the first two are
 * passed on as intent extras. The receiver is registered only between onResume and onPause, so
 * statuses and results arrive only while the activity is in the foreground.
 */
package ru.zenmerel.cardashboard;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.pires.obd.commands.control.TroubleCodesCommand;
import com.github.pires.obd.commands.protocol.AvailablePidsCommand_01_20;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.zenmerel.cardashboard.iab.IabHelper;
import ru.zenmerel.cardashboard.iab.IabResult;
import ru.zenmerel.cardashboard.iab.Inventory;
import ru.zenmerel.cardashboard.io.ObdGatewayService;
import ru.zenmerel.cardashboard.receivers.ODBServiceStatusReceiver;

public class DiagnosticActivity extends AppCompatActivity implements ODBServiceStatusReceiver.IOBDStatusListener {
    private static final String TAG = "DiagnosticActivity";

    /**
     * Created once in onCreate with this activity as its listener; it is registered in onResume
     * and unregistered in onPause, and those two calls must stay paired.
     */
    ODBServiceStatusReceiver mOdbServiceStatusReceiver;
    BluetoothAdapter mBtAdapter;
    /**
     * Set true by selectEbu before it queues the PID request, and set false on each
     * SERVICE_STARTED status; selectEcu opens EbuActivity only while it is true.
     */
    boolean modeEbu;
    /**
     * Set by mQueryFinishedListener from the owned SKUs; it stays false until a successful
     * inventory query finds the diagnostic SKU.
     */
    boolean isPurchased = false;
    /**
     * True from a SERVICE_STARTED status until the next SERVICE_STOPPED or SERVICE_ERROR status.
     */
    boolean isServiceRunning = false;
    Button btnConnect, btnDiagnostic, btnMeasures, btnEbu, btnParams, btnHelp;
    ImageView imgSettings, imgHome;
    IabHelper iabHelper;
    /**
     * Shown by establishConnection and dismissed by any handled service status or by the
     * PIDS_01_20 result; it is null until the first connection attempt, hence the null checks
     * before each dismiss.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostic);

        mOdbServiceStatusReceiver = new ODBServiceStatusReceiver(this);

        // Кнопка Home
        imgHome = findViewById(R.id.imgHome);
        imgHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(); //Возврат
            }
        });

        // Кнопка Настроек
        imgSettings = findViewById(R.id.imgSettings);
        imgSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openSettings(DiagnosticActivity.this);
            }
        });

        // May be null on devices without Bluetooth; both the connect handler and selectBTDevice
        // check for that.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // Соединение
        btnConnect = findViewById(R.id.btnConnect);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A disabled adapter is rejected here, so selectBTDevice runs from this button
                // only when Bluetooth is on.
                if (mBtAdapter == null || !mBtAdapter.isEnabled()) {
                    Toast.makeText(DiagnosticActivity.this, R.string.not_supported_bt_or_not_enabled, Toast.LENGTH_LONG).show();
                } else {
                    selectBTDevice();
                }
            }
        });

        // Диагностика
        btnDiagnostic = findViewById(R.id.btnDiagnostic);
        btnDiagnostic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Queues the trouble-codes command on the service by its looked-up id, then opens
                // the selection screen with the current purchase and connection flags; the command
                // is sent whether or not a connection is up.
                String troubleCodesCmdId = Utils.LookUpCommand(TroubleCodesCommand.class.getName());

                Intent cmdIntent = new Intent(DiagnosticActivity.this, ObdGatewayService.class);
                cmdIntent.setAction("ru.zenmerel.cardashboard.io.ACTION_ADD_COMMAND");
                cmdIntent.putExtra("cmdId", troubleCodesCmdId);
                startService(cmdIntent);

                Intent intent = new Intent(DiagnosticActivity.this, DiagSelectActivity.class);
                intent.putExtra("isPurchased", isPurchased);
                intent.putExtra("isServiceRunning", isServiceRunning);
                startActivity(intent);
            }
        });

        // Измерения
        btnMeasures = findViewById(R.id.btnMeasures);
        btnMeasures.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DiagnosticActivity.this, MeasuresSelectActivity.class);
                intent.putExtra("isPurchased", isPurchased);
                startActivity(intent);
            }
        });

        // Блоки управления
        btnEbu = findViewById(R.id.btnEbu);
        btnEbu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectEbu();
            }
        });

        // Параметры
        btnParams = findViewById(R.id.btnParams);
        btnParams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openSettings(DiagnosticActivity.this);
            }
        });

        // Помощь
        btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DiagnosticActivity.this, DiagInstructionsActivity.class);
                startActivity(intent);
            }
        });

        // TheApp.theme values 1 to 4 each pick the matching button_shape drawable for all six
        // buttons; any other value keeps the backgrounds from the layout.
        if (TheApp.theme == 1) {
            btnConnect.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shape_1));
            btnDiagnostic.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shape_1));
            btnMeasures.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shape_1));
            btnEbu.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shape_1));
            btnParams.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shape_1));
            btnHelp.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shape_1));
        }
        if (TheApp.theme == 2) {
            btnConnect.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shape_2));
            btnDiagnostic.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shape_2));
            btnMeasures.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shape_2));
            btnEbu.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shape_2));
            btnParams.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shape_2));
            btnHelp.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shape_2));
        }
        if (TheApp.theme == 3) {
            btnConnect.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shape_3));
            btnDiagnostic.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shape_3));
            btnMeasures.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shape_3));
            btnEbu.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shape_3));
            btnParams.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shape_3));
            btnHelp.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shape_3));
        }
        if (TheApp.theme == 4) {
            btnConnect.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shape_4));
            btnDiagnostic.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shape_4));
            btnMeasures.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shape_4));
            btnEbu.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shape_4));
            btnParams.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shape_4));
            btnHelp.setBackground(ContextCompat.getDrawable(this, R.drawable.button_shape_4));
        }
    }

    // Выбор блока управления ЭБУ
    public void selectEbu() {
        // When connected, the ECU list is fetched first: the PIDS_01_20 result shows a picker, and
        // because modeEbu is set, the pick opens EbuActivity. Without a connection, EbuActivity
        // opens directly.
        if (isServiceRunning) {
            modeEbu = true;
            Utils.addCommand(this, AvailablePidsCommand_01_20.class.getName());
        } else {
            Intent intent = new Intent(this, EbuActivity.class);
            intent.putExtra("isPurchased", isPurchased);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause so that callbacks reach only a visible
        // activity; unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        registerReceiver(mOdbServiceStatusReceiver, ObdGatewayService.statusFilter);

        // Проверка покупок: диагностики
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        // A new IabHelper is built on each resume, so the purchase state is checked again every
        // time the screen returns to the foreground.
        iabHelper = new IabHelper(this, base64EncodedPublicKey);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // A setup failure is only logged and leaves isPurchased at its last value.
                if (!result.isSuccess()) {
                    Log.v(TAG, "Problem setting up In-app Billing: " + result);
                } else {
                    if (iabHelper != null) {
                        iabHelper.flagEndAsync();
                    }
                    // An IabAsyncInProgressException is only printed, so isPurchased keeps its
                    // last value until a later resume.
                    try {
                        iabHelper.queryInventoryAsync(mQueryFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mOdbServiceStatusReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // Запрос проверки покупок
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {

        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            try {
                if (result.isFailure()) {
                    Log.v(TAG, "FAIL: " + result);
                } else {
                    // Reset before the inventory is read, so a purchase that is no longer owned
                    // clears the flag; if inventory is null, the caught NullPointerException still
                    // leaves it false.
                    isPurchased = false;
                    List<String> skus = inventory.getAllOwnedSkus();

                    if (skus.size() > 0) {
                        Log.v(TAG, "skus.size = " + skus.size());

                        for (String s : skus) {
                            // Only the SKU id_obd_diag_feature sets isPurchased; other owned SKUs
                            // are ignored.
                            if (s.equals("id_obd_diag_feature")) {
                                isPurchased = true;
                            }
                        }
                    }
                }
            }
            catch (NullPointerException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
    };

    // Выбор устройства
    public void selectBTDevice() {
        if (mBtAdapter==null) {
            Toast.makeText(this, R.string.bt_not_supported, Toast.LENGTH_LONG).show();
        } else {
            Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

            // Two parallel lists built in the same order: pairedDeviceStrings holds the
            // name-and-address labels shown in the dialog and vals holds the bare addresses, so
            // the dialog index which selects the same device in both.
            final ArrayList<CharSequence> pairedDeviceStrings = new ArrayList<>();
            final ArrayList<CharSequence> vals = new ArrayList<>();

            // With no bonded devices, the dialog opens with an empty list and nothing can be
            // chosen.
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    pairedDeviceStrings.add(device.getName() + "\n" + device.getAddress());
                    vals.add(device.getAddress());
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(pairedDeviceStrings.toArray(new CharSequence[pairedDeviceStrings.size()]),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            String deviceName = String.valueOf(pairedDeviceStrings.get(which));
                            String deviceAddress = String.valueOf(vals.get(which));

                            Toast.makeText(DiagnosticActivity.this, "Selected " + deviceName + " [" + deviceAddress + "]", Toast.LENGTH_LONG).show();

                            establishConnection(vals.get(which));
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    // Установление соединения
    private void establishConnection(CharSequence val) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // commit writes synchronously, so the chosen address is stored before the restart request
        // below is sent to the service.
        preferences.edit().putString("bluetooth_list_preference", val.toString()).commit();

        progressDialog = new ProgressDialog(this);
        // Not cancelable, so it stays on screen until onStatusReceived or onResult dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Connecting to " + val + "...");
        progressDialog.show();

        Intent startIntent = new Intent(this, ObdGatewayService.class);
        startIntent.setAction("ru.zenmerel.cardashboard.io.ACTION_RESTART");
        startService(startIntent);
    }

    // Получение статуса
    public void onStatusReceived(String status) {
        // Status strings other than the three handled here are ignored.
        switch (status) {
            case "ru.zenmerel.cardashboard.io.SERVICE_STARTED": {
                Log.v(TAG, "Service started");

                isServiceRunning = true;

                if (progressDialog != null) { progressDialog.dismiss(); }

                // Cleared so that the ECU picker following the PID request queued below does not
                // open EbuActivity; only selectEbu sets it.
                modeEbu = false;

                // Получение списка поддерживаемых PID-ов
                Utils.addCommand(this, AvailablePidsCommand_01_20.class.getName());

                Toast.makeText(this, "Connection established", Toast.LENGTH_LONG).show();
            }
            break;
            case "ru.zenmerel.cardashboard.io.SERVICE_STOPPED": {
                isServiceRunning = false;

                Log.v(TAG, "Service stopped");

                if (progressDialog != null) { progressDialog.dismiss(); }

                Toast.makeText(this, "Connection stopped", Toast.LENGTH_LONG).show();
            }
            break;
            case "ru.zenmerel.cardashboard.io.SERVICE_ERROR": {
                isServiceRunning = false;

                Log.v(TAG, "Service error");

                Toast.makeText(this, "Error establishing connection", Toast.LENGTH_LONG).show();

                if (progressDialog != null) { progressDialog.dismiss(); }
            }
            break;
        }
    }

    /**
     * Unsupported commands need no handling on this screen.
     */
    @Override
    public void onNotSupported(String cmdId) {}

    @Override
    public void onResult(final String cmdId, String cmdResult, final String formatted, final String cmdResultUnits) {
        // Results for every command reach this listener, but only PIDS_01_20 is acted on.
        Log.v(TAG, "AvailablePidsCommand_01_20: " + cmdId + " " + formatted);

        if (cmdId.equals("PIDS_01_20")) {
            Log.v(TAG, "AvailablePidsCommand_01_20: " + cmdResult + " " + formatted);

            // Завершение прогресс диалога
            if (progressDialog != null) { progressDialog.dismiss(); }

            try {
                // Список ЭБУ
                final String[] ecus = formatted.split(";");

                if (ecus.length > 0) {
                    ArrayList<String> ecusDialogue = new ArrayList<>();

                    for (String e: ecus) {
                        // Entries starting with 7E8 or 01 are labeled as engine, and all others as
                        // transmission.
                        if (e.startsWith("7E8") || e.startsWith("01")) {
                            ecusDialogue.add("ECU Engine: 0x" + e);
                        } else {
                            ecusDialogue.add("ECU transmission: 0x" + e);
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setItems(ecusDialogue.toArray(new CharSequence[ecusDialogue.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Labels are built in the same order as ecus, so which indexes the
                            // matching raw entry.
                            selectEcu(ecus[which]);
                        }
                    });

                    builder.show();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Выбор ЭБУ
    private void selectEcu(CharSequence ecu) {
        // Acts only when the PID request came from selectEbu; after a fresh connection modeEbu is
        // false and the choice does nothing.
        if (modeEbu) { // ЭБУ
            Intent intent = new Intent(DiagnosticActivity.this, EbuActivity.class);
            intent.putExtra("isPurchased", isPurchased);
            startActivity(intent);

        }
    }
}
