// Stand-in for com.mancj:MaterialSearchBar's SuggestionsAdapter (library not served by the registry):
// a RecyclerView adapter over a suggestions list, bound through onBindSuggestionHolder.
package com.mancj.materialsearchbar.adapter;

import android.view.LayoutInflater;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class SuggestionsAdapter<S, V extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<V> implements Filterable {

    /** The rows shown now; subclasses replace it when they filter. */
    protected List<S> suggestions = new ArrayList<>();
    /** The full list given to setSuggestions. */
    protected List<S> suggestions_clone = new ArrayList<>();

    public SuggestionsAdapter(LayoutInflater inflater) {
    }

    public void setSuggestions(List<S> suggestions) {
        this.suggestions = suggestions;
        this.suggestions_clone = suggestions;
        notifyDataSetChanged();
    }

    public abstract int getSingleViewHeight();

    public abstract void onBindSuggestionHolder(S suggestion, V holder, int position);

    @Override
    public void onBindViewHolder(@NonNull V holder, int position) {
        onBindSuggestionHolder(suggestions.get(position), holder, position);
    }

    @Override
    public int getItemCount() {
        return suggestions == null ? 0 : suggestions.size();
    }
}
