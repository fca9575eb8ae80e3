/*
 * Holds cache timing for a response (a max-age in seconds, an absolute expiry in epoch
 * milliseconds and a last-modified string) and stores it with Java serialization. setCacheControl
 * derives both timing values from a Cache-Control header value and a reference date. toByteArray
 * and fromByteArray turn a policy into bytes and back.
 */
package br.com.selranix.mobileidframework.services.modelo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CachePolicy implements Serializable {

    /**
     * A stream that cannot be read, or that names an unknown class, yields a fresh policy with
     * zero expiry and max-age instead of an exception.
     */
    public static CachePolicy fromByteArray(byte[] data) {

        try (ByteArrayInputStream bais = new ByteArrayInputStream(data)){
            try (ObjectInputStream ois = new ObjectInputStream(bais)){
                return (CachePolicy)ois.readObject();
            }
        }catch(IOException | ClassNotFoundException ignore){
            // Lixo potra!
        }

        return new CachePolicy();
    }

    private long    expires;
    private String  lastModified;
    private long    maxAge;

    private static final Pattern MAX_AGE_PATTERN = Pattern.compile("max-age=(\\d+)");

    public CachePolicy(){
    }

    public void cloneCache(CachePolicy cache){
        this.maxAge         = cache.maxAge;
        this.expires        = cache.expires;
        this.lastModified   = cache.lastModified;
    }

    public long getExpires() {
        return expires;
    }

    public String getLastModified() {
        return lastModified;
    }

    public long getMaxAge() {
        return maxAge;
    }

    /**
     * Fills only values that are still zero, so an expiry that is already set is never replaced.
     * Example: header "public, max-age=300", a date at 1,000,000 ms and a fresh policy give maxAge
     * 300 and expires 1,000,000 + 300 × 1000 = 1,300,000. date must be non-null while expires is
     * zero.
     */
    public void setCacheControl(String header, Date date, long defaultTimeouts) {

        // tenta ler apartir do header
        if(header != null){
            Matcher m = MAX_AGE_PATTERN.matcher(header);
            if(m.find()){
                maxAge = Long.parseLong(m.group(1));
            }
        }

        // defaultTimeouts
        if(maxAge == 0){
            maxAge = defaultTimeouts;
        }

        // define expires a partir do date
        if(expires == 0){
            setExpires(date.getTime() + (maxAge * 1000));
        }
    }

    /**
     * Non-positive values are stored as zero, which setCacheControl reads as no expiry yet.
     */
    public void setExpires(long expires) {
        if(expires > 0){
            this.expires = expires;
        }else{
            this.expires = 0;
        }
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setMaxAge(long maxAge) {
        this.maxAge = maxAge;
    }

    /**
     * An IOException from the in-memory streams is rethrown unchecked.
     */
    public byte[] toByteArray(){
        try(ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
                oos.writeObject(this);
                return baos.toByteArray();
            }
        }catch (IOException e) {
            throw new RuntimeException("Nao acontece esse erro", e);
        }
    }

}
