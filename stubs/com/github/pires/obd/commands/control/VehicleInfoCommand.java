/*
 * Stand-in base for the mode 09 (vehicle information) commands that obd-java-api 1.0 lacks. Reads
 * the ISO 15765 (CAN) answer of an adapter with headers off: one line "49 tt nn data..." or, when
 * longer than one frame, the byte count line followed by "0: ...", "1: ..." frames. The buffer
 * gets the data bytes after 49, the info type and the item count.
 */
package com.github.pires.obd.commands.control;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.exceptions.NonNumericResponseException;

abstract class VehicleInfoCommand extends ObdCommand {

    VehicleInfoCommand(String command) {
        super(command);
    }

    @Override
    protected void fillBuffer() {
        String data = rawData;
        int colon = data.indexOf(':');
        if (colon > 0) {
            int length = Integer.parseInt(data.substring(0, colon - 1), 16);
            data = data.substring(colon - 1).replaceAll("[0-9A-F]:", "");
            data = data.substring(0, Math.min(data.length(), 2 * length));
        }
        if (!data.matches("49([0-9A-F]{2})+")) {
            throw new NonNumericResponseException(rawData);
        }
        buffer.clear();
        for (int i = 6; i + 2 <= data.length(); i += 2) {
            buffer.add(Integer.parseInt(data.substring(i, i + 2), 16));
        }
    }

    /**
     * The text of buffer bytes from..to (exclusive), the NUL padding left out.
     */
    String ascii(int from, int to) {
        StringBuilder text = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (buffer.get(i) != 0) {
                text.append((char) buffer.get(i).intValue());
            }
        }
        return text.toString();
    }
}
