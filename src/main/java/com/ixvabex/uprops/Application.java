/*
 * Holds the process-wide application object. The constructor records the single instance for
 * getInstance. onCreate initialises xUtils and sets up the shared loading indicator, toast
 * placement and image loader. The diff server time value is kept through SPHelper rather than in a
 * field.
 */
package com.ixvabex.uprops;

import android.view.Gravity;

import com.dylan.common.utils.AsyncImageLoader;
import com.dylan.common.utils.LoadIndicator;
import com.dylan.common.utils.SPHelper;

import org.xutils.x;

public class Application extends com.dylan.common.application.Application {
    private static Application instance;

    public Application() {
        instance = this;
    }

    public static Application getInstance() {
        // Throws if called before the system has constructed the application, because instance is
        // set only in the constructor.
        if (instance == null)
            throw new IllegalStateException();
        return instance;
    }

    public long getDiffservertime() {
        return SPHelper.getLongValue("KEY_DIFF_SERVER_TIME");
    }

    public void setDiffservertime(long diffservertime) {
        SPHelper.putLongValue("KEY_DIFF_SERVER_TIME", diffservertime);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        x.Ext.init(this);

        setLoadingIcon(R.drawable.loading);
        setLoadingBackground(R.drawable.loading_bg);
        setLoadAnimation(LoadIndicator.AnimationMode.Rotate);
        setToastGravity(Gravity.CENTER);
        setToastOffsetY(0);

        AsyncImageLoader.theDefault().setLimitWidth(256);
    }
}
