/*
 * Describes an identity card (code, type, image name and an exportable flag) and stores it as JSON
 * through Jackson. Instances come from a JSONObject, from bytes via fromByteArray, or from
 * setters. getCardFileName and getImageUrl derive a local PNG path and a download URL from the
 * stored fields.
 */
package br.com.selranix.mobileidframework.services.modelo;

import android.content.Context;

import androidx.annotation.NonNull;

import br.com.selranix.mobileidframework.utils.Utils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

@JsonIgnoreProperties( ignoreUnknown = true)
public class Metadata implements Serializable {

    /**
     * Extra JSON keys are ignored. Bytes that do not parse give null, so callers must check the
     * result.
     */
    public static Metadata fromByteArray(byte[] data){

        ObjectMapper om = new ObjectMapper();
        try {
            return om.readValue(data, Metadata.class);
        } catch (IOException e) {
            return null;
        }
    }

    private String identityCode;
    private String identityType;
    private String identityImage;

    /**
     * Defaults to true, so data without the flag counts as exportable.
     */
    private boolean exportable = true;

    public Metadata(){

    }

    /**
     * Fields are read in order and getString throws on a missing key, so every field after the
     * first missing one stays null. exportable stays true unless the key is present.
     */
    public Metadata(JSONObject jobj, Context ctx){

        try {
             identityCode   = jobj.getString("identityCode");
             identityType   = jobj.getString("identityType");
             identityImage  = jobj.getString("identityImage");
             if(jobj.has("exportable")) {
                 exportable = jobj.getBoolean("exportable");
             }else{
                 exportable = true;
             }

        } catch (JSONException e) {

        }
    }

    /**
     * Makes sure the ".Cartoes" subfolder exists, then names the file after the identity type, so
     * type "abc" gives "abc.png" in that folder.
     */
    @JsonIgnore
    @NonNull
    public File getCardFileName(Context ctx){
        File selranixFolder = Utils.getSelranixFolder(ctx);
        File cartoesFolder = new File(selranixFolder, ".Cartoes");
        cartoesFolder.mkdir();
        return new File(cartoesFolder, getIdentityType() + ".png");
    }

    public String getIdentityCode() {
        return identityCode;
    }

    public String getIdentityImage() {
        return identityImage;
    }

    public String getIdentityType() {
        return identityType;
    }

    /**
     * Inserts a slash only when baseUrl lacks one: base "x/img" and image "a.png" give
     * "x/img/a.png", and base "x/img/" gives the same. Throws if the joined text is not a valid
     * URL.
     */
    @JsonIgnore
    @NonNull
    public URL getImageUrl(String baseUrl) throws MalformedURLException {
        String newUrl = baseUrl + (baseUrl.endsWith("/") ? "" : "/") + getIdentityImage();
        return new URL(newUrl);
    }

    public boolean isExportable() {
        return exportable;
    }

    public void setExportable(boolean exportable) {
        this.exportable = exportable;
    }

    public void setIdentityCode(String identityCode) {
        this.identityCode = identityCode;
    }

    public void setIdentityImage(String identityImage) {
        this.identityImage = identityImage;
    }

    public void setIdentityType(String identityType) {
        this.identityType = identityType;
    }

    /**
     * Writes the bean properties as JSON bytes, the same form that fromByteArray reads back.
     */
    public byte[] toByteArray(){
        ObjectMapper om = new ObjectMapper();
        try {
            return om.writeValueAsBytes(this);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Nao acontece esse erro", e);
        }
    }
}
