/*
 * Hosts the Facebook SDK LoginButton, which requests the email read permission and is attached to
 * this fragment so the login result is routed back here. The CallbackManager is created in
 * onCreate, which the fragment lifecycle runs before onCreateView registers the button's callback
 * against it. The registered callback and onClick take no action on any outcome.
 */
package com.obradex.talkingpen.ui.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.elvefen.wifitalkingpen.R;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

public class LoginFacebookFragment extends Fragment implements  View.OnClickListener {

    private LoginButton loginButton;
    private CallbackManager callbackManager;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root =inflater.inflate(R.layout.fragment_log_in_facebook, container, false);
        loginButton =root.findViewById(R.id.login_button);
        loginButton.setReadPermissions("email");
        // Attaching the fragment makes the SDK start its login flow from this fragment rather than
        // from the activity.
        loginButton.setFragment(this);
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });
        return root;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackManager =CallbackManager.Factory.create();
    }

    @Override
    public void onClick(View v) {
    }
}
