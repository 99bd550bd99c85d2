/*
 * Personal real-name verification tab hosted by AuthActivity: it only inflates
 * fragment_auth_person into the inherited mFragment field and returns that view.
 */
package com.ixvabex.uprops.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvabex.uprops.BaseFragment;
import com.ixvabex.uprops.R;

/**
 * 个人认证页面
 */
public class AuthPersonFragment extends BaseFragment<AuthActivity> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragment = inflater.inflate(R.layout.fragment_auth_person, container, false);
        return mFragment;
    }
}
