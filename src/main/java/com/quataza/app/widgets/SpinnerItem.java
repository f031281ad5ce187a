package com.quataza.app.widgets;

/**
 * One entry of the drawer's account spinner: picture, name and e-mail.
 */
public class SpinnerItem {

    private int drawableResID;
    private String name;
    private String email;

    public SpinnerItem(int drawableResID, String name, String email) {
        this.drawableResID = drawableResID;
        this.name = name;
        this.email = email;
    }

    public int getDrawableResID() {
        return drawableResID;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
