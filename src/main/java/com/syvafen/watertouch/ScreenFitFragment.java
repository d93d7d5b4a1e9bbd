/*
 * Base fragment that grows its container's layout parameters so the inflated content fits, capped
 * at 90 percent of the display. Subclasses set container in onCreateView before calling
 * fitToScreen, and onResume repeats the fit for the current display.
 */
package com.syvafen.watertouch;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

public class ScreenFitFragment extends Fragment {

	ViewGroup container;

	public void fitToScreen(View v) {
		if(container != null && v != null) {
			// Unspecified specs give v's natural size.
			v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			// Width is capped at 90 percent of the display width and also at the display height; a
			// 1920 by 1080 display gives min(1728, 1080) = 1080.
			int maxWidth = (int)Math.min(getActivity().getWindowManager().getDefaultDisplay().getWidth() * 0.9f, getActivity().getWindowManager().getDefaultDisplay().getHeight());
			int width = Math.min(v.getMeasuredWidth(), maxWidth);
			int maxHeight = (int)(getActivity().getWindowManager().getDefaultDisplay().getHeight() * 0.9f);
			int height = Math.min(v.getMeasuredHeight(), maxHeight);
			// Measuring again at the chosen exact width lets wrapping content report its height at
			// that width.
			v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED));
			width = Math.min(v.getMeasuredWidth(), (int)(getActivity().getWindowManager().getDefaultDisplay().getWidth() * 0.9f));
			height = Math.min(v.getMeasuredHeight(), (int)(getActivity().getWindowManager().getDefaultDisplay().getHeight() * 0.9f));

            ViewGroup.LayoutParams lp = container.getLayoutParams();
            // The container only grows: a larger existing size is kept, while MATCH_PARENT or
            // WRAP_CONTENT, being negative, are always replaced.
            if(lp.width < width) {
                lp.width = width;
            }
            if(lp.height < height) {
                lp.height = height;
            }
            container.setLayoutParams(lp);
		}
	}

    @Override
    public void onResume() {
        // getView() is null before the view is created, and fitToScreen then does nothing.
        fitToScreen(getView());
        super.onResume();
    }
}
