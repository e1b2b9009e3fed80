/*
 * Android UI helpers: text spans for raised or lowered characters, the screen-size bucket as a
 * word, a RecyclerView item animator and random opaque colours. It also does a Gson round trip of
 * StatObject that ends in readResolve, so the statistics are rebuilt.
 */
package com.ixrarex.statcalc;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;

import androidx.recyclerview.widget.DefaultItemAnimator;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Random;

public class UiUtils {
	static {
		applyScriptStyle("xy", 1, 2, 1);
	}

	/**
	 * Style 1 raises the span at 75% size, style 2 lowers it at 50%, and any other value returns
	 * an unstyled copy. Start and end are character offsets with end exclusive, so ("x2", 1, 2, 1)
	 * raises the 2.
	 */
	public static SpannableStringBuilder applyScriptStyle(CharSequence source, int start, int end, int style) {

		SpannableStringBuilder builder = new SpannableStringBuilder(source);

		 if (style == 1) {
			 builder.setSpan(new SuperscriptSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			 builder.setSpan(new RelativeSizeSpan(0.75f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			 return builder;
		}

		 if (style == 2) {
			 builder.setSpan(new SubscriptSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			 builder.setSpan(new RelativeSizeSpan(0.5f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			 return builder;
		 }

		 return builder;
	}

	public static String getScreenSize(Context context) {
		String screenSize;
		switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				screenSize = "small";
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				screenSize = "normal";
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				screenSize = "large";
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				screenSize = "xlarge";
				break;
			default:
				screenSize = "undefined";

		}
		return screenSize;
	}

	/**
	 * Only the add duration comes from the caller; change, move and remove use fixed millisecond
	 * values.
	 */
	public static DefaultItemAnimator createAnimator(int duration) {
		DefaultItemAnimator animator = new DefaultItemAnimator();
		animator.setAddDuration(duration);
		animator.setChangeDuration(500L);
		animator.setSupportsChangeAnimations(true);
		animator.setMoveDuration(400L);
		animator.setRemoveDuration(400L);

		return animator;
	}

	public static int randomColor() {
		Random rnd = new Random();
		// nextInt(255) yields 0 to 254, so each channel stays below 255 while alpha is fully
		// opaque.
		int r = rnd.nextInt(255);
		int g = rnd.nextInt(255);
		int b = rnd.nextInt(255);

		return Color.argb(255, r, g, b);
	}

	public static String toJson(StatObject statObject) {
		GsonBuilder builder = new GsonBuilder();
		builder.serializeNulls();
		Gson gson = builder.create();
		// Gson skips the transient stats, so the JSON carries inputString, locked and comment,
		// with null fields written out explicitly.
		String json = gson.toJson(statObject, StatObject.class);

		return json;
	}

	public static StatObject fromJson(String json) {
		GsonBuilder builder = new GsonBuilder();
		builder.serializeNulls();
		Gson gson = builder.create();
		StatObject statObject = gson.fromJson(json, StatObject.class);

		// A null result from Gson is passed through; otherwise readResolve refills stats from
		// inputString.
		return statObject == null ? null : (StatObject) statObject.readResolve();
	}
}
