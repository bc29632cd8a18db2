package com.quarinia.reign.helpers;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;

// Surrounds the text with the symbol on both sides as small superscript; the leading one is transparent, the trailing one uses the given color
public class SpannableHelper {

	public static void makeLabeledSpan(SpannableStringBuilder spannableName, String text, String symbol, int color) {
		// Clearing drops the earlier text and spans, so one builder can be reused.
		spannableName.clear();

		String begin = symbol + " ";
		String end = " " + symbol;
		spannableName.append(begin).append(text).append(end);

		// Make symbols superscript and smaller
		spannableName.setSpan(new SuperscriptSpan(), 0, begin.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableName.setSpan(new RelativeSizeSpan((float) 0.3), 0, begin.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The leading symbol is transparent but still laid out, so it takes the same width as the
		// trailing one and keeps the text centred between them.
		spannableName.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, begin.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// For text "ABC" and symbol "*", the leading "* " spans 0 to 2 and the trailing " *" spans
		// 5 to 7.
		spannableName.setSpan(new SuperscriptSpan(), begin.length() + text.length(), spannableName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableName.setSpan(new RelativeSizeSpan((float) 0.3), begin.length() + text.length(), spannableName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableName.setSpan(new ForegroundColorSpan(color), begin.length() + text.length(), spannableName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

	}
}
