/*
 * Holds one word read from the vocabulary table; only the word text is kept and exposed.
 */
package com.obrarix.gr.grlib.database;

public final class VocabularyWord {
	private String word;
	
	public VocabularyWord() {
		this(-1,"");
	}
	
	public VocabularyWord(final int id, final String inWord) {
		this.word = inWord;
	}

	public final String getWord() {
		return word;
	}
}
