package com.lorvator.joke.fragments;

/**
 * Receives the order chosen in the sort popup.
 */
public interface SortingStateHandler {

    enum SortState {
        SORT_LATEST,
        SORT_POPULAR
    }

    void onSortStateChanged(SortState state);
}
