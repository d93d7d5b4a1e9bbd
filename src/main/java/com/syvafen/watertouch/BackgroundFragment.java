/*
 * Lets the user pick one of the stock background pictures and move the background along a seek
 * bar, storing every choice in the default shared preferences. Tapping a picture writes its name
 * together with preset specular and shadow levels, then resets both position values to 50. The
 * position slider keeps separate values: bgpos0 for 0 and 180 degree rotations and bgpos1 for 90
 * and 270, so the one slider edits whichever value matches the current display rotation. While
 * resumed, the fragment listens for preference changes and re-reads the position for the current
 * rotation, which keeps the slider in step with every write, including its own.
 */
package com.syvafen.watertouch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.syvafen.gp.watertouchfree.R;

public class BackgroundFragment extends ScreenFitFragment implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Default shared preferences of the activity, assigned in onCreateView, so every other method
     * here relies on onCreateView having run first.
     */
    protected SharedPreferences prefs;

    /**
     * Reads bgpos0 at 0 or 180 degrees and bgpos1 at any other rotation, with 50 when the key is
     * unset; it needs both the view and prefs, so it can only run after onCreateView.
     */
    public void syncSeekBarPosition() {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            ((SeekBar)getView().findViewById(R.id.seekBarBackgroundPosition)).setProgress(prefs.getInt("bgpos0", 50));
        } else {
            ((SeekBar)getView().findViewById(R.id.seekBarBackgroundPosition)).setProgress(prefs.getInt("bgpos1", 50));
        }
    }
        @Override
    public void onClick(View v) {
        // Each recognised picture writes its four keys in a single editor commit, so listeners see
        // a complete set of values; specular and shadows are tuned per picture, for example
        // palmtree gets 50 and 25. A view id that matches no case writes nothing here.
        switch(v.getId()) {
            case R.id.imageViewSISeashells:
                prefs.edit().
                        putString("picture_type", "stock").
                        putString("picture", "seashells").
                        putInt("specular", 100).
                        putInt("shadows", 60).
                        commit();
                break;
            case R.id.imageViewSISeashells2:
                prefs.edit().
                        putString("picture_type", "stock").
                        putString("picture", "seashells2").
                        putInt("specular", 60).
                        putInt("shadows", 50).
                        commit();
                break;
            case R.id.imageViewSIFlowers:
                prefs.edit().
                        putString("picture_type", "stock").
                        putString("picture", "flowers").
                        putInt("specular", 80).
                        putInt("shadows", 60).
                        commit();
                break;
            case R.id.imageViewSILobster:
                prefs.edit().
                        putString("picture_type", "stock").
                        putString("picture", "lobster").
                        putInt("specular", 50).
                        putInt("shadows", 50).
                        commit();
                break;
            case R.id.imageViewSIPalmtree:
                prefs.edit().
                        putString("picture_type", "stock").
                        putString("picture", "palmtree").
                        putInt("specular", 50).
                        putInt("shadows", 25).
                        commit();
                break;
            case R.id.imageViewSIPool:
                prefs.edit().
                        putString("picture_type", "stock").
                        putString("picture", "pool").
                        putInt("specular", 50).
                        putInt("shadows", 25).
                        commit();
                break;
            case R.id.imageViewSIRombacher:
                prefs.edit().
                        putString("picture_type", "stock").
                        putString("picture", "rombacher").
                        putInt("specular", 64).
                        putInt("shadows", 64).
                        commit();
                break;
            case R.id.imageViewSISchmetterling:
                prefs.edit().
                        putString("picture_type", "stock").
                        putString("picture", "schmetterling").
                        putInt("specular", 64).
                        putInt("shadows", 64).
                        commit();
                break;
            case R.id.imageViewSIGrandCanyon:
                prefs.edit().
                    putString("picture_type", "stock").
                    putString("picture", "grandcanyon").
                    putInt("specular", 50).
                    putInt("shadows", 50).
                    commit();
                break;
            case R.id.imageViewSIStPaul:
                prefs.edit().
                        putString("picture_type", "stock").
                        putString("picture", "stpaul").
                        putInt("specular", 50).
                        putInt("shadows", 25).
                        commit();
                break;
            case R.id.imageViewSIYosemite:
                prefs.edit().
                        putString("picture_type", "stock").
                        putString("picture", "yosemite").
                        putInt("specular", 50).
                        putInt("shadows", 50).
                commit();
                break;
        }
        // Runs for every click, matched or not, putting both orientation positions back to the
        // centre value 50; each commit reaches onSharedPreferenceChanged while resumed, which
        // moves the slider to 50.
        prefs.edit().putInt("bgpos0", 50).commit();
        prefs.edit().putInt("bgpos1", 50).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        View v = inflater.inflate(R.layout.fragment_background, container, false);

        v.findViewById(R.id.imageViewSIPool).setOnClickListener(this);
        v.findViewById(R.id.imageViewSISeashells).setOnClickListener(this);
        v.findViewById(R.id.imageViewSISeashells2).setOnClickListener(this);
        v.findViewById(R.id.imageViewSIPalmtree).setOnClickListener(this);
        v.findViewById(R.id.imageViewSIRombacher).setOnClickListener(this);
        v.findViewById(R.id.imageViewSIFlowers).setOnClickListener(this);
        v.findViewById(R.id.imageViewSIGrandCanyon).setOnClickListener(this);
        v.findViewById(R.id.imageViewSIYosemite).setOnClickListener(this);
        v.findViewById(R.id.imageViewSILobster).setOnClickListener(this);
        v.findViewById(R.id.imageViewSIStPaul).setOnClickListener(this);
        v.findViewById(R.id.imageViewSISchmetterling).setOnClickListener(this);
        ((SeekBar)v.findViewById(R.id.seekBarBackgroundPosition)).setOnSeekBarChangeListener(this);

        // Stored before fitToScreen, which does nothing while container is null.
        this.container = container;
        fitToScreen(v);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so change callbacks arrive only while the
        // fragment is resumed.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are saved; the setProgress calls in syncSeekBarPosition also land here
        // and are ignored, so the value just read is not written back.
        if(fromUser) {
            SharedPreferences.Editor editor = prefs.edit();
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            // Grouped the same way as syncSeekBarPosition; the commit triggers
            // onSharedPreferenceChanged, which sets the same progress again.
            switch (wm.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    editor.putInt("bgpos0", progress).commit();
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    editor.putInt("bgpos1", progress).commit();
                    break;

            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Syncs before registering, so the slider shows the stored position for the current
        // rotation even if the value changed while paused.
        syncSeekBarPosition();

        prefs.registerOnSharedPreferenceChangeListener(this);

    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key change re-reads the position, not only the position keys; the picture commit in
        // onClick also lands here.
        syncSeekBarPosition();
    }
}
