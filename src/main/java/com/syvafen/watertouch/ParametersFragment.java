/*
 * Presents seek bars for settings kept in the default shared preferences, where only speed, stored
 * as coupling, and rain are editable, while the shadows, specular and refraction bars are disabled
 * and only display values. A value is written once a drag ends, in onStopTrackingTouch, not on
 * each progress step. While resumed, any preference change reloads all five bars, so values
 * written elsewhere, such as the specular and shadow presets a background picture choice commits,
 * show up here.
 */
package com.syvafen.watertouch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.syvafen.gp.watertouchfree.R;

public class ParametersFragment extends ScreenFitFragment implements SeekBar.OnSeekBarChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

	protected SharedPreferences prefs;

    /**
     * Tries the get_pro_url string resource first and falls back to a fixed web address; the
     * fallback intent carries none of the flags, and if it also fails the exception is swallowed.
     */
    public void onClickGetPro(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.get_pro_url)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        try {
            startActivity(intent);
        } catch(Exception e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.sample-studio.example")));
            } catch(Exception e2) {

            }
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		View v = inflater.inflate(R.layout.fragment_parameters, container, false);

		((SeekBar)v.findViewById(R.id.seekBarSpeed)).setOnSeekBarChangeListener(this);
		((SeekBar)v.findViewById(R.id.seekBarRain)).setOnSeekBarChangeListener(this);
        ((SeekBar)v.findViewById(R.id.seekBarShadows)).setEnabled(false);
        ((SeekBar)v.findViewById(R.id.seekBarSpecular)).setEnabled(false);
        ((SeekBar)v.findViewById(R.id.seekBarRefraction)).setEnabled(false);

        this.container = container;
        fitToScreen(v);
		return v;
	}


	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so no change callback arrives while paused.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Nothing is saved here; saving waits for onStopTrackingTouch, so setProgress calls from the
	 * preference listener cause no writes.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onResume() {
		super.onResume();
		((SeekBar)getView().findViewById(R.id.seekBarSpeed)).setProgress(prefs.getInt("coupling", 55));
        ((SeekBar)getView().findViewById(R.id.seekBarShadows)).setProgress(prefs.getInt("shadows", 80));
        ((SeekBar)getView().findViewById(R.id.seekBarSpecular)).setProgress(prefs.getInt("specular", 64));
        ((SeekBar)getView().findViewById(R.id.seekBarRefraction)).setProgress(prefs.getInt("refraction", 150));
        ((SeekBar)getView().findViewById(R.id.seekBarRain)).setProgress(prefs.getInt("rain", 64));

		// Registered only after the bars are loaded.
		prefs.registerOnSharedPreferenceChangeListener(this);
		
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		((SeekBar)getView().findViewById(R.id.seekBarSpeed)).setProgress(prefs.getInt("coupling", 55));
        ((SeekBar)getView().findViewById(R.id.seekBarShadows)).setProgress(prefs.getInt("shadows", 80));
        ((SeekBar)getView().findViewById(R.id.seekBarSpecular)).setProgress(prefs.getInt("specular", 64));
        ((SeekBar)getView().findViewById(R.id.seekBarRefraction)).setProgress(prefs.getInt("refraction", 150));
        ((SeekBar)getView().findViewById(R.id.seekBarRain)).setProgress(prefs.getInt("rain", 64));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Only the two enabled bars map to keys; the commit fires onSharedPreferenceChanged, which
		// sets the same values back.
		switch(seekBar.getId()) {
        case R.id.seekBarSpeed:
            prefs.edit().putInt("coupling", seekBar.getProgress()).commit();
            break;
        case R.id.seekBarRain:
            prefs.edit().putInt("rain", seekBar.getProgress()).commit();
            break;
        }
		
	}

}
