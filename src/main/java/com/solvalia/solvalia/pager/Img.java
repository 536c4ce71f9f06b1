/*
 * Holds one image string; the no-argument constructor leaves it null.
 */
package com.solvalia.solvalia.pager;

public class Img {
    private String image;

    public Img() {
    }

    public Img(String image) {
        this.image = image;
    }

    public String getImage() {
        return image;
    }
}
