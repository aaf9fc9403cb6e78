package ru.zenmerel.cardashboard;

/**
 * One OBD parameter cell: its name and the value shown for it.
 */
public class OBDParam {
    private String name;
    private String value;

    public OBDParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
