/*
 * Stand-in for the ECU name command (mode 09, info type 0A) that obd-java-api 1.0 lacks: the
 * 20-character ASCII name of the answering ECU (NUL padding left out), e.g. "ECM-EngineControl".
 */
package com.github.pires.obd.commands.control;

public class EcuNameCommand extends VehicleInfoCommand {
    private String ecuName = "";

    public EcuNameCommand() {
        super("09 0A");
    }

    @Override
    protected void performCalculations() {
        ecuName = ascii(0, buffer.size());
    }

    @Override
    public String getFormattedResult() {
        return ecuName;
    }

    @Override
    public String getCalculatedResult() {
        return ecuName;
    }

    @Override
    public String getName() {
        return "EcuNameCommand";
    }
}
