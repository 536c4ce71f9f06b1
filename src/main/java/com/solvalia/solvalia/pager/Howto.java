/*
 * Immutable pair of a drawable resource id and its text, one for each page of HowtoFragment's
 * pager.
 */
package com.solvalia.solvalia.pager;

/**
 * One how-to page: a drawable and its description.
 */
public class Howto {
    private int image;
    private String description;

    public Howto(int image, String description) {
        this.image = image;
        this.description = description;
    }

    public int getImage() {
        return image;
    }

    public String getDescription() {
        return description;
    }
}
