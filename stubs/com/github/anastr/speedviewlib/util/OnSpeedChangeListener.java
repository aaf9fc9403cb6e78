/*
 * Stand-in for OnSpeedChangeListener of the SpeedView gauge library (not served by any registry):
 * told each time a gauge's shown speed moves.
 */
package com.github.anastr.speedviewlib.util;

import com.github.anastr.speedviewlib.Speedometer;

public interface OnSpeedChangeListener {
    /**
     * @param isSpeedUp   true when the speed went up with this step
     * @param isByTremble true when the step is the gauge's tremble around its target
     */
    void onSpeedChange(Speedometer gauge, boolean isSpeedUp, boolean isByTremble);
}
