package br.com.selranix.mobileid.utils.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One subject name attribute read from JSON, e.g. name "CN" and its content.
 * Other JSON properties are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Subject implements Serializable {
    private String name;
    private String content;

    public Subject() {
    }

    public String getContent() {
        return this.content;
    }

    public String getName() {
        return this.name;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setName(String name) {
        this.name = name;
    }
}
