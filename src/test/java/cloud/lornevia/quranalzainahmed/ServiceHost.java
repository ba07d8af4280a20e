package cloud.lornevia.quranalzainahmed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Does the part of Android that Robolectric leaves out: Robolectric only records the app's
 * startService calls and binds to no real service, so run() creates the real service for each recorded intent
 * (one instance per class, as Android does), runs its onStartCommand (an IntentService then works
 * on its own thread, and run() waits for that work to finish) or hands its onBind binder back to
 * the caller's ServiceConnection, and idles the main looper until no new requests come.
 */
public final class ServiceHost {
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /** The bindService calls not served yet, each an intent and its connection. */
    private static final List<BindRequest> bindRequests = new ArrayList<>();
    private static Application application;
    private static int startId;

    private ServiceHost() {
    }

    /** Serves every recorded start and bind request, and those that they cause in turn. */
    public static void run() {
        run(true);
    }

    /**
     * As run(), but waits for the IntentServices' background work only when asked, so that a
     * test can act while a download or a load is still running.
     */
    public static void run(boolean finishWork) {
        Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            application = app;
            services.clear();
        }
        ShadowApplication shadowApp = shadowOf(app);
        boolean served = true;
        while (served) {
            served = false;
            Intent intent;
            while ((intent = nextStartRequest(shadowApp)) != null) {
                served = true;
                serve(intent, null);
                if (finishWork) {
                    // One request's work ends before the next one is served, so the app's
                    // broadcasts come in the order of its requests.
                    finishWork();
                }
            }
            BindRequest request;
            while ((request = nextBindRequest()) != null) {
                served = true;
                serve(request.intent(), request.connection());
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits for the IntentServices' work; as on Android, one that stopped itself after its work
     * is destroyed, and the next request creates it anew.
     */
    private static void finishWork() {
        for (Iterator<Service> it = services.values().iterator(); it.hasNext(); ) {
            Service service = it.next();
            if (service instanceof IntentService) {
                shadowOf(workerLooper((IntentService) service)).idle();
                if (shadowOf(service).isStoppedBySelf()) {
                    service.onDestroy();
                    it.remove();
                }
            }
        }
    }

    /** The running instance of one of the app's services, or null when none was created. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T get(Class<T> serviceClass) {
        return (T) services.get(serviceClass);
    }

    private static void serve(Intent intent, ServiceConnection connection) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            return;
        }
        Service service = services.get(classOf(component));
        if (service == null) {
            service = Robolectric.buildService(classOf(component).asSubclass(Service.class), intent)
                    .create().get();
            services.put(service.getClass(), service);
        }
        if (connection != null) {
            connection.onServiceConnected(component, service.onBind(intent));
        } else {
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    // The app starts and binds services from background threads too, and Robolectric's record of
    // them is no thread-safe list: each access goes through the host's lock.
    private static synchronized Intent nextStartRequest(ShadowApplication shadowApp) {
        return shadowApp.getNextStartedService();
    }

    private static synchronized BindRequest nextBindRequest() {
        // Requests left by an earlier test's application are dropped.
        bindRequests.removeIf(request -> request.application() != application);
        return bindRequests.isEmpty() ? null : bindRequests.remove(0);
    }

    /** The thread on which an IntentService runs onHandleIntent. */
    private static Looper workerLooper(IntentService service) {
        try {
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            return (Looper) looper.get(service);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Class<?> classOf(ComponentName component) {
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private record BindRequest(Application application, Intent intent, ServiceConnection connection) {
    }

    /**
     * Hands the app's bindService calls to the host, which connects them on its next run; as on
     * Android, unbindService calls no onServiceDisconnected (robolectric.properties names it).
     */
    @Implements(className = "android.app.ContextImpl")
    public static class BindRecorder extends ShadowContextImpl {
        @Override
        @Implementation
        protected ComponentName startService(Intent intent) {
            synchronized (ServiceHost.class) {
                return super.startService(intent);
            }
        }

        @Override
        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            synchronized (ServiceHost.class) {
                bindRequests.add(new BindRequest(RuntimeEnvironment.getApplication(), intent, connection));
            }
            return true;
        }

        @Override
        @Implementation
        protected void unbindService(ServiceConnection connection) {
            synchronized (ServiceHost.class) {
                bindRequests.removeIf(request -> request.connection() == connection);
            }
        }
    }
}
