/*
 * Stand-in for an ELM327 OBD-II Bluetooth adapter (a device, not a library): a thread reading
 * commands ended by '\r' from fromApp and writing the answers to toApp, each ended by "\r\r>".
 * AT commands set it up (Z, WS, D, I, E0/E1, L0/L1, S0/S1, H0, ST, AT, SP, TP, DPN, PC, IGN); an
 * empty command repeats the last one; anything else it does not know answers "?". OBD requests are
 * answered from a VehicleState the way a car on ISO 15765-4 CAN (11 bit, 500 kbaud) answers with
 * headers off: mode 01 (current data, PID bitmaps computed from the PIDs the state has), 03/07/0A
 * (stored, pending, permanent trouble codes), 04 (clear codes) and 09 (VIN 02, calibration id 04,
 * CVN 06, ECU name 0A); an answer longer than 7 bytes is split into numbered frames after its byte
 * count. What the car does not report answers "NO DATA".
 * A failed read or write is tried again shortly after (a pipe whose other thread has ended
 * recovers once a live thread uses it); the thread ends at the end of fromApp or when interrupted.
 */
package com.elm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class Elm327Adapter extends Thread {
    private static final String VERSION = "ELM327 v1.5";
    private static final long RETRY_MS = 50;
    private static final int WRITE_TRIES = 40;

    private final InputStream fromApp;
    private final OutputStream toApp;
    private final VehicleState vehicle;

    private boolean echo;
    private boolean linefeeds;
    private boolean spaces;
    private char protocol;
    private String lastCommand = "";

    public Elm327Adapter(InputStream fromApp, OutputStream toApp, VehicleState vehicle) {
        super("Elm327Adapter");
        setDaemon(true);
        this.fromApp = fromApp;
        this.toApp = toApp;
        this.vehicle = vehicle;
        reset();
    }

    private void reset() {
        echo = true;
        linefeeds = true;
        spaces = true;
        protocol = '0';
    }

    @Override
    public void run() {
        StringBuilder command = new StringBuilder();
        while (!isInterrupted()) {
            int c;
            try {
                c = fromApp.read();
            } catch (IOException e) {
                if (!pause()) {
                    return;
                }
                continue;
            }
            if (c == -1) {
                return;
            }
            if (c != '\r') {
                command.append((char) c);
                continue;
            }
            String received = command.toString();
            command.setLength(0);
            String eol = linefeeds ? "\r\n" : "\r";
            String answer = answer(received);
            write((echo ? received + eol : "") + answer + eol + eol + ">");
        }
    }

    private boolean pause() {
        try {
            Thread.sleep(RETRY_MS);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void write(String text) {
        for (int i = 0; i < WRITE_TRIES; i++) {
            try {
                toApp.write(text.getBytes());
                toApp.flush();
                return;
            } catch (IOException e) {
                if (!pause()) {
                    return;
                }
            }
        }
    }

    private String answer(String received) {
        String command = received.replace(" ", "").replace("\n", "").toUpperCase();
        if (command.isEmpty()) {
            command = lastCommand;
        }
        lastCommand = command;
        if (command.startsWith("AT")) {
            return at(command.substring(2));
        }
        if (command.isEmpty() || command.length() % 2 != 0 || !command.matches("[0-9A-F]+")) {
            return "?";
        }
        int[] request = new int[command.length() / 2];
        for (int i = 0; i < request.length; i++) {
            request[i] = Integer.parseInt(command.substring(2 * i, 2 * i + 2), 16);
        }
        int[] data = obd(request);
        return data == null ? "NO DATA" : message(data);
    }

    private String at(String command) {
        switch (command) {
            case "Z":
            case "WS":
                reset();
                return VERSION;
            case "I":
                return VERSION;
            case "D":
                reset();
                return "OK";
            case "E0":
            case "E1":
                echo = command.endsWith("1");
                return "OK";
            case "L0":
            case "L1":
                linefeeds = command.endsWith("1");
                return "OK";
            case "S0":
            case "S1":
                spaces = command.endsWith("1");
                return "OK";
            case "H0":
            case "PC":
                return "OK";
            case "DPN":
                return protocol == '0' ? "A6" : String.valueOf(protocol);
            case "IGN":
                return vehicle.isIgnitionOn() ? "ON" : "OFF";
        }
        if (command.matches("ST[0-9A-F]{1,2}|AT[0-2]")) {
            return "OK";
        }
        if (command.matches("(SP|TP)A?[0-9A-C]")) {
            protocol = command.charAt(command.length() - 1);
            return "OK";
        }
        return "?";
    }

    /**
     * The car's answer bytes to a request, or null for no answer.
     */
    private int[] obd(int[] request) {
        switch (request[0]) {
            case 0x01:
                return currentData(request);
            case 0x03:
                return codes(0x43, vehicle.getStoredCodes());
            case 0x04:
                vehicle.clearCodes();
                return new int[]{0x44};
            case 0x07:
                return codes(0x47, vehicle.getPendingCodes());
            case 0x0A:
                return codes(0x4A, vehicle.getPermanentCodes());
            case 0x09:
                return request.length == 2 ? vehicleInfo(request[1]) : null;
        }
        return null;
    }

    /**
     * Mode 01: 41 then, for each requested PID the car supports, the PID and its value bytes.
     */
    private int[] currentData(int[] request) {
        int[] answer = new int[1 + 5 * (request.length - 1)];
        answer[0] = 0x41;
        int size = 1;
        for (int i = 1; i < request.length; i++) {
            int[] value = pidValue(request[i]);
            if (value != null) {
                answer[size++] = request[i];
                System.arraycopy(value, 0, answer, size, value.length);
                size += value.length;
            }
        }
        return size == 1 ? null : Arrays.copyOf(answer, size);
    }

    private boolean supported(int pid) {
        if (pid == 0x01) {
            return true;
        }
        Double value = vehicle.getPid(pid);
        return value != null && encode(pid, value) != null;
    }

    private int[] pidValue(int pid) {
        if (pid % 0x20 == 0) {
            long bits = 0;
            boolean later = false;
            for (int p = pid + 1; p <= 0xFF; p++) {
                if (supported(p)) {
                    if (p <= pid + 0x20) {
                        bits |= 1L << (pid + 0x20 - p);
                    }
                    later |= p > pid + 0x20;
                }
            }
            if (later) {
                bits |= 1;
            }
            if (pid != 0 && bits == 0) {
                return null;
            }
            return new int[]{(int) (bits >> 24) & 0xFF, (int) (bits >> 16) & 0xFF, (int) (bits >> 8) & 0xFF, (int) bits & 0xFF};
        }
        if (pid == 0x01) {
            List<String> stored = vehicle.getStoredCodes();
            int mil = stored.isEmpty() ? 0 : 0x80;
            return new int[]{mil | Math.min(stored.size(), 0x7F), 0, 0, 0};
        }
        Double value = vehicle.getPid(pid);
        return value == null ? null : encode(pid, value);
    }

    /**
     * A physical value as the SAE J1979 bytes of its PID, or null for a PID this adapter's car
     * does not know.
     */
    private static int[] encode(int pid, double v) {
        switch (pid) {
            case 0x04:
            case 0x11:
            case 0x2F:
                return bytes(v * 255 / 100, 1);
            case 0x05:
            case 0x0F:
            case 0x46:
            case 0x5C:
                return bytes(v + 40, 1);
            case 0x0A:
                return bytes(v / 3, 1);
            case 0x0B:
            case 0x0D:
            case 0x1C:
            case 0x33:
            case 0x51:
                return bytes(v, 1);
            case 0x0E:
                return bytes((v + 64) * 2, 1);
            case 0x0C:
                return bytes(v * 4, 2);
            case 0x10:
                return bytes(v * 100, 2);
            case 0x1F:
            case 0x21:
            case 0x31:
                return bytes(v, 2);
            case 0x23:
                return bytes(v / 10, 2);
            case 0x42:
                return bytes(v * 1000, 2);
            case 0x43:
                return bytes(v * 255 / 100, 2);
            case 0x44:
                return bytes(v * 32768, 2);
            case 0x5E:
                return bytes(v * 20, 2);
        }
        return null;
    }

    private static int[] bytes(double raw, int count) {
        long max = (1L << (8 * count)) - 1;
        long n = Math.max(0, Math.min(max, Math.round(raw)));
        return count == 1 ? new int[]{(int) n} : new int[]{(int) (n >> 8), (int) (n & 0xFF)};
    }

    /**
     * Modes 03, 07, 0A: the answer mode, the number of codes, then two bytes per code.
     */
    private static int[] codes(int mode, List<String> codes) {
        int[] answer = new int[2 + 2 * codes.size()];
        answer[0] = mode;
        answer[1] = codes.size();
        for (int i = 0; i < codes.size(); i++) {
            String code = codes.get(i);
            int letter = "PCBU".indexOf(code.charAt(0));
            int first = Integer.parseInt(code.substring(1, 2), 16);
            answer[2 + 2 * i] = letter << 6 | first << 4 | Integer.parseInt(code.substring(2, 3), 16);
            answer[3 + 2 * i] = Integer.parseInt(code.substring(3, 5), 16);
        }
        return answer;
    }

    /**
     * Mode 09: 49, the info type, the number of items (one), then the item's bytes.
     */
    private int[] vehicleInfo(int infoType) {
        byte[] item;
        switch (infoType) {
            case 0x02:
                item = padded(vehicle.getVin(), 17);
                break;
            case 0x04:
                item = padded(vehicle.getCalibrationId(), 16);
                break;
            case 0x06:
                item = cvnBytes(vehicle.getCvn());
                break;
            case 0x0A:
                item = padded(vehicle.getEcuName(), 20);
                break;
            default:
                item = null;
        }
        if (item == null) {
            return null;
        }
        int[] answer = new int[3 + item.length];
        answer[0] = 0x49;
        answer[1] = infoType;
        answer[2] = 1;
        for (int i = 0; i < item.length; i++) {
            answer[3 + i] = item[i] & 0xFF;
        }
        return answer;
    }

    private static byte[] padded(String text, int length) {
        return text == null ? null : Arrays.copyOf(text.getBytes(), length);
    }

    private static byte[] cvnBytes(String cvn) {
        if (cvn == null) {
            return null;
        }
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) Integer.parseInt(cvn.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * The answer lines: one line of up to 7 bytes, or the byte count (3 hex digits) and frames
     * "0:" of 6 bytes, "1:", "2:"... of 7 bytes, the last padded with 00.
     */
    private String message(int[] data) {
        String eol = linefeeds ? "\r\n" : "\r";
        if (data.length <= 7) {
            return hex(data, 0, data.length);
        }
        StringBuilder text = new StringBuilder(String.format("%03X", data.length));
        int[] padded = Arrays.copyOf(data, 6 + 7 * ((data.length - 6 + 6) / 7));
        for (int frame = 0, from = 0; from < data.length; frame++) {
            int size = frame == 0 ? 6 : 7;
            text.append(eol).append(Integer.toHexString(frame & 0xF).toUpperCase()).append(spaces ? ": " : ":")
                    .append(hex(padded, from, from + size));
            from += size;
        }
        return text.toString();
    }

    private String hex(int[] data, int from, int to) {
        StringBuilder text = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (i > from && spaces) {
                text.append(' ');
            }
            text.append(String.format("%02X", data[i]));
        }
        return text.toString();
    }
}
