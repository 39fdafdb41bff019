/*
 * RecyclerView adapter over a list of CardItem. onCreateViewHolder inflates one card layout and
 * caches its four child views in CardViewHolder, and onBindViewHolder copies the item at that
 * position into them. The list reference is kept as given, so later changes to it show only after
 * the adapter is notified.
 */
package com.brirato.niceeyesfree;

import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each CardItem with its image, darkened towards the card's colour filter (a transparent one
 * leaves it as it is), and its title, description and action label.
 */
public final class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {

    private final List<CardItem> cards;

    public CardAdapter(List<CardItem> cards) {
        this.cards = cards;
    }

    /**
     * Looks up the child views once per inflated card, so binding does no findViewById calls.
     */
    static final class CardViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title, description, action;

        CardViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.cardImage);
            title = (TextView) v.findViewById(R.id.cardTitle);
            description = (TextView) v.findViewById(R.id.cardDesc);
            action = (TextView) v.findViewById(R.id.cardAction);
        }
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the view itself.
        return new CardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_item, parent, false));
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        CardItem card = cards.get(position);
        holder.image.setImageResource(card.imageResId);
        // DARKEN keeps, per channel, the darker of the image and the filter colour.
        holder.image.setColorFilter(card.colorFilter, PorterDuff.Mode.DARKEN);
        holder.title.setText(card.title);
        holder.description.setText(card.description);
        holder.action.setText(card.action);
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }
}
