/*
 * Locates the host activity by reading UnityPlayer.currentActivity through reflection and caches
 * it. Once it is found, an application listener forwards that one activity's resume, pause and
 * destroy to this executor's listeners. Activities are started for a result through a view-less
 * fragment attached to the host: an androidx fragment for an AppCompatActivity, a platform
 * fragment otherwise. The fragment relays onActivityResult back to the executor, which fires the
 * one-shot callback stored under the request code and then notifies every listener.
 * getActivityAsync shares one promise that resolves once the activity appears, polling with
 * SGTimer until then.
 */
package com.welrevio.core.executor;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.welrevio.core.executor.base.SGBaseExecutor;
import com.welrevio.core.module.Priority;
import com.welrevio.core.tools.SGLog;
import com.welrevio.core.tools.SGPromise;
import com.welrevio.core.tools.SGTimer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class SGActivityExecutor extends SGBaseExecutor<SGActivityExecutor.Listener> {
    /**
     * Also used as the fragment tag when the monitor fragments are added.
     */
    public static String TAG = "SGActivityExecutor";


    /**
     * The single instance behind all static entry points.
     */
    private static final SGActivityExecutor instance = new SGActivityExecutor();
    private Activity mainActivity;
    private MonitorFragment appFragment;
    private MonitorXFragment appXFragment;

    /**
     * Lazily reads the static field, passing the Class object because a static field ignores its
     * target. While the result is null, each call retries. Once found, mainActivity stays set, so
     * the lifecycle listener is registered exactly once. SGApplicationExecutor.startWork must
     * already have run, since its registerListener dereferences its instance.
     */
    private Activity getMainActivity() {
        if (mainActivity == null) {
            try {
                Class<?> unity = Class.forName("com.unity3d.player.UnityPlayer");
                Field field = unity.getDeclaredField("currentActivity");
                field.setAccessible(true);
                mainActivity = (Activity) field.get(unity);
            } catch (Exception e) {
                // Any failure, such as the Unity class being absent, is only logged and leaves
                // mainActivity null.
                SGLog.info(TAG, e.getMessage());
            }
            if (mainActivity != null) {
                SGApplicationExecutor.registerListener(new SGApplicationExecutor.Listener() {
                    @Override
                    public void onResume(Activity activity) {
                        // Identity check: lifecycle events of other activities are not forwarded.
                        if (activity == mainActivity) {
                            executeConcurrencyAll(listener -> listener.onMainActivityResume(activity));
                        }
                    }

                    @Override
                    public void onPause(Activity activity) {
                        if (activity == mainActivity) {
                            executeConcurrencyAll(listener -> listener.onMainActivityPause(activity));
                        }
                    }

                    @Override
                    public void onDestroyed(Activity activity) {
                        if (activity == mainActivity) {
                            executeConcurrencyAll(listener -> listener.onMainActivityDestroyed(activity));
                        }
                    }
                });
            }
        }
        return mainActivity;
    }

    /**
     * All callbacks default to no-ops, so implementers override only what they need.
     */
    public interface Listener extends Priority {

        default void onMainActivityResume(Activity activity) {

        }

        default void onMainActivityPause(Activity activity) {

        }

        default void onMainActivityDestroyed(Activity activity) {

        }

        default void onActivityResult(int requestCode, int resultCode, Intent data) {

        }
    }

    /**
     * View-less platform fragment whose only role is to receive results for requests it started.
     * Its listener is set right after construction in getAppFragment.
     */
    public static class MonitorFragment extends android.app.Fragment {

        private Listener listener;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            this.listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static class MonitorXFragment extends Fragment {

        private Listener listener;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            this.listener.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Returns null without caching when there is no activity yet or when the activity is an
     * AppCompatActivity. In the second case the androidx fragment is used instead, so later calls
     * retry.
     */
    private MonitorFragment getAppFragment() {
        if (appFragment == null) {
            Activity activity = mainActivity();
            if (activity == null) {
                return null;
            }
            if (activity instanceof AppCompatActivity) {
                return null;
            }
            FragmentManager fragmentManager = activity.getFragmentManager();
            appFragment = new MonitorFragment();
            appFragment.listener = new Listener() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    SGActivityExecutor.this.onActivityResult(requestCode, resultCode, data);
                }
            };
            // Both branches make the fragment attached before returning, so startActivityForResult
            // can be called on it at once. commitNow exists only from API 24, and older versions
            // commit and then flush pending transactions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fragmentManager.beginTransaction().add(appFragment, TAG).commitNow();
            } else {
                fragmentManager.beginTransaction().add(appFragment, TAG).commit();
                fragmentManager.executePendingTransactions();
            }

        }
        return appFragment;
    }

    /**
     * Mirror of getAppFragment for AppCompatActivity hosts, using the support fragment manager and
     * commitNow.
     */
    private MonitorXFragment getAppXFragment() {
        if (appXFragment == null) {
            Activity activity = mainActivity();
            if (activity == null) {
                return null;
            }
            if (!(activity instanceof AppCompatActivity)) {
                return null;
            }
            appXFragment = new MonitorXFragment();
            appXFragment.listener = new Listener() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    SGActivityExecutor.this.onActivityResult(requestCode, resultCode, data);
                }
            };
            ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction().add(appXFragment, TAG)
                    .commitNow();
        }
        return appXFragment;
    }

    /**
     * Request-code counter; it is pre-incremented, so the first request gets code 1, the next 2,
     * and so on.
     */
    private int index = 0;
    //<requestCode,callback>
    private final Map<Integer, Callback> callbackMap = new HashMap<>();

    /**
     * One-shot handler for a single startActivity request, keyed by its request code.
     */
    public interface Callback {
        void onActivityCallback(int resultCode, Intent intent);
    }

    /**
     * Every call advances index and passes its own code to startActivityForResult, so a call
     * without a callback never shares a pending callback's code. The X fragment is tried first.
     */
    public void startActivity(Intent intent, Callback callback) {
        int key = ++index;
        if (callback != null) {
            callbackMap.put(key, callback);
        }
        // At most one of the two is non-null, because the AppCompatActivity checks exclude each
        // other. With no activity both are null, no activity is started and a stored callback
        // stays in the map.
        MonitorXFragment xFragment = getAppXFragment();
        MonitorFragment fragment = getAppFragment();
        if (xFragment != null) {
            xFragment.startActivityForResult(intent, key);
        } else if (fragment != null) {
            fragment.startActivityForResult(intent, key);
        }
    }

    /**
     * The callback is removed before it is invoked, so it fires at most once. Listeners are then
     * notified of every relayed result, whether or not a callback matched.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbackMap.get(requestCode);
        if (callback != null) {
            callbackMap.remove(requestCode);
            callback.onActivityCallback(resultCode, data);
        }
        executeConcurrencyAll(listener -> listener.onActivityResult(requestCode, resultCode, data));
    }

    /**
     * May return null while the Unity activity is not yet available.
     */
    public static Activity mainActivity() {
        return instance.getMainActivity();
    }

    /**
     * Created on the first call and then handed to every later caller, so all callers share one
     * resolution.
     */
    private static SGPromise<Activity> getActivityPromise = null;

    public static SGPromise<Activity> getActivityAsync() {
        if (getActivityPromise != null) {
            return getActivityPromise;
        }
        getActivityPromise = new SGPromise<>((resolve, reject) -> {
            Activity activity = mainActivity();
            if (activity != null) {
                resolve.accept(activity);
                return;
            }
            // poll until the main activity becomes available
            AtomicReference<String> timerCode = new AtomicReference<>();
            String timer = SGTimer.setInterval(() -> {
                Activity mActivity = mainActivity();
                if (mActivity != null) {
                    resolve.accept(mActivity);
                    SGTimer.clearTimer(timerCode.get());
                }
            }, 100L, 100L);
            timerCode.set(timer);
        });
        return getActivityPromise;
    }

    /**
     * Null unless the host is an AppCompatActivity.
     */
    public static Fragment monitorXFragment() {
        return instance.getAppXFragment();
    }

    /**
     * Null when the host is an AppCompatActivity or is not yet available.
     */
    public static android.app.Fragment monitorFragment() {
        return instance.getAppFragment();
    }

    public SGActivityExecutor() {
    }

    public static void registerListener(Listener listener) {
        instance.register(listener);
    }

    public static void removeListener(Listener listener) {
        instance.unRegister(listener);
    }

    /**
     * Static entry to startActivity; the callback may be null.
     */
    public static void startActivityForListener(Intent intent, Callback callback) {
        instance.startActivity(intent, callback);
    }
}
