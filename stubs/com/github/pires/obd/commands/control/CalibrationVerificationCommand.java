/*
 * Stand-in for the calibration verification number command (mode 09, info type 06) that
 * obd-java-api 1.0 lacks: the ECU's CVNs, 4 bytes each shown as 8 hex digits, several joined
 * by ", ".
 */
package com.github.pires.obd.commands.control;

public class CalibrationVerificationCommand extends VehicleInfoCommand {
    private String cvn = "";

    public CalibrationVerificationCommand() {
        super("09 06");
    }

    @Override
    protected void performCalculations() {
        StringBuilder cvns = new StringBuilder();
        for (int i = 0; i + 4 <= buffer.size(); i += 4) {
            if (cvns.length() > 0) {
                cvns.append(", ");
            }
            cvns.append(String.format("%02X%02X%02X%02X", buffer.get(i), buffer.get(i + 1), buffer.get(i + 2), buffer.get(i + 3)));
        }
        cvn = cvns.toString();
    }

    @Override
    public String getFormattedResult() {
        return cvn;
    }

    @Override
    public String getCalculatedResult() {
        return cvn;
    }

    @Override
    public String getName() {
        return "CalibrationVerificationCommand";
    }
}
