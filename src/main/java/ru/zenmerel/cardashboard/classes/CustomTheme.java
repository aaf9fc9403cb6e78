package ru.zenmerel.cardashboard.classes;

/**
 * A background theme from the "themes" database node: its display name and the image file name in
 * the backgrounds storage folder. The no-argument constructor and setters let the database map a
 * node onto it.
 */
public class CustomTheme {
    private String name;
    private String img;

    public CustomTheme() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }
}
