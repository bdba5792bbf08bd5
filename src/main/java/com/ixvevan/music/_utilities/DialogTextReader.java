/*
 * Shows one song's lyrics. newInstance packs the name, the lyrics and two colour strings into the
 * arguments. onCreateView applies them to the title, the text, the scroll bar and the close
 * button, and the close button only dismisses the dialog. Both colours must be strings that
 * Color.parseColor accepts.
 */
package com.ixvevan.music._utilities;

import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvevan.music.R;

/**
 * Shows a song's name and its lyrics in a scrolling, themed view, with a close button.
 */
public class DialogTextReader extends DialogFragment {

	public static DialogTextReader newInstance(String songName, String lyrics, String backgroundColor, String foregroundColor) {
		DialogTextReader dialog = new DialogTextReader();
		Bundle args = new Bundle();
		args.putString("songName", songName);
		args.putString("lyrics", lyrics);
		args.putString("backgroundColor", backgroundColor);
		args.putString("foregroundColor", foregroundColor);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// These lookups need the Bundle that newInstance sets; a dialog built with the bare
		// constructor has no arguments.
		String backgroundColor = getArguments().getString("backgroundColor");
		String foregroundColor = getArguments().getString("foregroundColor");

		View view = inflater.inflate(R.layout.dialog_text_reader, container, false);
		view.setBackgroundColor(Color.parseColor(backgroundColor));

		TextView name = view.findViewById(R.id.name);
		// A song name or lyrics passed as null reaches setText as null, which TextView shows as
		// empty text.
		name.setText(getArguments().getString("songName"));
		name.setTextColor(Color.parseColor(foregroundColor));

		TextView text = view.findViewById(R.id.text);
		text.setText(getArguments().getString("lyrics"));
		text.setTextColor(Color.parseColor(foregroundColor));

		ScrollView scrollView = view.findViewById(R.id.scroll_view);
		// The scroll bar takes the foreground colour, like the name and the lyrics.
		ThemesHelper.getInstance(getActivity()).setScrollBarColor(scrollView, foregroundColor);

		TextView closeButton = view.findViewById(R.id.close);
		closeButton.setTextColor(Color.parseColor(foregroundColor));
		// The close button gets the same foreground-on-background drawable that DialogRate gives
		// its buttons.
		closeButton.setBackground(ThemesHelper.getInstance(getActivity()).getColorStateListDrawable(false, foregroundColor, backgroundColor));
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return view;
	}
}
