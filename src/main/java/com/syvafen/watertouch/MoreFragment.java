/*
 * Shows a screen promoting further apps, where both the store button and its caption open the
 * more_apps_url string resource as a new task.
 */
package com.syvafen.watertouch;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvafen.gp.watertouchfree.R;

public class MoreFragment extends ScreenFitFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_more, container, false);

        // One listener serves both views; if no activity can handle the URL, the exception is
        // swallowed and nothing happens.
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.more_apps_url)));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch(Exception e) {

                }
            }
        };

        v.findViewById(R.id.button_play_store).setOnClickListener(ocl);
        v.findViewById(R.id.button_play_store_caption).setOnClickListener(ocl);

		this.container = container;
		fitToScreen(v);
		
		return v;
	}

}
