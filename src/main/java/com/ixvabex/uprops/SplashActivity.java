/*
 * Hooks for the splash screen. While the splash image shows, the saved login token is loaded in
 * the background. Afterwards, both the home and guide paths go through a single network check
 * before opening MainActivity.
 */
package com.ixvabex.uprops;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.dylan.common.utils.DialogEx;
import com.dylan.common.utils.Utility;
import com.ixvabex.uprops.user.LoginActivity;

public class SplashActivity extends com.dylan.common.application.SplashActivity {
    private static final int RequestCode_Guide = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSplashImage(R.drawable.splash);
        setShowSplashTime(1000);
    }

    @Override
    protected Object doInBackgroundWhenShowSplash() {
        // Loads the stored login token; the result is not used, so null is returned.
        LoginActivity.loadToken(this);
        return null;
    }

    @Override
    protected void shouldGoHomeAfterSplash(Object resultOfInBackground) {
        // Without a network, a dialog offers the wireless settings. Both buttons finish the
        // splash, so the app does not reach MainActivity in that case.
        if (!Utility.isNetworkAvailable(this)) {
            DialogEx.showMessage(this, "网络错误", "当前未检测到任何网络连接，是否立即进行网络设置？",
                    "确定", "取消",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            startActivityForResult(intent, 100);
                            finish();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void shouldGoGuideAfterSplash(final Object resultOfInBackground) {
        // The guide path is routed to the home path, so no guide screen is opened from here.
        shouldGoHomeAfterSplash(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for the guide request code continue to the home path.
        if (requestCode == RequestCode_Guide)
            shouldGoHomeAfterSplash(null);
    }
}
