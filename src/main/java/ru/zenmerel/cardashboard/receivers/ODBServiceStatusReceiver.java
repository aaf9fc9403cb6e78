/*
 * Turns the broadcasts ObdGatewayService sends into calls on the one listener given at
 * construction, and picks the callback from the intent action alone.
 */
package ru.zenmerel.cardashboard.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.zenmerel.cardashboard.io.ObdGatewayService;

/**
 * Receives ObdGatewayService broadcasts (register with ObdGatewayService.statusFilter). Job
 * results and unsupported commands go to onResult and onNotSupported; every other action, such as
 * SERVICE_STARTED, SERVICE_STOPPED or SERVICE_ERROR, is passed to onStatusReceived.
 */
public class ODBServiceStatusReceiver extends BroadcastReceiver {
    private IOBDStatusListener listener;

    public ODBServiceStatusReceiver(IOBDStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A broadcast without an action, or a receiver built with a null listener, is dropped
        // here, because a switch on a null String would throw NullPointerException.
        if (action == null || listener == null) return;
        switch (action) {
            case ObdGatewayService.SERVICE_JOB_RESULT:
                // The four extras are read by the keys they were sent under, and any that is
                // absent arrives as null, so listeners must accept null values.
                listener.onResult(intent.getStringExtra("cmdId"),
                        intent.getStringExtra("cmdResult"),
                        intent.getStringExtra("cmdFormattedResult"),
                        intent.getStringExtra("cmdResultUnit"));
                break;
            case ObdGatewayService.SERVICE_JOB_NOT_SUPPORTED:
                listener.onNotSupported(intent.getStringExtra("cmdId"));
                break;
            default:
                listener.onStatusReceived(action);
                break;
        }
    }

    public interface IOBDStatusListener {
        void onStatusReceived(String status);

        void onResult(String cmdId, String cmdResult, String formattedResult, String cmdResultUnit);

        void onNotSupported(String cmdId);
    }
}
