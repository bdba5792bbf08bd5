package com.ixvevan.music._utilities;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvevan.music.R;

/**
 * Asks the user to rate the app. Rate opens this app's store page, as LaunchScreen's rate button
 * does; exit hands over to the activity's onRateExit.
 */
public class DialogRate extends DialogFragment {

	/**
	 * Both colours must be strings that Color.parseColor accepts, such as "#RRGGBB". They are
	 * parsed only in onCreateView, so a bad value fails when the view is built, not here.
	 */
	public static DialogRate newInstance(String backgroundColor, String foregroundColor) {
		DialogRate dialog = new DialogRate();
		Bundle args = new Bundle();
		args.putString("backgroundColor", backgroundColor);
		args.putString("foregroundColor", foregroundColor);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getArguments() returns null unless setArguments ran, so this dialog must be created
		// through newInstance.
		String backgroundColor = getArguments().getString("backgroundColor");
		String foregroundColor = getArguments().getString("foregroundColor");
		ThemesHelper themesHelper = ThemesHelper.getInstance(getActivity());

		View view = inflater.inflate(R.layout.dialog_rate, container, false);
		view.setBackgroundColor(Color.parseColor(backgroundColor));
		TextView message = view.findViewById(R.id.message);
		message.setTextColor(Color.parseColor(foregroundColor));

		TextView rateButton = view.findViewById(R.id.rate);
		rateButton.setTextColor(Color.parseColor(foregroundColor));
		// Rate and exit get the same background, built from the foreground and background colours
		// in that argument order.
		rateButton.setBackground(themesHelper.getColorStateListDrawable(false, foregroundColor, backgroundColor));
		rateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String packageName = getActivity().getPackageName();
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
				}
				dismiss();
			}
		});

		TextView exitButton = view.findViewById(R.id.exit);
		exitButton.setTextColor(Color.parseColor(foregroundColor));
		exitButton.setBackground(themesHelper.getColorStateListDrawable(false, foregroundColor, backgroundColor));
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast on the next line throws ClassCastException unless the activity that
				// shows the dialog implements OnRateExitListener.
				dismiss();
				((OnRateExitListener) getActivity()).onRateExit();
			}
		});

		return view;
	}

	/**
	 * The activity that shows this dialog implements it; exit calls it.
	 */
	public interface OnRateExitListener {
		void onRateExit();
	}
}
