/*
 * Shows the app's version name on an About screen and hides a switch for the debug menu behind
 * rapid taps on the version row. onCreateView wires both buttons and fills the version text from
 * the package info. Each tap on the version row is timed against the previous one, and a long
 * enough run of quick taps flips the shared Config debug-menu flag, shows a toast, then closes the
 * screen two seconds later through a Handler. onDestroy removes the pending close so it cannot run
 * after the fragment is gone.
 */
package com.obradex.talkingpen.ui.MyPen;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import cn.elvefen.wifitalkingpen.R;

import com.obradex.talkingpen.Config;

public class AboutFragment extends Fragment implements View.OnClickListener {
    /**
     * Set when the fragment is constructed, so a tap within 600 ms of construction already counts
     * as part of a run.
     */
    private long preTime = System.currentTimeMillis();
    private int pressCount = 0;
    /**
     * The no-argument Handler posts to the looper of the thread that constructs the fragment; it
     * is used only for the delayed close.
     */
    private Handler handler = new Handler();
    private TextView version_text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, root, false);

        view.findViewById(R.id.back_btn).setOnClickListener(this);
        view.findViewById(R.id.version).setOnClickListener(this);

        version_text = view.findViewById(R.id.version_text);

        showVersion();
        return view;
    }

    /**
     * Finds the NavController through version_text, so it depends on onCreateView having run and
     * the view still being attached when it fires.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Navigation.findNavController(version_text).popBackStack();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                Navigation.findNavController(v).popBackStack();
                break;
            case R.id.version:
                // A gap over 600 ms resets the run. Taps at 0, 300, 600, 900, 1200 and 1500 ms
                // give counts 0, 1, 2, 3, 4, 5, so six quick taps toggle the flag.
                if (System.currentTimeMillis() - preTime > 600) {
                    pressCount = 0;
                } else {
                    pressCount += 1;

                    // The count starts over after toggling, and only one delayed pop is queued.
                    if (pressCount >= 5) {
                        pressCount = 0;
                        if (Config.getInstance().isShowDebugMenu()) {
                            Config.getInstance().setShowDebugMenu(getContext(),false);
                            Toast.makeText(getContext(),R.string.normal_mode, Toast.LENGTH_SHORT).show();
                        } else {
                            Config.getInstance().setShowDebugMenu(getContext(),true);
                            Toast.makeText(getContext(),R.string.test_mode, Toast.LENGTH_SHORT).show();
                        }

                        handler.removeCallbacks(runnable);
                        handler.postDelayed(runnable,2 * 1000);
                    }
                }

                preTime = System.currentTimeMillis();
                break;
        }
    }

    private void showVersion() {
        if (getActivity() == null) {
            return;
        }

        PackageManager manager = getActivity().getPackageManager();
        String packageName = getActivity().getPackageName();
        // If the package lookup fails, info stays null and version_text keeps whatever the layout
        // set.
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (info != null) {
            String version = String.format(getActivity().getString(R.string.current_version), info.versionName);
            version_text.setText(version);
        }
    }
}
