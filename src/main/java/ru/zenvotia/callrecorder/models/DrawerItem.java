package ru.zenvotia.callrecorder.models;

/**
 * A row of the navigation drawer: a section header when built with a title only, otherwise an
 * item with a name and an icon (its title stays null).
 */
public class DrawerItem {

    private String title;
    private String itemName;
    private int imgResID;

    public DrawerItem(String title) {
        this.title = title;
    }

    public DrawerItem(String itemName, int imgResID) {
        this.itemName = itemName;
        this.imgResID = imgResID;
    }

    public String getTitle() {
        return title;
    }

    public String getItemName() {
        return itemName;
    }

    public int getImgResID() {
        return imgResID;
    }
}
