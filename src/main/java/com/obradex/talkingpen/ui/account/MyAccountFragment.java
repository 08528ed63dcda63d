/*
 * Shows the signed-in user's name, birthday and avatar from the shared UserInfo in JYPenHttpApi,
 * and logs the user out. Logout shows a loading dialog and calls logout. When errNo is 0, it
 * clears the stored access token, closes MainActivity's websocket service, shows a success message
 * and, 1 s later, pops the back stack through the exit runnable. Other replies show the server's
 * message or a generic failure. The back button pops the back stack.
 */
package com.obradex.talkingpen.ui.account;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import cn.elvefen.wifitalkingpen.R;
import com.obradex.talkingpen.JWebSocketClientService;
import com.obradex.talkingpen.MainActivity;

import com.obradex.talkingpen.http.BaseResponse;
import com.obradex.talkingpen.http.DirectApCallBack;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.http.UserInfo;
import com.obradex.talkingpen.ui.dialog.LoadingDialog;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class MyAccountFragment extends Fragment  implements View.OnClickListener
{
    private TextView user_name;
    private TextView user_birthday;
    private ImageView user_ima;

    private View root;
    private Handler  handler = new Handler();
    /**
     * popBackStack(navigation_login_select, false) removes every destination above login-select
     * and keeps that screen. The second pop then removes login-select as well, leaving whatever
     * was below it. onDestroy removes this runnable if it is still pending.
     */
    private Runnable exit = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null)
                return;
            NavController nav = Navigation.findNavController(root);
            nav.popBackStack(R.id.navigation_login_select, false);
            nav.popBackStack();
        }
    };

    private LoadingDialog dialog = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        root = inflater.inflate(R.layout.fragment_my_account, container, false);
        root.findViewById(R.id.logout_btn).setOnClickListener(this);
        root.findViewById(R.id.back_btn).setOnClickListener(this);
        user_name = root.findViewById(R.id.user_name);
        user_birthday = root.findViewById(R.id.user_birthday);
        user_ima = root.findViewById(R.id.user_ima);
        UserInfo info = JYPenHttpApi.getInstance().getUserInfo();
        // A null UserInfo leaves the layout's default texts. The avatar is bound as a circle only
        // when its URL is non-empty.
        if (info != null) {
            user_birthday.setText(info.getBirthday());
            user_name.setText(info.getUserName());
            if (!TextUtils.isEmpty(info.getAvatar())) {
                ImageOptions.Builder builder = new ImageOptions.Builder();
                builder.setCircular(true);
                x.image().bind(user_ima, info.getAvatar(), builder.build());
            }
        }
        return root;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(exit);
        super.onDestroy();
    }

    /**
     * A dialog that is still showing is reused, so a later message replaces the "logging out"
     * text. A new dialog is made only when none is visible.
     */
    private void showDialog(int id, int tmSec) {
        if (dialog == null || !dialog.isShowing())
            dialog = new LoadingDialog(getActivity());
        dialog.setInfo(id, tmSec);
        dialog.show();
    }

    private void showDialog(String info, int tmSec) {
        if (dialog == null || !dialog.isShowing())
            dialog = new LoadingDialog(getActivity());
        dialog.setInfo(info, tmSec);
        dialog.show();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn: {
                NavController nav = Navigation.findNavController(v);
                nav.popBackStack();
            }
            break;
            case R.id.logout_btn: {
                // The loading text can stay for up to 15 s. The reply's message replaces it in the
                // same dialog.
                showDialog(R.string.logouting, 15000);
                JYPenHttpApi.getInstance().logout(new DirectApCallBack() {
                    @Override
                    public void onSuccess(Object data) {
                        // A reply that arrives after the fragment has left its activity is
                        // dropped, so nothing is cleared and nothing is shown.
                        if (getActivity() == null)
                            return;
                        if (data instanceof BaseResponse) {
                            BaseResponse res = (BaseResponse) data;
                            if (res.getErrNo() == 0) {
                                JYPenHttpApi.getInstance().getAccessTokenManager().clearToken();
                                // The socket signed in with that token is closed too; the next
                                // sign-in opens it with its own.
                                if (getActivity() instanceof MainActivity) {
                                    JWebSocketClientService service = ((MainActivity) getActivity()).getJWebSClientService();
                                    if (service != null) {
                                        service.close();
                                    }
                                }
                                // The success message is given 1200 ms, but the exit fires at 1000
                                // ms. Navigation therefore starts while the message is still up.
                                showDialog(R.string.success, 1200);
                                // Removing a pending exit before posting ensures that only one
                                // double pop can be queued at a time.
                                handler.removeCallbacks(exit);
                                handler.postDelayed(exit, 1000);
                            } else {
                                // A nonzero errNo shows the server's errMsg for 2 s, and the user
                                // stays on this screen with the token kept.
                                showDialog(res.getErrMsg(), 2000);
                            }
                        } else {
                            showDialog(R.string.fail, 2000);
                        }
                    }
                });


            } break;
        }
    }
}
