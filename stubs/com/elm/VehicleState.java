/*
 * Part of the ELM327 adapter stand-in (a device no registry serves): the car behind the adapter.
 * Mode 01 values are kept as physical values by PID (km/h for 0D, rpm for 0C, % for 2F, degrees C
 * for 05, ...); a PID with no value is not supported by the car. Also the stored, pending and
 * permanent trouble codes (e.g. "P0133"), the ignition, and the mode 09 identification (VIN,
 * calibration id, CVN as 8 hex digits, ECU name). Set by the start or a test while the adapter
 * runs; every member is synchronized.
 */
package com.elm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VehicleState {
    private final Map<Integer, Double> pids = new TreeMap<>();
    private final List<String> storedCodes = new ArrayList<>();
    private final List<String> pendingCodes = new ArrayList<>();
    private final List<String> permanentCodes = new ArrayList<>();
    private boolean ignitionOn = true;
    private String vin;
    private String calibrationId;
    private String cvn;
    private String ecuName;

    public synchronized void setPid(int pid, double value) {
        pids.put(pid, value);
    }

    public synchronized void removePid(int pid) {
        pids.remove(pid);
    }

    synchronized Double getPid(int pid) {
        return pids.get(pid);
    }

    public synchronized void setStoredCodes(String... codes) {
        storedCodes.clear();
        storedCodes.addAll(Arrays.asList(codes));
    }

    synchronized List<String> getStoredCodes() {
        return new ArrayList<>(storedCodes);
    }

    public synchronized void setPendingCodes(String... codes) {
        pendingCodes.clear();
        pendingCodes.addAll(Arrays.asList(codes));
    }

    synchronized List<String> getPendingCodes() {
        return new ArrayList<>(pendingCodes);
    }

    public synchronized void setPermanentCodes(String... codes) {
        permanentCodes.clear();
        permanentCodes.addAll(Arrays.asList(codes));
    }

    synchronized List<String> getPermanentCodes() {
        return new ArrayList<>(permanentCodes);
    }

    /**
     * Mode 04: stored and pending codes go, as do the distances counted with the MIL on (21) and
     * since the codes were cleared (31); permanent codes stay until the ECU sees the fault gone.
     */
    synchronized void clearCodes() {
        storedCodes.clear();
        pendingCodes.clear();
        if (pids.containsKey(0x21)) {
            pids.put(0x21, 0.0);
        }
        if (pids.containsKey(0x31)) {
            pids.put(0x31, 0.0);
        }
    }

    public synchronized void setIgnitionOn(boolean ignitionOn) {
        this.ignitionOn = ignitionOn;
    }

    synchronized boolean isIgnitionOn() {
        return ignitionOn;
    }

    public synchronized void setVin(String vin) {
        this.vin = vin;
    }

    synchronized String getVin() {
        return vin;
    }

    public synchronized void setCalibrationId(String calibrationId) {
        this.calibrationId = calibrationId;
    }

    synchronized String getCalibrationId() {
        return calibrationId;
    }

    public synchronized void setCvn(String cvn) {
        this.cvn = cvn;
    }

    synchronized String getCvn() {
        return cvn;
    }

    public synchronized void setEcuName(String ecuName) {
        this.ecuName = ecuName;
    }

    synchronized String getEcuName() {
        return ecuName;
    }
}
