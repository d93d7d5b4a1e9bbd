package com.syvafen.watertouch;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvafen.gp.watertouchfree.R;

public class LegalFragment extends ScreenFitFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_legal_stuff, container, false);

		this.container = container;
		// The fit measures before the version text is set. onResume refits it.
		fitToScreen(v);
		
		((TextView)v.findViewById(R.id.textViewAppName)).setText(getString(R.string.app_name) + " 1.3.1");
		((TextView)v.findViewById(R.id.textViewCopyright)).setMovementMethod(LinkMovementMethod.getInstance());
		((TextView)v.findViewById(R.id.textViewLegal)).setMovementMethod(LinkMovementMethod.getInstance());
		
		return v;
	}

}
