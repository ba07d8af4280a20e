package cloud.lornevia.quranalzainahmed;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; clients read the service back from
 * serviceReference. The reference is weak so a client holding the binder does not keep a
 * destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
