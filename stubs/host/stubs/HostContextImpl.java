// The phone's part that Robolectric leaves out: the system creates, starts and binds the services
// that the app's own manifest declares. Robolectric only records those calls; this shadow of
// ContextImpl (named in robolectric.properties) runs them on one instance per service.
package stubs;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl {
    private static final Map<ComponentName, Service> running = new HashMap<>();
    private static final Map<ServiceConnection, ComponentName> connections = new HashMap<>();
    private static Application application;

    /**
     * Each test, and each run, has its own application: what the last one left is gone.
     */
    private static void forget() {
        if (application == RuntimeEnvironment.getApplication()) return;
        application = RuntimeEnvironment.getApplication();
        running.clear();
        connections.clear();
    }

    private static ComponentName ownService(Intent intent) {
        forget();
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        if (info == null || !info.serviceInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) return null;
        return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    @SuppressWarnings("unchecked")
    private static Service service(ComponentName component, Intent intent) {
        Service service = running.get(component);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<Service>) Class.forName(component.getClassName()), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(component, service);
        }
        return service;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Implementation
    protected ComponentName startService(Intent intent) {
        ComponentName component = ownService(intent);
        if (component == null) return super.startService(intent);
        Service service = service(component, intent);
        // onStartCommand gets flags 0 and start id 1 on every start, whereas Android gives each
        // start a new id.
        post(() -> service.onStartCommand(intent, 0, 1));
        return component;
    }

    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName component = ownService(intent);
        if (component == null) return super.bindService(intent, connection, flags);
        // onBind runs on every bind here; Android calls it once per intent and hands later clients
        // the same binder.
        IBinder binder = service(component, intent).onBind(intent);
        connections.put(connection, component);
        post(() -> {
            if (connections.get(connection) == component) connection.onServiceConnected(component, binder);
        });
        return true;
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        // Unbinding never calls onUnbind and never destroys the service, whereas Android destroys
        // a service that was only bound once its last client leaves.
        if (connections.remove(connection) == null) super.unbindService(connection);
    }

    /**
     * Destroys a running service, as the system does when it kills the app's process.
     */
    public static void kill(Class<? extends Service> serviceClass) {
        forget();
        Service service = running.remove(new ComponentName(RuntimeEnvironment.getApplication(), serviceClass));
        if (service != null) service.onDestroy();
    }
}
