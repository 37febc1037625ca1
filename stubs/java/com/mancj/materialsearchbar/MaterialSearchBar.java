// Stand-in for com.mancj:MaterialSearchBar (library not served by the registry): a search field with a
// suggestions list below it that shows the custom adapter's rows while text is typed.
package com.mancj.materialsearchbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mancj.materialsearchbar.adapter.SuggestionsAdapter;

/**
 * Lays out the text field above a RecyclerView. The adapter given to setCustomSuggestionAdapter
 * fills the list. Watchers added through addTextChangeListener run alongside the built-in one that
 * shows or hides the list.
 */
public class MaterialSearchBar extends LinearLayout {
    private final EditText searchEdit;
    private final RecyclerView suggestionsList;

    public MaterialSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float dp = getResources().getDisplayMetrics().density;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(4 * dp);
        setBackground(bg);

        searchEdit = new EditText(context);
        searchEdit.setSingleLine(true);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
        CharSequence hint = a.getText(0);
        a.recycle();
        searchEdit.setHint(hint != null ? hint : "Search");
        addView(searchEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        suggestionsList = new RecyclerView(context);
        suggestionsList.setLayoutManager(new LinearLayoutManager(context));
        suggestionsList.setVisibility(View.GONE);
        addView(suggestionsList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The list shows while there is text to search for.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                suggestionsList.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void setCustomSuggestionAdapter(SuggestionsAdapter adapter) {
        suggestionsList.setAdapter(adapter);
    }

    public void addTextChangeListener(TextWatcher watcher) {
        searchEdit.addTextChangedListener(watcher);
    }

    public String getText() {
        return searchEdit.getText().toString();
    }
}
