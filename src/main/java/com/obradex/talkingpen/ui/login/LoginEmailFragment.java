/*
 * Provides the email and password login screen. onCreateView wires the back, next, sign-up and
 * forgot-password views to onClick and keeps both input fields. When next is tapped, the email is
 * checked with MyUtil.isEmail and the password must be non-empty before JYPenHttpApi.login is
 * called with a third argument of 0. The login callback parses the returned JSON into a
 * BaseResponse. An errNo of 0 pops back to home; otherwise the server's message or a generic
 * failure is shown in the single shared LoadingDialog.
 */
package com.obradex.talkingpen.ui.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class LoginEmailFragment extends Fragment implements View.OnClickListener {

    private EditText email_edit;
    private EditText password_edit;

    /**
     * One dialog per fragment, replaced only when it is absent or no longer showing.
     */
    private LoadingDialog dialog =null;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable  ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root =inflater.inflate(R.layout.fragment_log_in_email, container, false);
        root.findViewById(R.id.back_btn).setOnClickListener(this);
        root.findViewById(R.id.next_btn).setOnClickListener(this);
        root.findViewById(R.id.sign_up_btn).setOnClickListener(this);
        root.findViewById(R.id.forgot_password).setOnClickListener(this);
        email_edit = root.findViewById(R.id.email_edit);
        password_edit = root.findViewById(R.id.password_edit);
        return root;
    }

    /**
     * While the current dialog is still showing it is reused, so the new text replaces the old one
     * in place. Otherwise a fresh LoadingDialog is built on the current activity. The delay is
     * passed unchanged to setInfo together with the text.
     */
    private void showDialog(int strId,int delay){
        if(dialog ==null||!dialog.isShowing()){
            dialog =new LoadingDialog(getActivity());
        }
        dialog.setInfo(strId,delay);
        dialog.show();
    }

    /**
     * Same reuse rule as the resource-id variant, used for message strings that come from the
     * server.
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
            case R.id.next_btn:
                // Both inputs are trimmed, so a password made only of spaces counts as empty and
                // is rejected below.
                String email =email_edit.getText().toString().trim();
                String passowrd =password_edit.getText().toString().trim();
                if(!MyUtil.isEmail(email)){
                    Toast.makeText(getContext(),R.string.invalid_email_text,Toast.LENGTH_SHORT).show();
                }else if(TextUtils.isEmpty(passowrd)){
                    Toast.makeText(getContext(),R.string.invalid_password,Toast.LENGTH_SHORT).show();
                }else {
                    // The 15-second value accompanies the in-progress message; the result dialogs
                    // below use 1200 or 2000.
                    showDialog(R.string.logining,15*1000);
                    // The third argument is 0 for a plain email login; LoginSelectFragment passes
                    // a Facebook id in that position with a null password.
                    JYPenHttpApi.getInstance().login(email, passowrd, 0, new DirectApCallBack() {
                        @Override
                        public void onSuccess(Object data) {
                            // If the fragment has been detached by the time the reply arrives,
                            // nothing is shown or navigated.
                            FragmentActivity activity =getActivity();
                            if(activity==null){
                                return;
                            }
                            if (data instanceof JSONObject){
                                BaseResponse response =null;
                                try {
                                    // The TypeToken yields the reflective Type that
                                    // getResponseBodyStringToObject needs to parse the JSON text.
                                    Type type = new TypeToken<BaseResponse>() {}.getType();
                                    // A parse exception is printed and leaves response null, which
                                    // falls through to the generic failure dialog.
                                    response =BaseResponse.getResponseBodyStringToObject(type,data.toString());
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                if(response!=null&&response.getErrNo()==0){
                                    showDialog(R.string.success,1200);
                                    // The callback has no clicked view, so the email field is used
                                    // to locate the NavController before popping back to home.
                                    Navigation.findNavController(email_edit).popBackStack(R.id.navigation_home,false);
                                }else if(response !=null&&response.getErrNo()!=0){
                                    showDialog(response.getErrMsg(),2000);
                                }else {
                                    showDialog(R.string.fail,2000);
                                }
                                return;
                            }
                            // Any reply that is not a JSONObject is treated as a failure.
                            showDialog(R.string.fail,2000);
                        }
                    });
                }
                break;
            case R.id.sign_up_btn:
                Navigation.findNavController(v).navigate(R.id.navigation_sign_up,null,MyConfig.options);
                break;
            case R.id.forgot_password:
                Navigation.findNavController(v).navigate(R.id.navigation_reset_password,null,MyConfig.options);
                break;
        }
    }
}
