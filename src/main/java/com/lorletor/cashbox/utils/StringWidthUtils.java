/*
 * Breaks text into lines that each measure under a given pixel width with a Paint. Words are
 * packed greedily onto the current line. A word as wide as the limit or wider is first cut into
 * character runs. Each newline in the input comes out as a separate NEW_LINE_REPLACER entry
 * between the lines.
 */
package com.lorletor.cashbox.utils;

import android.graphics.Paint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StringWidthUtils {
    public static final String NEW_LINE_REPLACER = "@#%";

    public static List<String> splitWordsIntoStringsThatFit(String text, float maxWidth, Paint textPaint){
        ArrayList<String> result = new ArrayList<>();
        // Padding the marker with spaces makes each newline split out as a word of its own.
        text = text.replaceAll("\n", " " + NEW_LINE_REPLACER + " ");
        ArrayList<String> chunk = new ArrayList<>();
        // The split is on single whitespace characters, so two spaces in a row yield an empty
        // word, which measures zero and adds an extra space to the line.
        for (String word : text.split("\\s")) {
            if (NEW_LINE_REPLACER.equals(word)) {
                // The line built so far is emitted, even when it is empty, followed by the marker
                // itself.
                result.add(TextUtils.join(" ", chunk));
                chunk.clear();
                result.add(word);
            } else {
                if (textPaint.measureText(word) < maxWidth) {
                    processFitChunk(maxWidth, textPaint, result, chunk, word);
                } else {
                    List<String> fitStrings = splitIntoStringsThatFit(word, maxWidth, textPaint);
                    for (String fitString : fitStrings) {
                        processFitChunk(maxWidth, textPaint, result, chunk, fitString);
                    }
                }
            }
        }
        if (!chunk.isEmpty()) {
            result.add(TextUtils.join(" ", chunk));
        }
        return result;
    }

    private static List<String> splitIntoStringsThatFit(String text, float maxWidth, Paint textPaint) {
        if (TextUtils.isEmpty(text) || (textPaint.measureText(text) <= maxWidth)) {
            return Collections.singletonList(text);
        }
        List<String> result = new ArrayList<>();
        int start = 0;
        for (int i = 1; i <= text.length(); i++) {
            // With 10-pixel characters and maxWidth 35, "abcdefg" reaches 40 at "abcd", so "abc"
            // is emitted, then "def" and finally "g".
            if (textPaint.measureText(text.substring(start, i)) >= maxWidth) {
                // the previous length is the last one that fits
                result.add(text.substring(start, i - 1));
                start = i - 1;
            }
            if (i == text.length()) {
                result.add(text.substring(start, i));
            }
        }
        return result;
    }

    private static void processFitChunk(float maxWidth, Paint textPaint, ArrayList<String> result, ArrayList<String> chunk, String s) {
        chunk.add(s);
        // On overflow the new piece starts a fresh line, and the pieces before it become a
        // finished line.
        if (textPaint.measureText(TextUtils.join(" ", chunk)) >= maxWidth) {
            chunk.remove(chunk.size() - 1);
            result.add(TextUtils.join(" ", chunk));
            chunk.clear();
            chunk.add(s);
        }
    }

}
