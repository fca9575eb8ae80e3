package br.com.selranix.mobileid.domain.model;

/**
 * One entry of the settings list: its id decides what a tap does; the title heads a group.
 */
public class ConfigurationItem {
    private int id;
    private String title;
    private String name;
    private String description;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
