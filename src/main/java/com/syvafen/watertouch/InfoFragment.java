/*
 * Builds an information screen that shows the app name with a version suffix, makes the website
 * text tappable, and wires buttons that open social pages, a share chooser and a rating page as
 * new tasks. The social buttons that have a try block first attempt an app-specific URI and, if
 * starting it throws, open a web address instead. Failures in share and rate are swallowed, so a
 * missing handler leaves the screen as it was.
 */
package com.syvafen.watertouch;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.syvafen.gp.watertouchfree.R;

public class InfoFragment extends ScreenFitFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_info, container, false);
        // Stored before fitToScreen, which needs a non-null container to grow.
        this.container = container;
        fitToScreen(v);

        ((TextView)v.findViewById(R.id.textViewAppName)).setText(getString(R.string.app_name) + " 1.3.1");
        ((TextView)v.findViewById(R.id.textViewWebsite)).setMovementMethod(LinkMovementMethod.getInstance());

        v.findViewById(R.id.facebookbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The app URI only starts when an installed app handles it; otherwise
                    // startActivity throws and the catch opens the web page instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/1000000000000000")).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.facebook.com/SampleStudio")).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                }

            }
        });
        v.findViewById(R.id.plusbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/+SampleStudio")).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));

            }
        });
        v.findViewById(R.id.twitterbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=SampleStudio")).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://mobile.twitter.com/SampleStudio")).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                }

            }
        });
        v.findViewById(R.id.button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_me_url));
                    // The chooser lets the user pick the target app; the text sent is the
                    // share_me_url string resource.
                    startActivity(Intent.createChooser(sendIntent, "Share"));
                } catch (Exception e) {

                }
            }
        });
        v.findViewById(R.id.button_rate_me).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toast is shown before the launch attempt, so it appears even when no handler
                // can open the rating URL.
                Toast.makeText(getActivity(), R.string.thank_you, Toast.LENGTH_LONG).show();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.rate_me_url)));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        });
        return v;
    }
}
