package br.com.selranix.mobileidframework.services.modelo;

import java.io.Serializable;

/**
 * One element of a payload's contentArray; content holds the Base64 data.
 */
public class ContentArray implements Serializable {

    private String content = "";

    public String getContent() { return content; }

    public void setContent(String content) { this.content = content; }
}
