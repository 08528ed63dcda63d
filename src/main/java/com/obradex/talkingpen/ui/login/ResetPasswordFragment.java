/*
 * Provides the password reset screen. Tapping send_txt checks the email and asks
 * JYPenHttpApi.send_verify to send a verification code. It also disables the send view and starts
 * a one-second countdown driven by handler and waiteReSend, which share the reSendWaite counter.
 * Tapping sign_up_btn checks the email, password, matching confirmation and code, then calls
 * userForgot. On errNo 0 it shows the success text and navigates to the email login screen. A
 * reply of an unexpected type cancels the countdown and re-enables send.
 */
package com.obradex.talkingpen.ui.login;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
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
import com.obradex.talkingpen.ui.dialog.LoadingDialog;
import com.obradex.talkingpen.util.MyConfig;
import com.obradex.talkingpen.util.MyUtil;

public class ResetPasswordFragment extends Fragment implements View.OnClickListener {

    private EditText email_edit;
    private EditText password_edit;
    private EditText password_confirm_edit;
    private EditText code_edit;
    private TextView send;
    /**
     * Hidden until a reset succeeds.
     */
    private TextView registration_success;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable  ViewGroup container,
                             @Nullable  Bundle savedInstanceState) {
        View root =inflater.inflate(R.layout.fragment_reset_password, container, false);
        root.findViewById(R.id.back_btn).setOnClickListener(this);
        root.findViewById(R.id.sign_up_btn).setOnClickListener(this);
        send =root.findViewById(R.id.send_txt);
        send.setOnClickListener(this);

        email_edit = root.findViewById(R.id.email_edit);
        password_edit = root.findViewById(R.id.password_edit);
        password_confirm_edit = root.findViewById(R.id.password_confirm_edit);
        code_edit = root.findViewById(R.id.code_edit);
        registration_success = root.findViewById(R.id.registration_success_txt);

        return root;
    }

    private LoadingDialog dialog =null;
    /**
     * A dialog that is still showing is reused so its text is replaced in place. Otherwise a new
     * LoadingDialog is created, and the delay is passed to setInfo.
     */
    private void showDialog(int strId,int delay){
        if(dialog ==null||!dialog.isShowing()){
            dialog =new LoadingDialog(getActivity());
        }
        dialog.setInfo(strId,delay);
        dialog.show();
    }

    /**
     * Same reuse rule, for server message strings.
     */
    private void showDialog(String str,int delay){
        if(dialog ==null||!dialog.isShowing()){
            dialog =new LoadingDialog(getActivity());
        }
        dialog.setInfo(str,delay);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        int id =v.getId();
        switch (id){
            case R.id.back_btn:
                Navigation.findNavController(v).popBackStack();
                break;
            case R.id.send_txt:
                String email =email_edit.getText().toString().trim();
                if(MyUtil.isEmail(email)){
                    // Disabled before the request is sent so repeated taps cannot request more
                    // codes during the wait.
                    send.setEnabled(false);
                    // Starts the counter at 60 seconds and posts the first tick one second later.
                    reSendWaite =60;
                    handler.postDelayed(waiteReSend,1000);
                    Toast.makeText(getContext(),R.string.request_code_waite_text,Toast.LENGTH_SHORT).show();
                    showDialog(R.string.request_code_waite_text,15*1000);
                    // The field is read and trimmed again, giving the same value that was just
                    // validated.
                    JYPenHttpApi.getInstance().send_verify(email_edit.getText().toString().trim(), new DirectApCallBack() {
                        @Override
                        public void onSuccess(Object data) {
                            FragmentActivity activity =getActivity();
                            if(activity==null){
                                return;
                            }
                            // This API delivers a parsed BaseResponse directly, unlike login,
                            // which returns a JSONObject.
                            if (data instanceof BaseResponse){
                                BaseResponse response =(BaseResponse) data;
                                if(response.getErrNo()==0){
                                    showDialog(R.string.has_been_sent_text,2000);
                                }else {
                                    // A server error shows its message, but the countdown keeps
                                    // running and send stays disabled until it ends.
                                    showDialog(response.getErrMsg(), 2000);
                                }
                                return;
                            }
                            // For an unexpected reply the countdown is cancelled and send is
                            // restored at once, so the user can retry immediately.
                            showDialog(R.string.request_code_fail_text,2000);
                            handler.removeCallbacks(waiteReSend);
                            send.setEnabled(true);
                            send.setText(R.string.send_text);
                        }
                    });
                }else {
                    Toast.makeText(getContext(),R.string.invalid_email_text,Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.sign_up_btn:
                // Reuses the email variable declared in the send_txt case, since all switch cases
                // share one scope.
                email =email_edit.getText().toString().trim();
                String password =password_edit.getText().toString().trim();
                String password_confirm =password_confirm_edit.getText().toString().trim();
                String code =code_edit.getText().toString().trim();
                if(!MyUtil.isEmail(email)){
                    Toast.makeText(getContext(),R.string.invalid_email_text,Toast.LENGTH_SHORT).show();
                }else if(TextUtils.isEmpty(password)){
                    Toast.makeText(getContext(),R.string.invalid_password,Toast.LENGTH_SHORT).show();
                }else if( TextUtils.isEmpty(password_confirm)||!password.equals(password_confirm)){
                    Toast.makeText(getContext(),R.string.password_confirm_not_same,Toast.LENGTH_SHORT).show();
                }else if(TextUtils.isEmpty(code)){
                    Toast.makeText(getContext(),R.string.invalid_code,Toast.LENGTH_SHORT).show();
                }else {
                    showDialog(R.string.reset_ing,15*1000);
                    JYPenHttpApi.getInstance().userForgot(email, password, code, new DirectApCallBack() {
                        @Override
                        public void onSuccess(Object data) {
                            FragmentActivity activity =getActivity();

                            if(activity==null){
                                return;
                            }
                            if (data instanceof  BaseResponse){
                                BaseResponse response =(BaseResponse) data;
                                if(response.getErrNo()==0){
                                    registration_success.setVisibility(View.VISIBLE);
                                    showDialog(R.string.success,2000);
                                    // Navigates forward to email login instead of popping back, so
                                    // the user can sign in with the new password.
                                    Navigation.findNavController(email_edit).navigate(R.id.navigation_login_email,null,MyConfig.options);
                                }else {
                                    showDialog(response.getErrMsg(),2000);
                                }
                            }else {
                                showDialog(R.string.fail,2000);
                                // A failed reset also cancels any running code countdown and
                                // re-enables send.
                                handler.removeCallbacks(waiteReSend);
                                send.setEnabled(true);
                                send.setText(R.string.send_text);
                            }
                        }
                    });
                }
                break;
        }
    }

    // countdown before the verification code can be requested again
    private Handler handler =new Handler();
    /**
     * Seconds left before send is enabled again; 0 means the next tick restores it.
     */
    private int reSendWaite =0;
    private Runnable waiteReSend =new Runnable() {
        @Override
        public void run() {
            // Once the fragment is detached, the runnable stops without reposting, which ends the
            // countdown.
            FragmentActivity activity =getActivity();
            if(activity==null){
                return;
            }
            // Trace from 60: the first tick shows 59, and the ticks continue until one shows 0.
            // The following tick finds 0 and re-enables send, so the wait lasts about 61 seconds.
            if(reSendWaite ==0){
                send.setEnabled(true);
                send.setText(R.string.send_text);
            }else {
                reSendWaite--;
                // The resource string is a format pattern that receives the remaining seconds.
                String text =String.format(activity.getString(R.string.send_waite_time_text),reSendWaite);
                send.setText(text);
                handler.postDelayed(waiteReSend,1000);
            }
        }
    };
}
