/*
 * Keeps a splash-like screen up while the app makes sure a refreshed login token is available,
 * then returns to the home destination. On each resume it reads the cached TokenInfo from the
 * JYPenApi singleton. If none is cached it asks JYPenHttpApi.freshToken to refresh through
 * callBack; if one is cached it schedules enterMainPage to run after 2000 ms. The callback stores
 * a successful token and navigates home, keeping the screen visible for at least 2000 ms counted
 * from view creation. On failure it repeats the request, and after repeated failures it opens the
 * login selection screen.
 */
package com.obradex.talkingpen.ui.login;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.Navigation;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.http.DirectApCallBack;
import com.obradex.talkingpen.http.JYPenHttpApi;
import com.obradex.talkingpen.http.TokenInfo;
import com.obradex.talkingpen.obj.JYPenApi;
import com.obradex.talkingpen.util.MyConfig;

public class FreshTokenFragment extends Fragment {

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the fragment, and enterMainPage runs on that thread.
     */
    private Handler handler =new Handler();
    @Nullable
    @Override
    public View onCreateView(@NonNull  LayoutInflater inflater,
                             @Nullable  ViewGroup container,
                             @Nullable  Bundle savedInstanceState) {
        root =inflater.inflate(R.layout.fragment_fresh_token, container, false);
        // Marks the start of the minimum 2000 ms display window that the success path measures
        // against.
        preTime =System.currentTimeMillis();
        return root;
    }

    /**
     * Used as the view for finding the NavController. onDestroy sets it back to null so a delayed
     * enterMainPage that runs afterwards returns without navigating.
     */
    private View root =null;
    private TokenInfo tokenInfo;
    private boolean isFreshTokenOk=false;
    /**
     * Counts failed refresh attempts for this fragment instance; it is never reset here.
     */
    private int errCount=0;
    private long preTime=0;
    @Override
    public void onDestroy() {
        super.onDestroy();
        root =null;
    }

    @Override
    public void onResume() {
        super.onResume();
        tokenInfo= JYPenApi.getInstance().getFreshTokenInfo();
        if(tokenInfo==null){
            JYPenApi.getInstance().setFreshTokenInfo(null);
            JYPenHttpApi.getInstance().freshToken(callBack);
        }else {
            // Removing any pending run first means repeated resumes leave only one queued
            // navigation.
            handler.removeCallbacks(enterMainPage);
            handler.postDelayed(enterMainPage,2000);
        }
    }

    private Runnable enterMainPage =new Runnable() {
        @Override
        public void run() {
            if(root ==null){
                return;
            }
            // Popping to navigation_home non-inclusively removes every destination above home,
            // including this one.
            Navigation.findNavController(root).popBackStack(R.id.navigation_home,false);
        }
    };

    private DirectApCallBack callBack =new DirectApCallBack() {
        @Override
        public void onSuccess(Object data) {
            isFreshTokenOk =false;
            // A null activity means the fragment is no longer attached, so the result is dropped
            // without navigating.
            FragmentActivity activity =getActivity();
           if(activity==null){
               return;
           }
           if(data instanceof TokenInfo){
               TokenInfo info =(TokenInfo)data;
               if(info.getErrNo()==0){
                   isFreshTokenOk =true;
                   JYPenApi.getInstance().setFreshTokenInfo(info);
                   // Example: if the refresh returns 700 ms after the view was created, the pop is
                   // posted with a 1300 ms delay; at 2500 ms it happens immediately.
                   long useTime =System.currentTimeMillis()-preTime;
                   if(useTime>2000){
                       Navigation.findNavController(root).popBackStack(R.id.navigation_home,false);
                       return;
                   }
                   handler.removeCallbacks(enterMainPage);
                   handler.postDelayed(enterMainPage,2000-useTime);
                   return;
               }
           }
           // retry up to three times before falling back to the login screen
           errCount++;
           // The first failure sets errCount to 1 and the second to 2, and both repeat the
           // request. The third failure makes it 3 and opens login selection, so at most three
           // requests are made.
           if(errCount<3){
               JYPenHttpApi.getInstance().freshToken(callBack);
           }else {
               Navigation.findNavController(root).navigate(R.id.navigation_login_select,null,MyConfig.options);
           }
        }
    };
}
