/*
 * Base for interstitial ad helpers that runs a caller's action around an ad. The subclass's
 * getAdState picks the moment: before showing, after showing, on close, or on close or failure.
 * Subclasses supply tryShow and isLoaded and call onAdClosed or onAdFailed. Every path that can
 * run the action also calls AdLoader.onInterstitialEvent. Static fields and one shared receiver
 * track the audio service's current item for all helpers.
 */
package cloud.lornevia.quranalzainahmed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static boolean adVisible;
    static Context appContext;
    static AudioItem pendingItem;
    static private AudioServiceReceiver audioReceiver;
    static boolean awaitingItem;
    boolean enabled = true;
    private Runnable pendingAction;

    protected abstract boolean canShow(Activity activity);

    /**
     * Registers at most one shared receiver. Repeat calls do nothing until unregisterReceiver
     * clears the field.
     */
    static void registerReceiver(Context context) {
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.lornevia.quranalzainahmed.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                // Unregistering a receiver that was not registered with this context throws
                // IllegalArgumentException, which is only logged. The field is cleared either way,
                // so registerReceiver can add the receiver again.
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    protected abstract int getAdState();

    protected void onActivityReady(Activity activity) {
    }

    protected final void onAdClosed() {
        if (this.getAdState() == ActionTiming.ON_CLOSE || this.getAdState() == ActionTiming.ON_CLOSE_OR_FAILURE)
            this.runPendingAction();
        AdLoader.onInterstitialEvent();
    }

    protected final void onAdFailed() {
        if (this.getAdState() == ActionTiming.ON_CLOSE_OR_FAILURE)
            this.runPendingAction();
        AdLoader.onInterstitialEvent();
    }

    protected abstract boolean isLoaded();

    private void runPendingAction() {
        // Clearing the action after it runs means a later close or failure event cannot repeat it.
        if (this.pendingAction != null) {
            this.pendingAction.run();
            this.pendingAction = null;
        }
    }

    public final boolean show(Activity activity, Runnable action) {
        boolean ret;
        this.pendingAction = action;
        if (this.getAdState() == ActionTiming.BEFORE_SHOW) {
            this.runPendingAction();
            AdLoader.onInterstitialEvent();
        }
        ret = this.tryShow(activity);
        // A failed show runs the action at once whatever the timing, so ON_CLOSE callers still get
        // it. With BEFORE_SHOW the action was already cleared, so only onInterstitialEvent is
        // called a second time.
        if (!ret || this.getAdState() == ActionTiming.AFTER_SHOW) {
            this.runPendingAction();
            AdLoader.onInterstitialEvent();
        }
        return ret;
    }

    protected abstract boolean tryShow(Activity activity);

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "cloud.lornevia.quranalzainahmed.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateStr = intent.getStringExtra("cloud.lornevia.quranalzainahmed.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Paused:
                        // Only the first Paused state after awaitingItem is set stores the current
                        // item. Later ones leave pendingItem alone until the flag is set again,
                        // and other states are ignored.
                        if (awaitingItem) {
                            pendingItem = intent.getParcelableExtra("cloud.lornevia.quranalzainahmed.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
