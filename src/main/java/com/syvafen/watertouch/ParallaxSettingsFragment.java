package com.syvafen.watertouch;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.syvafen.gp.watertouchfree.R;

/**
 * Settings screen for the wallpaper's parallax strength, rainbow and accelerometer options, stored
 * in the default SharedPreferences under "parallax", "rainbow" and "accelerometer".
 */
public class ParallaxSettingsFragment extends ScreenFitFragment implements
		SeekBar.OnSeekBarChangeListener, SharedPreferences.OnSharedPreferenceChangeListener,
		CompoundButton.OnCheckedChangeListener {
	protected SharedPreferences preferences;

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		switch (button.getId()) {
		case R.id.checkBoxRainbow:
			preferences.edit().putBoolean("rainbow", isChecked).commit();
			break;
		case R.id.checkBoxAccelerometer:
			preferences.edit().putBoolean("accelerometer", isChecked).commit();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_parameters_parallax,
				container, false);
		// Assigned here and used by onResume and onPause, so those rely on the view having been
		// created first.
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		final SeekBar seekBarParallax = (SeekBar) view.findViewById(R.id.seekBarParallaxStrength);
		seekBarParallax.setOnSeekBarChangeListener(this);

		final CheckBox checkRainbow = (CheckBox) view
				.findViewById(R.id.checkBoxRainbow);
		checkRainbow.setEnabled(false);

		final CheckBox checkAccel = (CheckBox) view
				.findViewById(R.id.checkBoxAccelerometer);
		checkAccel.setEnabled(false);
		
		this.container = container;
		fitToScreen(view);
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		preferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		int id = seekBar.getId();
		// Only user drags are saved. The setProgress calls in onResume and
		// onSharedPreferenceChanged report fromUser as false, so they do not write the value back.
		if (id == R.id.seekBarParallaxStrength && fromUser)	{ 
			preferences.edit().putInt("parallax", progress).commit(); 
		} 	
	}

	@Override
	public void onResume() {
		super.onResume();

		SeekBar seekBarParallax = (SeekBar) getView().findViewById(R.id.seekBarParallaxStrength);
		// The default of 75 must match the one in onSharedPreferenceChanged.
		seekBarParallax.setProgress(preferences.getInt("parallax", 75));

		final CheckBox checkAccel = (CheckBox)getView().findViewById(R.id.checkBoxAccelerometer);
		checkAccel.setChecked(preferences.getBoolean("accelerometer", false));

		final CheckBox checkRainbow = (CheckBox) getView().findViewById(R.id.checkBoxRainbow);
		checkRainbow.setChecked(preferences.getBoolean("rainbow", false));
		
		// Registered only after the controls are filled and removed again in onPause, so getView()
		// in the callback refers to a live view.
		preferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Reloads all three controls whatever key changed.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		SeekBar seekBarParallax = (SeekBar) getView().findViewById(R.id.seekBarParallaxStrength);
		seekBarParallax.setProgress(preferences.getInt("parallax", 75));

		final CheckBox checkAccel = (CheckBox)getView().findViewById(R.id.checkBoxAccelerometer);
		checkAccel.setChecked(preferences.getBoolean("accelerometer", false));

		final CheckBox checkRainbow = (CheckBox) getView().findViewById(R.id.checkBoxRainbow);
		checkRainbow.setChecked(preferences.getBoolean("rainbow", false));
	}
}
