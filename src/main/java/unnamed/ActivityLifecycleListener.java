package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.reyun.tracking.common.ModuleType;

final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityResumed(Activity activity) {
        TrackingCore.startHeartBeat(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        TrackingWorker.getInstance(ModuleType.Tracking).post(new FlushTask(this));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
