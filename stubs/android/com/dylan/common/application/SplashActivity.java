/*
 * Stand-in for the dylan common library's SplashActivity: shows a splash image for a set time
 * while the subclass's background work runs, then calls the subclass's home hook.
 */
package com.dylan.common.application;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

public abstract class SplashActivity extends Activity {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ImageView mSplashView;
    private int mShowSplashTime;
    private boolean mTimeElapsed;
    private boolean mWorkDone;
    private boolean mWentOn;
    private Object mResult;

    /** Runs off the main thread while the splash shows; its result goes to the hooks. */
    protected abstract Object doInBackgroundWhenShowSplash();

    /** Called on the main thread once the splash time has passed and the background work is done. */
    protected abstract void shouldGoHomeAfterSplash(Object result);

    /** First-run path; by default the same as going home. */
    protected void shouldGoGuideAfterSplash(Object result) {
        shouldGoHomeAfterSplash(result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSplashView = new ImageView(this);
        mSplashView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setContentView(mSplashView);
    }

    public void setSplashImage(int drawableRes) {
        mSplashView.setImageResource(drawableRes);
    }

    public void setShowSplashTime(int ms) {
        mShowSplashTime = ms;
    }

    /** Subclasses set the time after super.onCreate, so the timer and the work start here. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTimeElapsed = true;
                goOnIfReady();
            }
        }, Math.max(0, mShowSplashTime));
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Object result = doInBackgroundWhenShowSplash();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mResult = result;
                        mWorkDone = true;
                        goOnIfReady();
                    }
                });
            }
        }, "splash-work").start();
    }

    private void goOnIfReady() {
        if (!mTimeElapsed || !mWorkDone || mWentOn || isFinishing())
            return;
        mWentOn = true;
        shouldGoHomeAfterSplash(mResult);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
