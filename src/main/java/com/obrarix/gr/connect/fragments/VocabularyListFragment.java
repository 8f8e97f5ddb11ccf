/*
 * Lists vocabulary words from the content provider in alphabetical order, speaks a word when it is
 * tapped and deletes it on a long press. A CursorLoader with id 1 queries the vocabulary URI for
 * _id and word, sorted by word. onLoadFinished hands the cursor to the adapter, which rebuilds an
 * alphabet indexer for fast-scroll sections on every swap. A TextToSpeech engine lives from
 * onAttach to onDetach and is set to the default locale once it is ready.
 */
package com.obrarix.gr.connect.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.obrarix.gr.connect.R;
import com.obrarix.gr.grlib.RadarManager;
import com.obrarix.gr.grlib.database.GRDataProvider;

import java.util.Locale;

public class VocabularyListFragment extends ListFragment implements TextToSpeech.OnInitListener, LoaderManager.LoaderCallbacks, AdapterView.OnItemLongClickListener {
	private TextToSpeech tts;
	private SimpleCursorAdapter adapter;
	/**
	 * Set in onPause and not reset in this class, so once the fragment has paused, every later
	 * resume restarts the loader to pick up changes made elsewhere.
	 */
	private boolean reloadPending = false;
	
	@Override
	public void onLoadFinished(Loader loader, Object cursor) {
		adapter.swapCursor( (Cursor)cursor );
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_vocabulary_list, container, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String[] from = new String[] { "word" }; 
		int[] to = new int[] { R.id.CellVocabWord };
		
		// Loader id 1 is the same id reloadCursor restarts, so both paths feed the same callbacks.
		getLoaderManager().initLoader( 1, null, this );
		
		adapter = new VocabularyAdapter(getActivity().getApplicationContext(), R.layout.cell_vocabulary, null, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

		setListAdapter( adapter ); 
	}

	@Override
	public void onAttach(Activity activity) {
		tts = new TextToSpeech(activity, this);
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		if( tts != null ) {
			tts.stop();
			tts.shutdown();
		}
		super.onDetach();
	}
	
	@Override
	public void onResume() {
		getListView().setFastScrollEnabled(true);
		getListView().setOnItemLongClickListener(this);

		if( reloadPending ) {
			reloadCursor();
		}
		
		super.onResume();
	}

	@Override
	public void onPause() {
		reloadPending = true;
		super.onPause();
	}

	public final void reloadCursor() {
		// restartLoader drops the old query and calls onCreateLoader again; the new cursor arrives
		// through onLoadFinished.
		getLoaderManager().restartLoader( 1, null, this );
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor cursor = (Cursor) getListView().getItemAtPosition(position);
		String word = cursor.getString( cursor.getColumnIndex("word"));
		// Empty words are not spoken, and QUEUE_FLUSH cuts off any word still being spoken.
		if( !"".equals(word)) {
			tts.speak(word, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor cursor = (Cursor) getListView().getItemAtPosition(position);
		String word = cursor.getString( cursor.getColumnIndex("word"));
		RadarManager.getInstance().deleteWord(word);
		// Reloads so the list reflects the deleted word.
		reloadCursor();
		// Returning true consumes the long press, so the word is not also spoken by a click.
		return true;
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, Bundle args) { 
        String[] projection = new String[] { "_id", "word" };

        return new CursorLoader( getActivity(), GRDataProvider.vocabularyUri,
        			projection, null, null, "word");	
	}

	@Override
	public void onLoaderReset(final Loader loader) { 
		adapter.swapCursor(null);
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			tts.setLanguage( Locale.getDefault());
		}
	}
	

	final class VocabularyAdapter extends SimpleCursorAdapter implements SectionIndexer {

		private AlphabetIndexer indexer;

		public VocabularyAdapter(Context context, int layout, Cursor c, String[] from,
				int[] to, int flags) {
			super(context, R.layout.cell_vocabulary, null, from, to,
					FLAG_REGISTER_CONTENT_OBSERVER);
		}

		public Cursor swapCursor(Cursor c) {
			if (c == null) {
				indexer = null;
			} else {
				// Sections are a space followed by A to Z, 27 in all. The indexer relies on the
				// cursor being sorted by word, which the loader's sort order provides.
				indexer = new AlphabetIndexer(c, c
						.getColumnIndex("word"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			}
			return super.swapCursor(c);
		}

		public int getPositionForSection(int section) {
			// With no cursor, every position maps to section 0 and getSections returns null.
			return indexer != null ? indexer.getPositionForSection(section) : 0;
		}

		public int getSectionForPosition(int position) {
			return indexer != null ? indexer.getSectionForPosition(position) : 0;
		}

		public Object[] getSections() {
			return indexer != null ? indexer.getSections() : null;
		}
	}
}
