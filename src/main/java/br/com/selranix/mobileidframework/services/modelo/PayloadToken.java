/*
 * Parses a JSON payload with Jackson into a status, a message, a request code, a digest algorithm
 * and a list of ContentArray entries. Each field has a plain getter and setter.
 */
package br.com.selranix.mobileidframework.services.modelo;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PayloadToken implements Serializable {

    /**
     * With empty-string defaults, keys missing from the payload read as "" rather than null.
     */
    private String status = "",
                   message = "",
                   requestCode = "",
                   digestAlgorithm = "";
    /**
     * Starts as an empty list for the same reason; setContentArray can replace it.
     */
    private List<ContentArray> contentArray = new ArrayList<>();

    /**
     * Unknown JSON keys are skipped instead of failing. On a parse error the stack trace is
     * printed and a token with the default empty fields is returned instead of an exception.
     */
    public static PayloadToken generatePayLoad(String payload) {

        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        PayloadToken pt = new PayloadToken();
        try{

            pt = mapper.readValue(payload, PayloadToken.class);

        }catch (IOException e){
            e.printStackTrace();
        }
        return pt;

    }

    public List<ContentArray> getContentArray() {return contentArray; }

    public String getDigestAlgorithm() { return  digestAlgorithm; }

    public String getMessage(){ return message; }

    public String getRequestCode(){ return requestCode; }

    public String getStatus() { return status; }



    public void setContentArray(List<ContentArray> caList) { this.contentArray = caList; }

    public void setDigestAlgorithm(String digestAlgorithm) { this.digestAlgorithm = digestAlgorithm; }

    public void setMessage(String message) { this.message = message; }

    public void setRequestCode(String requestCode) { this.requestCode = requestCode; }

    public void setStatus(String status) { this.status = status;}

}
