/*
 * Serializable SAN entry bound from JSON with six string fields. The type field carries a numeric
 * tag as text, and OIDContent is the OID used for tags without a name mapping. equals and hashCode
 * both cover all six fields, so equal entries hash alike.
 */
package br.com.selranix.mobileid.utils.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class San implements Serializable {
    private String field;
    private String content;
    private String name;
    private String label;
    private String OIDContent;
    private String type;

    public San() {
    }

    /**
     * Compares field, content, name, label, OIDContent and type in that order and stops at the
     * first mismatch; every field of this instance must be non-null, while a null field on the
     * other side just yields false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            San san = (San)o;
            if (!this.field.equals(san.field)) {
                return false;
            } else if (!this.content.equals(san.content)) {
                return false;
            } else if (!this.name.equals(san.name)) {
                return false;
            } else if (!this.label.equals(san.label)) {
                return false;
            } else if (!this.OIDContent.equals(san.OIDContent)) {
                return false;
            } else {
                return this.type.equals(san.type);
            }
        } else {
            return false;
        }
    }

    public String getContent() {
        return this.content;
    }

    public String getField() {
        return this.field;
    }

    public String getLabel() {
        return this.label;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Fixes the JSON key as "OIDContent"; Jackson's default naming for this getter would give a
     * differently cased key.
     */
    @JsonProperty("OIDContent")
    public String getOIDContent() {
        return this.OIDContent;
    }

    /**
     * ResponseDataInformation parses this with Integer.parseInt, so it must hold a decimal integer
     * string.
     */
    public String getType() {
        return this.type;
    }

    @Override
    public int hashCode() {
        // Starts from field's hash and folds in each next field as 31 * result + hash, in the same
        // order equals checks; all six fields must be non-null.
        int result = this.field.hashCode();
        result = 31 * result + this.content.hashCode();
        result = 31 * result + this.name.hashCode();
        result = 31 * result + this.label.hashCode();
        result = 31 * result + this.OIDContent.hashCode();
        result = 31 * result + this.type.hashCode();
        return result;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("OIDContent")
    public void setOIDContent(String OIDContent) {
        this.OIDContent = OIDContent;
    }

    public void setType(String type) {
        this.type = type;
    }
}
