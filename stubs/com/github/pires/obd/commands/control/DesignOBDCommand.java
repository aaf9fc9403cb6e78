/*
 * Stand-in for the OBD standard command (mode 01, PID 1C) that obd-java-api 1.0 lacks: which OBD
 * requirements the vehicle was designed to, as the SAE J1979 code and its name.
 */
package com.github.pires.obd.commands.control;

import com.github.pires.obd.commands.ObdCommand;

public class DesignOBDCommand extends ObdCommand {
    private static final String[] STANDARDS = {
            "OBD-II (CARB)",
            "OBD (EPA)",
            "OBD and OBD-II",
            "OBD-I",
            "Not OBD compliant",
            "EOBD (Europe)",
            "EOBD and OBD-II",
            "EOBD and OBD",
            "EOBD, OBD and OBD II",
            "JOBD (Japan)",
            "JOBD and OBD II",
            "JOBD and EOBD",
            "JOBD, EOBD and OBD II"
    };

    private int standard;

    public DesignOBDCommand() {
        super("01 1C");
    }

    @Override
    protected void performCalculations() {
        // buffer: 41, 1C, then the standard's code
        standard = buffer.get(2);
    }

    @Override
    public String getFormattedResult() {
        if (standard >= 1 && standard <= STANDARDS.length) {
            return STANDARDS[standard - 1];
        }
        return "Unknown (" + standard + ")";
    }

    @Override
    public String getCalculatedResult() {
        return String.valueOf(standard);
    }

    @Override
    public String getName() {
        return "DesignOBDCommand";
    }
}
