package com.lorvator.joke.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorvator.joke.R;
import com.lorvator.joke.model.Joke;

import java.util.List;

/**
 * Joke rows of the lists: the text with its like and dislike counts. The list's ad header row is
 * added by the fragment, not here.
 */
public class FeedAdsAdapter extends ArrayAdapter<Joke> {

    public FeedAdsAdapter(Context context, List<Joke> jokes) {
        super(context, R.layout.list_item_joke, jokes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.list_item_joke, parent, false);
        }
        Joke joke = getItem(position);
        ((TextView) row.findViewById(R.id.joke_content)).setText(joke.getContent());
        ((TextView) row.findViewById(R.id.joke_likes))
                .setText(getContext().getString(R.string.joke_likes, joke.getLikesCount()));
        ((TextView) row.findViewById(R.id.joke_dislikes))
                .setText(getContext().getString(R.string.joke_dislikes, joke.getDislikesCount()));
        return row;
    }
}
