package com.ixvevan.music._utilities;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ScrollView;

import com.ixvevan.music.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Wraps one application-wide Context so the drawable builders and dpToPixels can reach resources
 * without a caller-supplied context. Every colour string is parsed with Color.parseColor, which
 * throws IllegalArgumentException on a malformed value.
 */
public class ThemesHelper extends ContextWrapper {

	private static ThemesHelper mInstance;

	/**
	 * Initializes a new instance of {@link ThemesHelper} class.
	 *
	 * @param base
	 *            The base context for this context wrapper.
	 */
	private ThemesHelper(Context base) {
		super(base);
	}

	/**
	 * Returns a static instance of {@link ThemesHelper} class.
	 *
	 * @param context
	 * 			  The context for this context wrapper.
	 *
	 * @return The instance of {@link ThemesHelper} class.
	 */
	public static ThemesHelper getInstance(Context context) {
		// The first context passed is wrapped and kept for good; later arguments are ignored, so
		// resources and density always come from that first context.
		if (mInstance == null) {
			mInstance = new ThemesHelper(context);
		}
		return mInstance;
	}

	/**
	 * A function to create a {@link ColorStateList} using the passed transparency attribute.
	 *
	 * @param transparency
	 *			  The transparency value.
	 * @param activeColor
	 *			  The active state color.
	 * @param inactiveColor
	 *			  The inactive state color.
	 *
	 * @return The created {@link ColorStateList}.
	 */
	public ColorStateList getColorStateList(int transparency, String activeColor, String inactiveColor) {

		// The first matching spec wins, so state_enabled catches every enabled view and the later
		// active rows only matter for disabled ones. The empty spec must stay last as the
		// fallback, which in practice colours disabled views with inactiveColor.
		final int[][] states = new int[][]{
				new int[]{android.R.attr.state_enabled},
				new int[]{android.R.attr.state_pressed},
				new int[]{android.R.attr.state_focused},
				new int[]{android.R.attr.state_activated},
				new int[]{}
		};

		// The int transparency is joined in decimal and its digits are then read as hex alpha: 80
		// with "#FF0000" gives "#80FF0000", alpha 0x80. It must print as exactly two digits and
		// activeColor must be "#RRGGBB", or the string is not 6 or 8 hex digits and parsing
		// throws.
		final int[] colors = new int[] {
				Color.parseColor("#" + transparency + activeColor.substring(1)),
				Color.parseColor("#" + transparency + activeColor.substring(1)),
				Color.parseColor("#" + transparency + activeColor.substring(1)),
				Color.parseColor("#" + transparency + activeColor.substring(1)),
				Color.parseColor(inactiveColor),
		};

		return new ColorStateList(states, colors);
	}

	/**
	 * A function to create a {@link ColorStateList}.
	 *
	 * @param activeColor
	 *			  The active state color.
	 * @param inactiveColor
	 *			  The inactive state color.
	 *
	 * @return The created {@link ColorStateList}.
	 */
	public ColorStateList getColorStateList(String activeColor, String inactiveColor) {

		final int[][] states = new int[][]{
				new int[]{android.R.attr.state_enabled},
				new int[]{android.R.attr.state_pressed},
				new int[]{android.R.attr.state_focused},
				new int[]{android.R.attr.state_activated},
				new int[]{}
		};

		final int[] colors = new int[] {
				Color.parseColor(activeColor),
				Color.parseColor(activeColor),
				Color.parseColor(activeColor),
				Color.parseColor(activeColor),
				Color.parseColor(inactiveColor),
		};

		return new ColorStateList(states, colors);
	}

	/**
	 * A function to create a {@link StateListDrawable} to be used as on click background.
	 *
	 * @param inactiveColor
	 *			  The color to be used for the inactive state.
	 * @param activeColor
	 *			  The color to be used for the active state.
	 *
	 * @return The created {@link StateListDrawable}.
	 */
	public StateListDrawable getBackgroundStateListDrawable(String inactiveColor, String activeColor) {

		final ColorDrawable activeDrawable = new ColorDrawable(Color.parseColor(activeColor));
		final ColorDrawable inactiveDrawable = new ColorDrawable(Color.parseColor(inactiveColor));

		final StateListDrawable states = new StateListDrawable();
		// A StateListDrawable uses the first matching entry, so the empty state set must be added
		// last or it would shadow every other state.
		states.addState(new int[]{android.R.attr.state_pressed}, activeDrawable);
		states.addState(new int[]{android.R.attr.state_focused}, activeDrawable);
		states.addState(new int[]{android.R.attr.state_activated}, activeDrawable);
		states.addState(new int[]{}, inactiveDrawable);

		return states;
	}

	/**
	 * A function to create a {@link StateListDrawable} to be used as on click background.
	 *
	 * @param activeRipple
	 *			  A boolean to indecate if we should enable the ripple effect or not.
	 * @param inactiveColor
	 *			  The color to be used for the inactive state.
	 * @param activeColor
	 *			  The color to be used for the active state.
	 *
	 * @return The created {@link StateListDrawable}.
	 */
	@SuppressWarnings("SameParameterValue")
	public StateListDrawable getTransparentSelectableDrawableRounded(boolean activeRipple, String inactiveColor, String activeColor) {

		GradientDrawable inactiveBackgroundDrawable = new GradientDrawable();
		inactiveBackgroundDrawable.setCornerRadius(dpToPixels(6));
		inactiveBackgroundDrawable.setColor(Color.parseColor(inactiveColor));

		GradientDrawable activeBackgroundDrawable = new GradientDrawable();
		activeBackgroundDrawable.setCornerRadius(dpToPixels(6));
		activeBackgroundDrawable.setStroke(dpToPixels(1), Color.parseColor(activeColor));
		// With the ripple flag the active fill equals the inactive fill, so only the 1dp
		// activeColor stroke marks the pressed, focused or activated state.
		if (activeRipple) {
			activeBackgroundDrawable.setColor(Color.parseColor(inactiveColor));
		} else {
			// "#80" prefixes a 50% alpha and needs activeColor as "#RRGGBB"; an "#AARRGGBB" value
			// would give ten hex digits and throw.
			activeBackgroundDrawable.setColor(Color.parseColor("#80" + activeColor.substring(1)));
		}

		final StateListDrawable states = new StateListDrawable();
		states.addState(new int[]{android.R.attr.state_pressed}, activeBackgroundDrawable);
		states.addState(new int[]{android.R.attr.state_focused}, activeBackgroundDrawable);
		states.addState(new int[]{android.R.attr.state_activated}, activeBackgroundDrawable);
		states.addState(new int[]{}, inactiveBackgroundDrawable);

		return states;
	}

	/**
	 * A function to create a {@link StateListDrawable} to be used as on click background.
	 *
	 * @param transparentColor
	 *			  A boolean to say if the active color will be transparent or not.
	 * @param activeColor
	 *			  The color to be used for the active state.
	 * @param inactiveColor
	 *			  The color to be used for the inactive state.
	 *
	 * @return The created {@link StateListDrawable}.
	 */
	@SuppressWarnings("SameParameterValue")
	public StateListDrawable getColorStateListDrawable(boolean transparentColor, String activeColor, String inactiveColor) {

		// Two equal gradient stops draw as a solid fill.
		final int[] inactiveColors = {Color.parseColor(inactiveColor), Color.parseColor(inactiveColor)};
		GradientDrawable inactiveColorDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, inactiveColors);
		inactiveColorDrawable.setStroke(dpToPixels(1), Color.parseColor(activeColor));
		inactiveColorDrawable.setCornerRadius(dpToPixels(6));

		GradientDrawable activeColorDrawable;

		// When transparentColor is true the active fill uses activeColor unchanged; otherwise it
		// is forced to alpha 0x80.
		if (transparentColor) {
			final int[] activeColors = {Color.parseColor(activeColor), Color.parseColor(activeColor)};
			activeColorDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, activeColors);
			activeColorDrawable.setStroke(dpToPixels(1), Color.parseColor(activeColor));
			activeColorDrawable.setCornerRadius(dpToPixels(6));
		} else {
			final int[] activeColors = {Color.parseColor("#80" + activeColor.substring(1)), Color.parseColor("#80" + activeColor.substring(1))};
			activeColorDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, activeColors);
			activeColorDrawable.setStroke(dpToPixels(1), Color.parseColor(activeColor));
			activeColorDrawable.setCornerRadius(dpToPixels(6));
		}


		final StateListDrawable states = new StateListDrawable();
		states.addState(new int[]{android.R.attr.state_pressed}, activeColorDrawable);
		states.addState(new int[]{android.R.attr.state_focused}, activeColorDrawable);
		states.addState(new int[]{android.R.attr.state_activated}, activeColorDrawable);
		states.addState(new int[]{}, inactiveColorDrawable);

		return states;
	}

	/**
	 * A function to create a {@link StateListDrawable} to be used as on click background.
	 *
	 * @param transparentColor
	 *			  A boolean to say if the active color will be transparent or not.
	 * @param activeColor
	 *			  The color to be used for the active state.
	 * @param inactiveColor
	 *			  The color to be used for the inactive state.
	 *
	 * @return The created {@link StateListDrawable}.
	 */
	@SuppressWarnings("SameParameterValue")
	public StateListDrawable getColorStateListDrawableRounded(boolean transparentColor, String activeColor, String inactiveColor) {

		// Same as getColorStateListDrawable but without the stroke on either state.
		final int[] inactiveColors = {Color.parseColor(inactiveColor), Color.parseColor(inactiveColor)};
		GradientDrawable inactiveColorDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, inactiveColors);
		inactiveColorDrawable.setCornerRadius(dpToPixels(6));

		GradientDrawable activeColorDrawable;

		if (transparentColor) {
			final int[] activeColors = {Color.parseColor(activeColor), Color.parseColor(activeColor)};
			activeColorDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, activeColors);
			activeColorDrawable.setCornerRadius(dpToPixels(6));
		} else {
			final int[] activeColors = {Color.parseColor("#80" + activeColor.substring(1)), Color.parseColor("#80" + activeColor.substring(1))};
			activeColorDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, activeColors);
			activeColorDrawable.setCornerRadius(dpToPixels(6));
		}


		final StateListDrawable states = new StateListDrawable();
		states.addState(new int[]{android.R.attr.state_pressed}, activeColorDrawable);
		states.addState(new int[]{android.R.attr.state_focused}, activeColorDrawable);
		states.addState(new int[]{android.R.attr.state_activated}, activeColorDrawable);
		states.addState(new int[]{}, inactiveColorDrawable);

		return states;
	}

	/**
	 * A function to create a {@link StateListDrawable} to be used as a seekbar thumb background.
	 *
	 * @param thumbColor
	 * 			  The color to be used for the thumb.
	 *
	 * @return The created {@link StateListDrawable}.
	 */
	public StateListDrawable getSeekbarThumbStateListDrawable(String thumbColor) {

		// Assumes the resource inflates to a LayerDrawable whose main_layer is a GradientDrawable;
		// anything else ends in ClassCastException or NullPointerException.
		LayerDrawable seekBarThumbActiveDrawable = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.seekbar_thumb_active);
		GradientDrawable activeThumbMainLayer = (GradientDrawable) seekBarThumbActiveDrawable.findDrawableByLayerId(R.id.main_layer);
		activeThumbMainLayer.setColor(Color.parseColor(thumbColor));
		activeThumbMainLayer.setStroke(dpToPixels(1), Color.parseColor(thumbColor));

		/* Inactive Drawable */

		LayerDrawable seekBarThumbInactiveDrawable = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.seekbar_thumb_inactive);
		GradientDrawable inactiveThumbMainLayer = (GradientDrawable) seekBarThumbInactiveDrawable.findDrawableByLayerId(R.id.main_layer);
		inactiveThumbMainLayer.setColor(Color.parseColor("#80" + thumbColor.substring(1)));
		inactiveThumbMainLayer.setStroke(dpToPixels(1), Color.parseColor(thumbColor));

		// Only the inactive thumb has a middle_layer to tint; it gets the full colour while the
		// main layer is at 50% alpha.
		GradientDrawable inactiveThumbMiddleLayer = (GradientDrawable) seekBarThumbInactiveDrawable.findDrawableByLayerId(R.id.middle_layer);
		inactiveThumbMiddleLayer.setColor(Color.parseColor(thumbColor));

		final StateListDrawable states = new StateListDrawable();
		// Pressed shows the active thumb; every other state falls through to the inactive one.
		states.addState(new int[]{android.R.attr.state_pressed}, seekBarThumbActiveDrawable);
		states.addState(new int[]{}, seekBarThumbInactiveDrawable);

		return states;
	}

	/**
	 * A function to create a {@link LayerDrawable} to be used as a seekbar progress.
	 *
	 * @param foregroundColor
	 * 			  The color to be used for the seekbar foreground.
	 * @param backgroundColor
	 * 			  The color to be used for the seekbar background.
	 *
	 * @return The created {@link LayerDrawable}.
	 */
	public LayerDrawable getSeekbarProgressLayerDrawable(String foregroundColor, String backgroundColor) {

		GradientDrawable seekBarBackgroundDrawable = new GradientDrawable();
		seekBarBackgroundDrawable.setColor(Color.parseColor(backgroundColor));
		seekBarBackgroundDrawable.setStroke(dpToPixels(1), Color.parseColor(foregroundColor));

		GradientDrawable seekBarProgressDrawable = new GradientDrawable();
		seekBarProgressDrawable.setColor(Color.parseColor(foregroundColor));

        // Clipping from START with a horizontal orientation makes the drawn width follow the level
        // ProgressBar sets on this layer.
        ClipDrawable progressClipDrawable = new ClipDrawable(seekBarProgressDrawable, Gravity.START, ClipDrawable.HORIZONTAL);

        // The secondary progress gets its own clip around its own copy of the fill, so each id
        // keeps its own clip level.
        ClipDrawable secondaryProgressClipDrawable = new ClipDrawable(seekBarProgressDrawable.getConstantState().newDrawable(), Gravity.START, ClipDrawable.HORIZONTAL);
        Drawable[] progressDrawables = {seekBarBackgroundDrawable, secondaryProgressClipDrawable, progressClipDrawable};
        LayerDrawable progressLayerDrawable = new LayerDrawable(progressDrawables);

        // Ids are set by index and must match the order of progressDrawables for ProgressBar to
        // find its background and progress layers.
        progressLayerDrawable.setId(0, android.R.id.background);
        progressLayerDrawable.setId(1, android.R.id.secondaryProgress);
        progressLayerDrawable.setId(2, android.R.id.progress);

		return progressLayerDrawable;
	}

	/**
	 * A function to set the scrollbar color.
	 *
	 * @param scrollView
	 *			  The {@link ScrollView} to apply the scrollbar color on.
	 * @param color
	 *			  The color to be applied to the scrollbar thumb.
	 */
	public void setScrollBarColor(ScrollView scrollView, String color) {
		try {
			// Reads View's non-public scroll cache by reflection. If the field is absent or the
			// cache is still null, the exception is caught and printed and the default thumb
			// stays.
			Field field = View.class.getDeclaredField("mScrollCache");
			field.setAccessible(true);
			Object mScrollCache = field.get(scrollView);

			field = mScrollCache.getClass().getDeclaredField("scrollBar");
			field.setAccessible(true);
			Object scrollBar = field.get(mScrollCache);

			Method method = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
			method.setAccessible(true);

			Drawable[] layers = new Drawable[1];
			ShapeDrawable sd1 = new ShapeDrawable(new RectShape());
			sd1.getPaint().setColor(Color.parseColor(color));
			// The thumb width comes only from this intrinsic width; 3dp at density 2.0 is 6px.
			sd1.setIntrinsicWidth(dpToPixels(3));
			layers[0] = sd1;

			// invoke takes Object varargs, so the Drawable[] is spread and its single element
			// becomes the one Drawable argument.
			method.invoke(scrollBar, layers);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A function to set the scrollbar color.
	 *
	 * @param recyclerView
	 *			  The {@link RecyclerView} to apply the scrollbar color on.
	 * @param color
	 *			  The color to be applied to the scrollbar thumb.
	 */
	public void setRecyclerViewScrollBarColor(RecyclerView recyclerView, String color) {
		try {
			// Same reflective path as setScrollBarColor, used because RecyclerView is a View but
			// not a ScrollView.
			Field field = View.class.getDeclaredField("mScrollCache");
			field.setAccessible(true);
			Object mScrollCache = field.get(recyclerView);
			field = mScrollCache.getClass().getDeclaredField("scrollBar");
			field.setAccessible(true);
			Object scrollBar = field.get(mScrollCache);
			Method method = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
			method.setAccessible(true);
			Drawable[] layers = new Drawable[1];
			ShapeDrawable sd1 = new ShapeDrawable(new RectShape());
			sd1.getPaint().setColor(Color.parseColor(color));
			sd1.setIntrinsicWidth(dpToPixels(3));
			layers[0] = sd1;
			method.invoke(scrollBar, layers);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A helper function to convert dp values to pixel equivalent.
	 *
	 * @param dp
	 *          The value containing the dp value.
	 *
	 * @return The pixel equivalent of the passed dp value.
	 */
    public int dpToPixels(int dp) {

		// Rounds to the nearest pixel: 6dp at density 2.75 is 16.5, which becomes 17px.
		float density = getResources().getDisplayMetrics().density;
		return Math.round(dp * density);
    }
}
