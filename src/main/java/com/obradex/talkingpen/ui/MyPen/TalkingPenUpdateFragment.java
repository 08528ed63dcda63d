/*
 * Shows the pen's current and offered firmware versions, taken from the "use" and "ver" arguments,
 * and starts an over-the-air update once the user confirms it in an InfoDialog. The request goes
 * through the shared JYPenHttpApi instance. The result is reported as a toast: a success string
 * when errNo is 0, otherwise the server's errMsg or a generic failure string. The back button pops
 * the navigation back stack.
 */
package com.obradex.talkingpen.ui.MyPen;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.http.BaseResponse;
import com.obradex.talkingpen.http.DirectApCallBack;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.ui.dialog.InfoDialog;

import java.util.Locale;

public class TalkingPenUpdateFragment extends Fragment  implements View.OnClickListener
{

    private TextView curVersion;
    private TextView newVersion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_pen_update, container, false);
        root.findViewById(R.id.back_btn).setOnClickListener(this);
        root.findViewById(R.id.update_btn).setOnClickListener(this);
        curVersion = root.findViewById(R.id.curVersion);
        newVersion = root.findViewById(R.id.newVersion);
        Bundle b =getArguments();
        if (b != null) {
            String use = b.getString("use");
            String vers = b.getString("ver");
            // Both labels keep their layout text unless both arguments are non-empty, so a bundle
            // carrying only "ver" changes neither. The getActivity() check guards the string
            // lookups below.
            if (!TextUtils.isEmpty(use) && !TextUtils.isEmpty(vers) && getActivity() != null) {
                // Each string resource is used as a format pattern with the version as its only
                // argument. Locale.US keeps the formatting the same whatever the device language
                // is.
                curVersion.setText(String.format(Locale.US, getActivity().getString(R.string.current_ver), use));
                newVersion.setText(String.format(Locale.US, getActivity().getString(R.string.new_ver), vers));
            }
        }
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn: {
                Navigation.findNavController(v).popBackStack();
            } break;
            case R.id.update_btn: {
                InfoDialog dialog = new InfoDialog(getActivity());
                dialog.setTitle(R.string.system_update);
                dialog.setInfo(R.string.system_update_info);
                dialog.setCancelText(R.string.cancel);
                dialog.setConfirmText(R.string.update);
                dialog.setLinkWarningListener(new InfoDialog.ILinkWarningListener() {
                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog) {
                        // The confirm dialog is closed before the request is sent, so the reply is
                        // shown only through the toast below.
                        dialog.dismiss();
                        JYPenHttpApi.getInstance().deviceOta(new DirectApCallBack() {
                            @Override
                            public void onSuccess(Object data) {
                                // The reply can arrive after the fragment has left its activity.
                                // Without this return, the toasts would be built with a null
                                // context.
                                if (getActivity() == null)
                                    return;
                                // A non-BaseResponse reply, or a BaseResponse with a nonzero errNo
                                // and an empty errMsg, falls through to the generic fail toast.
                                if ((data instanceof BaseResponse) && ((BaseResponse)data).getErrNo() == 0) {
                                    Toast.makeText(getActivity(), R.string.success, Toast.LENGTH_SHORT).show();
                                } else if ((data instanceof BaseResponse) && !TextUtils.isEmpty(((BaseResponse)data).getErrMsg())) {
                                    Toast.makeText(getActivity(), ((BaseResponse)data).getErrMsg(), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity(), R.string.fail, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
                dialog.show();
            }
        }
    }


}
