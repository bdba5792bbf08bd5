/*
 * Binds a list of Song records to RecyclerView rows that show name, artist and a duration
 * formatted by UtilitiesHelper, all in the theme foreground color. The hosting Context must
 * implement OnItemClickListener. A row tap reports "play_song" and a tap on the detail icon
 * reports "show_lyrics", each with the row's current adapter position. Active songs get a
 * highlighted background built from alpha-prefixed theme colors: ripples on Lollipop and later,
 * ThemesHelper state-list drawables before that. updateList replaces the contents in place and
 * rebinds every row.
 */
package com.ixvevan.music;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvevan.music._utilities.ThemesHelper;
import com.ixvevan.music._utilities.UtilitiesHelper;
import com.ixvevan.music.database.Song;

import java.util.ArrayList;
import java.util.List;

public class SongsAdapter extends RecyclerView.Adapter<SongsAdapter.ViewHolder> {

    /**
     * The adapter's own list of songs. The constructor and updateList copy elements into it, so
     * later changes to a caller's list are not seen until updateList is called.
     */
    private List<Song> list;
    private String foregroundColor;
    private String backgroundColor;
    private ThemesHelper themesHelper;
    private OnItemClickListener onItemClickListener;

    public SongsAdapter(Context context, List<Song> songsList, String backgroundColor, String foregroundColor) {
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
        this.list = new ArrayList<>();
        this.list.addAll(songsList);
        this.themesHelper = ThemesHelper.getInstance(context);

        // A Context that does not implement OnItemClickListener fails here at construction, with
        // an explicit message, rather than on the first click.
        try {
            this.onItemClickListener = (OnItemClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement OnItemClickListener.");
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_list_item, parent, false);
        return new MusicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only creates MusicViewHolder and
        // getItemViewType always returns 0.
        final MusicViewHolder holder = (MusicViewHolder) viewHolder;
        Song song = this.list.get(position);

        holder.name.setText(song.getName());
        holder.name.setTextColor(Color.parseColor(this.foregroundColor));

        holder.info.setText(song.getArtist());
        holder.info.setTextColor(Color.parseColor(this.foregroundColor));

        int duration = song.getDuration();
        // Duration is passed in milliseconds to timeMSToMinutes.
        holder.duration.setText(UtilitiesHelper.timeMSToMinutes(duration));
        holder.duration.setTextColor(Color.parseColor(this.foregroundColor));

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at click time, not captured at bind time, so the
                // reported position follows later inserts and moves. It is
                // RecyclerView.NO_POSITION (-1) while the row is being removed.
                SongsAdapter.this.onItemClickListener.onItemClick(holder.getAdapterPosition(), "play_song");
            }
        });
        // Re-enabled on every bind, so a recycled holder starts clickable whatever state it had
        // before.
        holder.layout.setEnabled(true);

        holder.icon.setImageResource(R.drawable.ic_list);
        // mutate gives this ImageView its own drawable state, so the MULTIPLY tint does not spread
        // to other rows that loaded ic_list.
        holder.icon.getDrawable().mutate().setColorFilter(Color.parseColor(this.foregroundColor), PorterDuff.Mode.MULTIPLY);
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SongsAdapter.this.onItemClickListener.onItemClick(holder.getAdapterPosition(), "show_lyrics");
            }
        });

        // The icon shows only when getFavorite() is exactly "default", and getFavorite must not
        // return null. Both branches set visibility, so a recycled holder does not keep the
        // previous song's setting.
        if (song.getFavorite().equals("default")) {
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        // On API 21 and later, an inactive row has a solid background with a foreground ripple at
        // alpha 0x80, and an active row swaps the roles. For example, foreground "#FFFFFF" gives a
        // "#80FFFFFF" fill, and background "#000000" gives a "#80000000" ripple. Both colors must
        // be six-digit "#RRGGBB" for these prefixes to parse.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RippleDrawable mainRippleDrawable;
            if (!song.isActive()) {
                ColorDrawable backgroundColorDrawable = new ColorDrawable(Color.parseColor(this.backgroundColor));
                ColorStateList colorStateList = this.themesHelper.getColorStateList("#80" + this.foregroundColor.substring(1), this.backgroundColor);
                mainRippleDrawable = new RippleDrawable(colorStateList, backgroundColorDrawable, null);
            } else {
                ColorDrawable backgroundColorDrawable = new ColorDrawable(Color.parseColor("#80" + this.foregroundColor.substring(1)));
                ColorStateList colorStateList = this.themesHelper.getColorStateList("#80" + this.backgroundColor.substring(1), this.backgroundColor);
                mainRippleDrawable = new RippleDrawable(colorStateList, backgroundColorDrawable, null);
            }

            ColorStateList iconColorStateList = this.themesHelper.getColorStateList("#80" + this.foregroundColor.substring(1), this.backgroundColor);
            // With no content and no mask layer, the icon ripple draws only press feedback and is
            // not clipped to the icon's bounds.
            RippleDrawable rippleIconDrawable = new RippleDrawable(iconColorStateList, null, null);
            holder.icon.setBackground(rippleIconDrawable);
            holder.layout.setBackground(mainRippleDrawable);
        } else {
            // Before API 21, the active row uses the foreground at alpha 0x40 and 0x80. The
            // inactive row uses the plain background and the foreground at 0x40. Each branch sets
            // both the layout and the icon background, so no look carries over from a recycled
            // row.
            if (song.isActive()) {
                holder.layout.setBackground(this.themesHelper.getBackgroundStateListDrawable("#40" + this.foregroundColor.substring(1), "#80" + this.foregroundColor.substring(1)));
                holder.icon.setBackground(this.themesHelper.getColorStateListDrawableRounded(false, this.foregroundColor, "#80" + this.foregroundColor.substring(1)));
            } else {
                holder.layout.setBackground(this.themesHelper.getBackgroundStateListDrawable(this.backgroundColor, "#40" + this.foregroundColor.substring(1)));
                holder.icon.setBackground(this.themesHelper.getColorStateListDrawableRounded(false, this.foregroundColor, this.backgroundColor));
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type, which keeps the cast in onBindViewHolder valid.
        return 0;
    }

    /**
     * Empty base holder that serves as the adapter's type parameter; actual rows are
     * MusicViewHolder instances.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class MusicViewHolder extends ViewHolder {

        public TextView name;
        public TextView info;
        public TextView duration;
        public RelativeLayout layout;
        public ImageView icon;

        /**
         * Child views are looked up once per holder here and reused on every bind.
         */
        public MusicViewHolder(View itemView) {
            super(itemView);
            this.layout = itemView.findViewById(R.id.main_layout);
            this.icon = itemView.findViewById(R.id.detail);
            this.name = itemView.findViewById(R.id.name);
            this.info = itemView.findViewById(R.id.info);
            this.duration = itemView.findViewById(R.id.duration);
        }
    }

    public void updateList(List<Song> newList) {
        // clear then addAll reuses the same list object, and notifyDataSetChanged rebinds every
        // row without per-item change animations.
        this.list.clear();
        this.list.addAll(newList);
        this.notifyDataSetChanged();
    }

    /**
     * Implemented by the Context passed to the constructor; type is either "play_song" or
     * "show_lyrics", as sent from onBindViewHolder.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, String type);
    }
}
