package ru.zenmerel.cardashboard.io;

import android.app.Service;
import android.content.Context;
import android.os.Binder;

import java.io.IOException;

/**
 * A bindable gateway service: its binder hands out the service, which a client gives a context and
 * then starts and stops.
 */
public abstract class AbstractGatewayService extends Service {

    public abstract void setContext(Context context);

    public abstract void startService() throws IOException;

    public abstract void stopService();

    public abstract boolean isRunning();

    public abstract boolean queueEmpty();

    public class AbstractGatewayServiceBinder extends Binder {
        public AbstractGatewayService getService() {
            return AbstractGatewayService.this;
        }
    }
}
