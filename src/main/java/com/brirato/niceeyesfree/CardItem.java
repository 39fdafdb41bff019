/*
 * Immutable value for one card; CardAdapter reads the fields directly within the package.
 */
package com.brirato.niceeyesfree;

/**
 * One card in ActivityEditorCards' list. cardId holds the card's id, which the click handler
 * hands to openCard.
 */
public final class CardItem {
    final String title;
    final String description;
    final String action;
    /**
     * imageResId is a drawable resource; colorFilter is an ARGB colour that CardAdapter applies
     * with DARKEN.
     */
    final int imageResId;
    final int colorFilter;
    final int cardId;

    public CardItem(String title, String description, String action, int imageResId, int colorFilter, int cardId) {
        this.title = title;
        this.description = description;
        this.action = action;
        this.imageResId = imageResId;
        this.colorFilter = colorFilter;
        this.cardId = cardId;
    }
}
