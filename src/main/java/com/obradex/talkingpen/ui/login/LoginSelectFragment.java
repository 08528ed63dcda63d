/*
 * Provides the first login screen, offering email login, sign-up and Facebook login. It clears the
 * JYPenApi state whenever it is created. A Facebook result comes back through onActivityResult
 * into callbackManager, which reaches the callbacks registered on the LoginButton and on the
 * LoginManager singleton. Either success callback calls requestEmail, which asks the Graph API for
 * the user's profile. It then logs in to the app's server through JYPenHttpApi.login using the
 * Facebook id, and pops back to home when errNo is 0. A shared LoadingDialog reports progress and
 * results.
 */
package com.obradex.talkingpen.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.Navigation;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.http.BaseResponse;
import com.obradex.talkingpen.http.DirectApCallBack;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.ui.dialog.LoadingDialog;
import com.obradex.talkingpen.util.LogUtil;
import com.obradex.talkingpen.util.MyConfig;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;

import org.json.JSONObject;

public class LoginSelectFragment extends Fragment implements View.OnClickListener {
    /**
     * Kept so the asynchronous login callback can find the NavController after the Graph request
     * finishes.
     */
    private View root;
    private LoginButton loginButton;
    private CallbackManager callbackManager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable  ViewGroup container,
                             @Nullable  Bundle savedInstanceState) {

        root =inflater.inflate(R.layout.fragment_login_select, container, false);
        root.findViewById(R.id.sign_up_btn).setOnClickListener(this);
        root.findViewById(R.id.login_email_btn).setOnClickListener(this);
        root.findViewById(R.id.facebook_btn).setOnClickListener(this);
        loginButton =root.findViewById(R.id.login_button);
        loginButton.setReadPermissions("email");
        loginButton.setFragment(this);
        // This uses the same callbackManager as the LoginManager registration in onCreate, which
        // has already run, so a success from either path reaches requestEmail.
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                requestEmail();
                LogUtil.e("facebook","login onSuccess："+loginResult);

            }

            @Override
            public void onCancel() {
                LogUtil.e("facebook","onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                LogUtil.e("facebook","onError："+error);
            }
        });
        return root;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         callbackManager =CallbackManager.Factory.create();
        // Cleared each time this screen is created, which is also where FreshTokenFragment sends
        // the user after repeated refresh failures.
        JYPenApi.getInstance().clear();

        // Callback registration
        if(callbackManager!=null){
            // The facebook_btn click starts login through LoginManager directly, so its result
            // reaches this registration rather than the LoginButton's.
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    requestEmail();
                    LogUtil.e("facebook","login onSuccess 1："+loginResult);
                }

                @Override
                public void onCancel() {
                    LogUtil.e("facebook","onCancel 1");
                }

                @Override
                public void onError(FacebookException error) {
                    LogUtil.e("facebook","onError 1："+error);
                }
            });
        }
    }
    private LoadingDialog dialog =null;
    /**
     * A still-showing dialog is reused so its text is replaced; otherwise a new one is created.
     * The delay is passed straight to setInfo.
     */
    private void showDialog(int strId,int delay){
        if(dialog ==null||!dialog.isShowing()){
            dialog =new LoadingDialog(getActivity());
        }
        dialog.setInfo(strId,delay);
        dialog.show();
    }

    /**
     * Same reuse rule, for literal messages such as the server's errMsg.
     */
    private void showDialog(String str,int delay){
        if(dialog ==null||!dialog.isShowing()){
            dialog =new LoadingDialog(getActivity());
        }
        dialog.setInfo(str,delay);
        dialog.show();
    }
    /**
     * Relies on the current access token set by the login that just succeeded, and issues a Graph
     * "me" request for that user.
     */
    private void requestEmail(){
         GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse graphResponse) {
                        LogUtil.e("facebook","onSuccess:"+object+" response:"+graphResponse);
                        // A null object or one without an id shows a failure toast and no server
                        // login is attempted.
                        if(object!=null&&object.has("id")){
                            String email =null;
                            long id=0;
                            try {
                                // Email defaults to an empty string when the response carries no
                                // email field.
                                email =object.optString("email","");
                                // Example: an id of "1234" parses to 1234L. A non-numeric id
                                // throws, which is caught, so id stays 0 and is handled below.
                                id =Long.parseLong(object.optString("id"));
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            LogUtil.e("facebook"," id:"+id+" email:"+email);
                            // An id of 0 is treated as failure, which covers both a missing and an
                            // unparsable id.
                            if(id!=0){
                                showDialog(R.string.logining,15*1000);
                                // Social login sends a null password and the non-zero Facebook id,
                                // unlike the email screen, which sends a password and 0.
                                JYPenHttpApi.getInstance().login(email,null,id, new DirectApCallBack() {
                                    @Override
                                    public void onSuccess(Object data) {
                                        // If the fragment has been detached before the reply
                                        // arrives, the result is dropped.
                                        FragmentActivity activity =getActivity();

                                        if(activity==null){
                                            return;
                                        }
                                        if (data instanceof JSONObject){
                                            BaseResponse response =null;
                                            try {
                                                Type type = new TypeToken<BaseResponse>() {}.getType();
                                                response =BaseResponse.getResponseBodyStringToObject(type,data.toString());
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                            if(response!=null&&response.getErrNo()==0){
                                                showDialog(R.string.success,2000);
                                                // Pops non-inclusively to home, removing this screen
                                                // and anything above it.
                                                Navigation.findNavController(root).popBackStack(R.id.navigation_home,false);
                                            }else if(response !=null&&response.getErrNo()!=0){
                                                showDialog(response.getErrMsg(),2000);
                                                LogUtil.e("facebook"," login fail:"+response.getErrMsg());
                                            }else {
                                                showDialog(R.string.fail,2000);
                                            }
                                        }else {
                                            // A reply that is not a JSONObject counts as failure,
                                            // and it is logged for diagnosis.
                                            showDialog(R.string.fail,2000);
                                            LogUtil.e("facebook"," login fail:"+data);
                                        }
                                    }
                                });
                            }else {
                                Toast.makeText(getContext(),R.string.fail,Toast.LENGTH_SHORT).show();
                            }
                        }else {
                            Toast.makeText(getContext(),R.string.fail,Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Requests first name, last name and email. The callback above reads only id and email
        // from the result.
        parameters.putString("fields", "last_name,first_name,email");
        request.setParameters(parameters);
        // Runs asynchronously; the login chain continues inside onCompleted.
        request.executeAsync();
    }
    @Override
    public void onClick(View v) {
        int id =v.getId();
        switch (id){
            case R.id.login_email_btn:
                Navigation.findNavController(v).navigate(R.id.navigation_login_email,null,MyConfig.options);
                break;
            case R.id.facebook_btn:
                LogUtil.e("facebook","start-login");
                AccessToken.getCurrentAccessToken();
                // This path asks only for public_profile, while the LoginButton in the layout
                // requests email.
                LoginManager.getInstance().logIn(this, Arrays.asList("public_profile"));
                break;
            case R.id.sign_up_btn:
                Navigation.findNavController(v).navigate(R.id.navigation_sign_up,null,MyConfig.options);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        LogUtil.e("LoginSelectFragment","onActivityResult:"+requestCode+" resultCode:"+resultCode+" data:"+data);
        // Forwarding the activity result to callbackManager is what triggers the FacebookCallback
        // methods; without it neither registered callback would run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

    }
}
