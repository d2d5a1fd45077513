package com.melvovio.app.utils;

import java.text.Normalizer;

/**
 * Folds accented letters to their base letter, so "É" files under "E" and "émile" matches "emile".
 */
public class LetterFolder {

	public static String fold(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	public static String foldLetter(String letter) {
		return fold(letter);
	}
}
