/*
 * Stand-in for the calibration id command (mode 09, info type 04) that obd-java-api 1.0 lacks: the
 * ECU's calibration ids, 16 ASCII characters each (NUL padded), several joined by ", ".
 */
package com.github.pires.obd.commands.control;

public class CalibrationIdCommand extends VehicleInfoCommand {
    private String calibrationId = "";

    public CalibrationIdCommand() {
        super("09 04");
    }

    @Override
    protected void performCalculations() {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i + 16 <= buffer.size(); i += 16) {
            if (ids.length() > 0) {
                ids.append(", ");
            }
            ids.append(ascii(i, i + 16));
        }
        calibrationId = ids.toString();
    }

    @Override
    public String getFormattedResult() {
        return calibrationId;
    }

    @Override
    public String getCalculatedResult() {
        return calibrationId;
    }

    @Override
    public String getName() {
        return "CalibrationIdCommand";
    }
}
