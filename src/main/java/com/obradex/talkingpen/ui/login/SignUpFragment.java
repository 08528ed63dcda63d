/*
 * Runs the email sign-up screen. A send button asks the server for a verification code and then
 * locks itself behind a 60-second countdown. A sign-up button checks the four fields before
 * submitting them. On a network flagged as Chinese, the email first goes through userCheck, and
 * checkCallBack calls sendCode only when that check returns errNo 0. The countdown, the check
 * retry counter and one shared LoadingDialog are fields used by both click handlers and server
 * callbacks, and every callback returns early once the fragment has no activity.
 */
package com.obradex.talkingpen.ui.login;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.Config;
import com.obradex.talkingpen.http.BaseResponse;
import com.obradex.talkingpen.http.DirectApCallBack;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.ui.dialog.LoadingDialog;
import com.obradex.talkingpen.util.MyConfig;
import com.obradex.talkingpen.util.MyUtil;

public class SignUpFragment extends Fragment implements View.OnClickListener {
    /**
     * The Handler is bound to the looper of the thread that constructs the fragment, normally the
     * main thread, so the countdown runnable may touch views directly.
     */
    private Handler handler = new Handler();
    private EditText email_edit;
    private EditText password_edit;
    private EditText password_confirm_edit;
    private EditText code_edit;
    private TextView send;
    private TextView registration_success;
    /**
     * Seconds left before another code may be requested; each valid send click sets it to 60 and
     * waiteReSend counts it down.
     */
    private int reSendWaite = 0;
    /**
     * Each run lowers reSendWaite and reposts itself one second later, while a run that finds it
     * already 0 re-enables the button instead. Starting at 60, the label reads 59 down to 0, and
     * the button comes back on the 61st run, about 61 seconds after the click.
     */
    private Runnable waiteReSend = new Runnable() {
        @Override
        public void run() {
            Activity activity = getActivity();
            // Stops the loop once the fragment is detached, because no further repost happens on
            // this path.
            if (activity == null) {
                return;
            }
            if (reSendWaite == 0) {
                send.setEnabled(true);
                send.setText(R.string.send_text);
            } else {
                reSendWaite--;
                String s = String.format(activity.getString(R.string.send_waite_time_text), reSendWaite);
                send.setText(s);
                handler.postDelayed(waiteReSend, 1000);
            }
        }
    };
    /**
     * Failed userCheck attempts in the current send cycle; the send click resets it to 0 before
     * the first check.
     */
    private int checkCount = 0;
    /**
     * errNo 0 means the email passed the check, so the code is requested next; any other errNo
     * shows the server message and cancels the countdown so the user can retry at once.
     */
    private DirectApCallBack checkCallBack = new DirectApCallBack() {
        @Override
        public void onSuccess(Object entity) {
            if (getActivity() == null) {
                return;
            }
            if (entity instanceof BaseResponse) {
                BaseResponse response = (BaseResponse) entity;
                if (response.getErrNo() == 0) {
                    sendCode();
                } else {
                    showDialog(response.getErrMsg(), 2000);
                    handler.removeCallbacks(waiteReSend);
                    send.setEnabled(true);
                    send.setText(R.string.send_text);
                }
            } else {
                // A reply that is not a BaseResponse counts as a failed attempt. Counts 1 and 2
                // retry with the current email text, and count 3 shows the failure dialog and
                // stops, giving three requests in all.
                checkCount++;
                if (checkCount >= 3) {
                    showDialog(R.string.fail, 2000);
                } else {
                    JYPenHttpApi.getInstance().userCheck(email_edit.getText().toString().trim(), checkCallBack);
                }
            }
        }
    };
    private LoadingDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up, container, false);
        view.findViewById(R.id.back_btn).setOnClickListener(this);
        view.findViewById(R.id.next_btn).setOnClickListener(this);
        view.findViewById(R.id.sign_up_btn).setOnClickListener(this);
        send = view.findViewById(R.id.send_txt);
        send.setOnClickListener(this);
        email_edit = view.findViewById(R.id.email_edit);
        password_edit = view.findViewById(R.id.password_edit);
        password_confirm_edit = view.findViewById(R.id.password_confirm_edit);
        code_edit = view.findViewById(R.id.code_edit);
        registration_success = view.findViewById(R.id.registration_success_txt);
        return view;
    }

    /**
     * While the dialog is still showing it is reused, so a newer message replaces the text and
     * timeout of the visible one. Otherwise a fresh dialog is built for the current activity.
     */
    private void showDialog(int res, int time) {
        if (dialog == null || !dialog.isShowing()) {
            dialog = new LoadingDialog(getActivity());
        }
        dialog.setInfo(res, time);
        dialog.show();
    }

    private void showDialog(String text, int time) {
        if (dialog == null || !dialog.isShowing()) {
            dialog = new LoadingDialog(getActivity());
        }
        dialog.setInfo(text, time);
        dialog.show();
    }

    /**
     * Asks the server to send a verification code to the trimmed email. On a non-BaseResponse
     * reply the countdown is cancelled and the send button is re-enabled immediately.
     */
    private void sendCode() {
        JYPenHttpApi.getInstance().send_verify(email_edit.getText().toString().trim(), new DirectApCallBack() {
            @Override
            public void onSuccess(Object entity) {
                if (getActivity() == null) {
                    return;
                }
                if (entity instanceof BaseResponse) {
                    BaseResponse response = (BaseResponse) entity;
                    if (response.getErrNo() == 0) {
                        showDialog(R.string.has_been_sent_text, 2000);
                    } else {
                        showDialog(response.getErrMsg(), 2000);
                    }
                } else {
                    showDialog(R.string.request_code_fail_text, 2000);
                    handler.removeCallbacks(waiteReSend);
                    send.setEnabled(true);
                    send.setText(R.string.send_text);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                Navigation.findNavController(view).popBackStack();
                break;
            case R.id.next_btn:
                Navigation.findNavController(view).navigate(R.id.navigation_login_email, null, MyConfig.options);
                break;
            case R.id.sign_up_btn:
                // All four values are trimmed, so a password of only spaces counts as empty and
                // surrounding spaces are never sent.
                String email = email_edit.getText().toString().trim();
                String password = password_edit.getText().toString().trim();
                String password_confirm = password_confirm_edit.getText().toString().trim();
                String verify = code_edit.getText().toString().trim();
                // Checks run in this order and only the first failure is toasted: email format,
                // non-empty password, matching confirmation, then a non-empty code.
                if (!MyUtil.isEmail(email)) {
                    Toast.makeText(getContext(), R.string.invalid_email_text, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(password)) {
                    Toast.makeText(getContext(), R.string.invalid_password, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(password_confirm) || !password.equals(password_confirm)) {
                    Toast.makeText(getContext(), R.string.password_confirm_not_same, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(verify)) {
                    Toast.makeText(getContext(), R.string.invalid_code, Toast.LENGTH_SHORT).show();
                } else {
                    // The 15-second dialog covers the request, and the reply replaces it through
                    // showDialog with a 2-second result message.
                    showDialog(R.string.sign_up_ing, 15 * 1000);
                    JYPenHttpApi.getInstance().signup_email(email, password, verify, new DirectApCallBack() {
                        @Override
                        public void onSuccess(Object entity) {
                            if (getActivity() == null) {
                                return;
                            }
                            if (entity instanceof BaseResponse) {
                                BaseResponse response = (BaseResponse) entity;
                                if (response.getErrNo() == 0) {
                                    registration_success.setVisibility(View.VISIBLE);
                                    showDialog(R.string.success, 2000);
                                    // The NavController is resolved from email_edit, a view inside
                                    // this fragment's layout, since the callback has no clicked
                                    // view.
                                    Navigation.findNavController(email_edit).navigate(R.id.navigation_login_email, null, MyConfig.options);
                                } else {//错误信息显示
                                    showDialog(response.getErrMsg(), 2000);
                                }
                            } else {
                                showDialog(R.string.sign_up_fail, 2000);
                                handler.removeCallbacks(waiteReSend);
                                send.setEnabled(true);
                                send.setText(R.string.send_text);
                            }
                        }
                    });
                }
                break;
            case R.id.send_txt: {
                String email_send = email_edit.getText().toString().trim();
                if (MyUtil.isEmail(email_send)) {
                    // The button is disabled and the countdown started before any request, so
                    // further taps are ignored until the countdown or a failure callback
                    // re-enables it.
                    send.setEnabled(false);
                    reSendWaite = 60;
                    handler.postDelayed(waiteReSend, 1000);
                    Toast.makeText(getContext(), R.string.request_code_waite_text, Toast.LENGTH_SHORT).show();
                    showDialog(R.string.request_code_waite_text, 15 * 1000);
                    // On a network reported as Chinese, the account check runs first and sendCode
                    // is reached only from checkCallBack. Elsewhere the code is requested
                    // directly.
                    if (Config.getInstance().isChineseNetWork()) {
                        checkCount = 0;
                        JYPenHttpApi.getInstance().userCheck(email_send, checkCallBack);
                    } else {
                        sendCode();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.invalid_email_text, Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
    }
}
