/*
 * Dashboard screen that shows speed, engine RPM and fuel, plus nine tiles that each display the
 * value of a user-chosen OBD command. Status and result broadcasts from the gateway service reach
 * the fragment through an ODBServiceStatusReceiver, which is registered in onResume and
 * unregistered in onPause. The receiver calls onStatusReceived, onResult or onNotSupported.
 * updateValue then routes each result by command name to the gauges and to the tile whose stored
 * command id matches. Tile commands are loaded from SQLHelper into the cmdList cache and changed
 * through CommandSelectActivity results. The start and buy buttons only forward clicks to the host
 * activity when it implements the matching interface, which onAttach checks.
 */
package ru.zenmerel.cardashboard.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.anastr.speedviewlib.SpeedView;
import com.github.anastr.speedviewlib.Speedometer;
import com.github.anastr.speedviewlib.util.OnSpeedChangeListener;
import com.github.pires.obd.enums.AvailableCommandNames;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.zenmerel.cardashboard.CommandSelectActivity;
import ru.zenmerel.cardashboard.DiagnosticActivity;
import ru.zenmerel.cardashboard.R;
import ru.zenmerel.cardashboard.TheApp;
import ru.zenmerel.cardashboard.Utils;
import ru.zenmerel.cardashboard.data.SQLHelper;
import ru.zenmerel.cardashboard.io.ObdCommandJob;
import ru.zenmerel.cardashboard.io.ObdGatewayService;
import ru.zenmerel.cardashboard.receivers.ODBServiceStatusReceiver;

public class ODBFragment extends Fragment implements ODBServiceStatusReceiver.IOBDStatusListener {

    /**
     * Never added to the layout here; it animates toward the target speed, and its change listener
     * writes each intermediate integer into tvSpeed.
     */
    SpeedView speedView;
    TextView tvSpeed;
    TextView tvFuel;
    SpeedView rpmView;
    ImageView imgGas;
    SpeedView gasView;
    /**
     * odbNames, odbValues and cmdList share indexing: position i is tile i and its stored command.
     */
    List<TextView> odbNames;
    List<TextView> odbValues;
    ODBServiceStatusReceiver serviceStatusReceiver;
    List<String> cmdList;
    RelativeLayout rlODBBlock;
    Button btnODBStart;
    /**
     * Mirrors the service state reported through setOdbRunning; it is handed to the start-button
     * callback so the host can choose between starting and stopping.
     */
    private boolean odbRunning;
    OnStartButtonClick mOnStartButtonClick;

    private static final String TAG = "ODBFragment";
    private static final int REQ_SELECT_CMD = 1009;
    private OnBuyOBDClickListener mOnBuyOBDClick;
    RelativeLayout rlDiagnostic;
    Button btnBuyOBD2;

    public static ODBFragment getInstance() {
        return new ODBFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_odb, container, false);

        Typeface digi1 = Typeface.createFromAsset(getActivity().getAssets(), "digi2.ttf");
        tvSpeed = view.findViewById(R.id.tvSpeed);
        tvFuel = view.findViewById(R.id.tvFuel);

        tvSpeed.setTypeface(digi1);

        speedView = new SpeedView(getContext());
        speedView.setWithTremble(false);
        speedView.realSpeedTo(0);
        speedView.setSpeedTextSize(0f);
        speedView.setUnitTextSize(0f);
        // Fully transparent ARGB colour, so no centre disc is drawn.
        speedView.setCenterCircleColor(Color.parseColor("#00000000"));
        speedView.setOnSpeedChangeListener(new OnSpeedChangeListener() {
            @Override
            public void onSpeedChange(Speedometer speedometer, boolean isSpeedUp, boolean isByTremble) {
                if (tvSpeed != null)
                    tvSpeed.setText(String.format("%d", speedometer.getCorrectIntSpeed()));
            }
        });

        rpmView = view.findViewById(R.id.rpmView);
        rpmView.setWithTremble(false);
        // The RPM gauge scale runs from 0 to 8000.
        rpmView.setMaxSpeed(8000);
        rpmView.speedTo(0);

        imgGas = view.findViewById(R.id.imgGas);

        rlDiagnostic = view.findViewById(R.id.rlDiagnostic);

        rlODBBlock = view.findViewById(R.id.rlODBBlock);
        btnBuyOBD2 = view.findViewById(R.id.btnBuyOBD2);
        btnBuyOBD2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnBuyOBDClick != null)
                    mOnBuyOBDClick.onBuyOBDClick();
            }
        });

        updateGas("0");

        odbNames = new ArrayList<TextView>();
        odbValues = new ArrayList<TextView>();

        final LinearLayout llODBParams1 = view.findViewById(R.id.llODBParams1);
        final LinearLayout llODBParams2 = view.findViewById(R.id.llODBParams2);
        final LinearLayout llODBParams3 = view.findViewById(R.id.llODBParams3);

        //Create 9 odb buttons
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        layoutParams.setMargins(5, 5, 5, 5);

        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

        // Tiles 0–2 go into the first row, 3–5 into the second and 6–8 into the third, which is
        // i/3; for example, tile 7 lands in row 3.
        for (int i = 0; i < 9; i++) {

            final int finalI = i;
            LinearLayout llODBParam = new LinearLayout(getContext());
            llODBParam.setLayoutParams(layoutParams);
            llODBParam.setOrientation(LinearLayout.VERTICAL);
            llODBParam.setGravity(Gravity.CENTER);

            if(TheApp.theme==1)
                llODBParam.setBackgroundResource(R.drawable.button_shape_1);
            else if(TheApp.theme==2)
                llODBParam.setBackgroundResource(R.drawable.button_shape_2);
            else if(TheApp.theme==3)
                llODBParam.setBackgroundResource(R.drawable.button_shape_3);
            else if(TheApp.theme==4)
                llODBParam.setBackgroundResource(R.drawable.button_shape_4);


            TextView tvParamName = new TextView(getContext());
            tvParamName.setLayoutParams(tvParams);
            tvParamName.setGravity(Gravity.CENTER);
            tvParamName.setText(R.string.cmd);
            tvParamName.setLines(1);
            tvParamName.setTextSize(12);
            odbNames.add(tvParamName);

            TextView tvParamValue = new TextView(getContext());
            tvParamValue.setLayoutParams(tvParams);
            tvParamValue.setText("--");
            Typeface digi2 = Typeface.createFromAsset(getResources().getAssets(), "digi2.ttf");
            tvParamValue.setTypeface(digi2);
            tvParamValue.setTextColor(getResources().getColor(R.color.colorParamValue));
            tvParamValue.setGravity(Gravity.CENTER);
            tvParamValue.setLines(1);
            tvParamValue.setSingleLine(true);
            // A TextView only scrolls a MARQUEE ellipsis while it is selected, so long values
            // scroll instead of being cut off.
            tvParamValue.setSelected(true);
            tvParamValue.setEllipsize(TextUtils.TruncateAt.MARQUEE);

            tvParamValue.setTextSize(18);
            odbValues.add(tvParamValue);

            llODBParam.addView(tvParamName);
            llODBParam.addView(tvParamValue);
            llODBParam.setClickable(true);

            // Each tile opens the command picker with its own index; the choice comes back in
            // onActivityResult under REQ_SELECT_CMD.
            llODBParam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), CommandSelectActivity.class);
                    intent.putExtra("cmdIndex", finalI);
                    startActivityForResult(intent, REQ_SELECT_CMD);
                }
            });


            switch (i) {
                case 0:
                    llODBParams1.addView(llODBParam);
                    break;
                case 1:
                    llODBParams1.addView(llODBParam);
                    break;
                case 2:
                    llODBParams1.addView(llODBParam);
                    break;
                case 3:
                    llODBParams2.addView(llODBParam);
                    break;
                case 4:
                    llODBParams2.addView(llODBParam);
                    break;
                case 5:
                    llODBParams2.addView(llODBParam);
                    break;
                case 6:
                    llODBParams3.addView(llODBParam);
                    break;
                case 7:
                    llODBParams3.addView(llODBParam);
                    break;
                case 8:
                    llODBParams3.addView(llODBParam);
                    break;
            }
        }

        // updateButtons reads nine entries from the stored list; if fewer are stored, get throws
        // and the later tiles keep their default label.
        try {
            updateButtons();
        }
        catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }

        btnODBStart = view.findViewById(R.id.btnODBStart);
        // Set from odbRunning because the view can be rebuilt while the service is already
        // running.
        btnODBStart.setText(odbRunning ? getString(R.string.stop) : getString(R.string.start));
        btnODBStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current state without changing it; the host acts, and the state
                // changes only when a status broadcast reaches setOdbRunning.
                if (mOnStartButtonClick != null) {
                    mOnStartButtonClick.onStartButtonClick(odbRunning);
                }
            }
        });

        if(TheApp.theme==1) {
            btnODBStart.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_1));
            rlDiagnostic.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_1));
        }else if(TheApp.theme==2) {
            btnODBStart.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_2));
            rlDiagnostic.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_2));
        }else if(TheApp.theme==3) {
            btnODBStart.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_3));
            rlDiagnostic.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_3));
        }else if(TheApp.theme==4) {
            btnODBStart.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_4));
            rlDiagnostic.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_4));
        }

        rlDiagnostic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), DiagnosticActivity.class));
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is created once and reused across resume and pause cycles.
        if (serviceStatusReceiver == null)
            serviceStatusReceiver = new ODBServiceStatusReceiver(this);
        // Registered only while the fragment is resumed, to match the unregister in onPause.
        if(getActivity() != null)
            getActivity().registerReceiver(serviceStatusReceiver, ObdGatewayService.statusFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        if(getActivity()!=null && serviceStatusReceiver != null)
            getActivity().unregisterReceiver(serviceStatusReceiver);
    }


    /**
     * Before onCreateView, rlODBBlock is null and the call has no effect.
     */
    public void setObdPurchased(boolean purchased) {
        if (rlODBBlock != null)
            rlODBBlock.setVisibility(purchased?View.GONE:View.VISIBLE);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            if (reqCode == REQ_SELECT_CMD) {
                // A missing extra falls back to tile 0.
                int cmdIndex = data.getIntExtra("cmdIndex", 0);
                String cmd = data.getStringExtra("cmd");

                // The choice is written to the database first, then the whole list is reloaded so
                // the cache matches what was stored.
                SQLHelper.getInstance(getContext()).updateOdbButton(cmdIndex, cmd);

                cmdList = SQLHelper.getInstance(getContext()).loadOdbButtons();
                try {
                    updateButtons();
                }
                catch (IndexOutOfBoundsException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The list is loaded from the database on first use and served from the cache after that.
     */
    private List<String> getCmdList() {
        if (cmdList == null)
            cmdList = SQLHelper.getInstance(getContext()).loadOdbButtons();
        return cmdList;
    }

    /**
     * Returns the first position holding cmdId, or -1 if none does; with [SPEED, RPM, SPEED],
     * "SPEED" gives 0, so only the first matching tile is updated.
     */
    private int getCmdIndex(String cmdId) {
        for(String cmd: getCmdList()){
            if(cmd.equals(cmdId))
                return getCmdList().indexOf(cmd);
        }
        return -1;
    }

    /**
     * Relabels all nine tiles with the display label for each stored command id, taken from
     * Utils.getCommandLabelOnId.
     */
    public void updateButtons() {
        if (getActivity() != null || odbNames == null) {
            for (int i = 0; i < 9; i++) {
                TextView tvODBParamName = null;
                if (odbNames != null) {
                    tvODBParamName = odbNames.get(i);
                }
                if (tvODBParamName != null) {
                    tvODBParamName.setText(Utils.getCommandLabelOnId(getCmdList().get(i)));
                }
            }
        }
    }


    /**
     * Maps the job's command name to a tile and writes its formatted result there.
     */
    public void updateJob(final ObdCommandJob job) {
        Log.v(TAG, "updateJob " + job.getCommand().getName());
        String cmdId = job.getCommand().getName();
        int cmdIndex = getCmdIndex(cmdId);
        if(cmdIndex>=0 && cmdIndex < odbValues.size()) {
            TextView tvValue = odbValues.get(cmdIndex);
            if (tvValue != null) {
                String res = job.getCommand().getFormattedResult();
                // A value with a decimal point is parsed and truncated toward zero: "12.7" shows
                // 12 and "-3.9" shows -3; text that won't parse is shown as it is.
                if (res.contains(".")) {
                    try {
                        tvValue.setText(String.format("%d", (int)Double.parseDouble(res)));
                    } catch (Exception e) {
                        tvValue.setText(res);
                    }
                } else
                    tvValue.setText(job.getCommand().getFormattedResult());
            }
        }
    }

    /**
     * Feeds the gauges and the matching tile from one result.
     */
    public void updateValue(String cmdName, String cmdResultValue) {
        int valueInt=0;
        try {
            // Text that isn't a plain integer, such as "NOT SUPPORTED" or "42.5", leaves valueInt
            // at 0 for the gauges.
            valueInt = Integer.parseInt(cmdResultValue);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        try {
            if (cmdName.equals(AvailableCommandNames.ENGINE_RPM.toString()))
                updateRPM(valueInt);
            else if (cmdName.equals(AvailableCommandNames.SPEED.toString()))
                updateSpeed(valueInt);
            else if (cmdName.equals(AvailableCommandNames.FUEL_LEVEL.toString()))
                updateGas(cmdResultValue);

            // RPM, speed and fuel also appear on a tile when one of the nine stored commands
            // matches them.
            int cmdIndex = getCmdIndex(cmdName);
            if (cmdIndex >= 0 && cmdIndex < odbValues.size()) {
                TextView tvValue = odbValues.get(cmdIndex);
                if (tvValue != null) {
                    if (cmdResultValue.contains(".")) {
                        try {
                            // Truncation as in updateJob: "42.5" becomes "42".
                            cmdResultValue = String.format("%d", (int) Double.parseDouble(cmdResultValue));
                            tvValue.setText(cmdResultValue);
                        } catch (Exception e) {
                            tvValue.setText(cmdResultValue);
                        }
                    } else {
                        tvValue.setText(cmdResultValue);
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean isOdbRunning() {
        return odbRunning;
    }

    /**
     * The fuel text is shown exactly as received; it isn't parsed.
     */
    public void updateGas(String g) {
        if (tvFuel != null)
            tvFuel.setText(g);
    }

    public void updateSpeed(int sp) {
        if (speedView != null) {
            // speedTo animates the gauge, whose listener keeps rewriting tvSpeed during the sweep;
            // setting the text here shows the final value at once.
            speedView.speedTo(sp);
            tvSpeed.setText(String.valueOf(sp));
        }
    }

    public void updateRPM(int rpm) {
        if (rpmView != null)
            rpmView.speedTo(rpm);
    }

    public void setOdbRunning(boolean running) {
        this.odbRunning = running;
        if (btnODBStart != null)
            btnODBStart.setText(running ? "Stop" : "Start");

        // On stop or error, the gauges and fuel reset to zero; the nine tiles keep their last
        // values.
        if (!running) {
            updateSpeed(0);
            updateRPM(0);
            updateGas("0");
        }
    }

    @Override
    public void onStatusReceived(String status) {
        // Any status other than these three is ignored.
        switch (status) {
            case "ru.zenmerel.cardashboard.io.SERVICE_STARTED":
                Log.v(TAG, "Service started");
                Toast.makeText(getActivity(), "Connection established", Toast.LENGTH_SHORT).show();
                setOdbRunning(true);
                break;
            case "ru.zenmerel.cardashboard.io.SERVICE_STOPPED":
                Log.v(TAG, "Service stopped");
                setOdbRunning(false);
                Toast.makeText(getActivity(), "Connection stopped", Toast.LENGTH_LONG).show();
                break;
            case "ru.zenmerel.cardashboard.io.SERVICE_ERROR":
                Log.v(TAG, "Service error");
                setOdbRunning(false);
                Toast.makeText(getActivity(), "Error establishing connection", Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void onResult(String cmdName, String cmdResult, String formattedResult, String cmdResultUnits) {
        Log.v(TAG, "onResult");
        // Passes the raw cmdResult, which updateValue parses.
        updateValue(cmdName, cmdResult);
    }


    /**
     * Writes to Dacar/commandTrace.txt in external storage, creating the folder and file if
     * needed; FileOutputStream without append replaces the previous contents on each call.
     */
    private void writeToFile(String data) {
        try {
            File dir = new File(Environment.getExternalStorageDirectory() + "/Dacar");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, "commandTrace.txt");
            if (!file.exists()) {
                file.createNewFile();
            }
            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(data.getBytes());
            }
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

    }

    @Override
    public void onNotSupported(String cmdName) {
        // Shows the text on the matching tile and sets the gauge for this command to 0 via
        // updateValue.
        updateValue(cmdName,"NOT SUPPORTED");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that implements neither interface leaves both callbacks null, so the start and
        // buy buttons do nothing.
        if (context instanceof OnStartButtonClick) {
            mOnStartButtonClick = (OnStartButtonClick) context;
        }
        if (context instanceof OnBuyOBDClickListener) {
            mOnBuyOBDClick = (OnBuyOBDClickListener) context;
        }
    }

    public interface OnBuyOBDClickListener {
        void onBuyOBDClick();
    }


    public interface OnStartButtonClick {
        void onStartButtonClick(boolean odbRunning);
    }

}
