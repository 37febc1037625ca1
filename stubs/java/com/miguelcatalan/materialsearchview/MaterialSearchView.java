// Stand-in for com.miguelcatalan:materialsearchview (library not served by the registry): a search box
// that opens from its menu item, lists the given suggestions that contain the typed text, and fills the
// box with a tapped suggestion. Hidden until opened; its back arrow closes it.
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the last suggestion array and rebuilds the list with a new ArrayAdapter on every text
 * change or setSuggestions call. Matching ignores case in the default locale, and an empty query
 * lists nothing. Tapping a row fills the box without submitting, so the view stays open and the
 * list is filtered again by the tapped text.
 */
public class MaterialSearchView extends FrameLayout {
    private final EditText searchText;
    private final ListView suggestionsList;
    private String[] suggestions = new String[0];

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(Color.WHITE);
        LinearLayout row = new LinearLayout(context);
        ImageButton back = new ImageButton(context);
        back.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        back.setBackgroundColor(Color.TRANSPARENT);
        back.setOnClickListener(v -> closeSearch());
        row.addView(back);
        searchText = new EditText(context);
        searchText.setSingleLine(true);
        searchText.setHint("Search");
        row.addView(searchText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        column.addView(row);
        suggestionsList = new ListView(context);
        suggestionsList.setOnItemClickListener((parent, view, position, id) ->
                setQuery((String) parent.getItemAtPosition(position), false));
        column.addView(suggestionsList);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        searchText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                showMatches();
            }
        });
    }

    public void setSuggestions(String[] suggestions) {
        this.suggestions = suggestions == null ? new String[0] : suggestions;
        showMatches();
    }

    /** Fills the box; submitting closes the search, as no query listener is set. */
    public void setQuery(CharSequence query, boolean submit) {
        searchText.setText(query);
        if (query != null) searchText.setSelection(searchText.length());
        if (submit) closeSearch();
    }

    public void setMenuItem(MenuItem menuItem) {
        menuItem.setOnMenuItemClickListener(item -> {
            setVisibility(View.VISIBLE);
            searchText.requestFocus();
            return true;
        });
    }

    private void closeSearch() {
        searchText.setText("");
        setVisibility(View.GONE);
    }

    private void showMatches() {
        String query = searchText.getText().toString().toLowerCase(Locale.getDefault());
        List<String> matches = new ArrayList<>();
        if (!query.isEmpty()) {
            for (String s : suggestions) {
                if (s != null && s.toLowerCase(Locale.getDefault()).contains(query)) matches.add(s);
            }
        }
        suggestionsList.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, matches));
    }
}
