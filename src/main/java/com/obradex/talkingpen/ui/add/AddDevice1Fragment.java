/*
 * First step of the add-device flow: it inflates its layout and turns two taps into navigation,
 * back popping the stack and next moving to the second add-device screen.
 */
package com.obradex.talkingpen.ui.add;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.util.MyConfig;

public class AddDevice1Fragment extends Fragment implements View.OnClickListener{

    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_add_device1, container, false);
        root.findViewById(R.id.next_btn).setOnClickListener(this);
        root.findViewById(R.id.back_btn).setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
                Navigation.findNavController(v).popBackStack();
                break;
            case R.id.next_btn:
                // These are the same MyConfig.options the second step passes when it moves on to
                // the third.
                Navigation.findNavController(v).navigate(R.id.navigation_add_device2, null, MyConfig.options);
                break;
        }
    }
}
