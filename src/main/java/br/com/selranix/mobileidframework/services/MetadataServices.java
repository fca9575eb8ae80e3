/*
 * Keeps per-certificate Metadata and its card image on the device. Metadata is stored
 * Base64-encoded in the "metadata_certificates" preferences under a key of serial number plus
 * issuer, and the image is downloaded from the URL the metadata gives into its card file. Each
 * image URL has a CachePolicy saved in "cache_preferences"; a download is tried only once the
 * stored expiry has passed and uses If-Modified-Since, so an unchanged image is not rewritten.
 * Public methods call loadMetadataCertificates first because the constructor does not set the
 * metadata preferences.
 */
package br.com.selranix.mobileidframework.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.selranix.mobileidframework.connection.ConnectionService;
import br.com.selranix.mobileidframework.connection.ConnectionServiceException;
import br.com.selranix.mobileidframework.keystore.CSCertificate;
import br.com.selranix.mobileidframework.services.modelo.CachePolicy;
import br.com.selranix.mobileidframework.services.modelo.Metadata;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.ExecutionException;

public class MetadataServices {

    private static final int NOT_MODIFIED = 304;

    private Context context;

    private SharedPreferences metadataCertificates;

    private SharedPreferences cachePreferences;

    /**
     * Runs downloadImage on a worker thread; downloadImageToPath waits with get(), after which
     * newCache holds the policy built in doInBackground.
     */
    private class ImageDownloadTask extends AsyncTask<Void, Integer, byte[]> {

        private URL imageURL;

        private CachePolicy cachePolicy;

        private CachePolicy newCache;

        @Override
        protected byte[] doInBackground(Void... voids) {

            newCache = new CachePolicy();

            byte[] toStore = downloadImage(imageURL, cachePolicy, newCache);

            publishProgress(100);

            return toStore;
        }

        public void fillParameters(URL imageURL, CachePolicy cachePolicy) {
            this.imageURL = imageURL;
            this.cachePolicy = cachePolicy;
        }

        public CachePolicy getNewCache() {
            return newCache;
        }
    }

    /**
     * Returns the new bytes, or null when nothing should be written: the policy has not expired,
     * the server answered 304, or the request failed. Example: expires 1000 with now 2000 triggers
     * a conditional GET, while an expiry later than now only copies the old policy into newCache.
     */
    private byte[] downloadImage(URL imageURL, CachePolicy cachePolicy, CachePolicy newCache) {

        byte[] toStore = null;

        Date current = new Date();

        if (cachePolicy.getExpires() < current.getTime()) {
            try {
                ConnectionService connectionService = new ConnectionService(context);

                byte[] newFileData = connectionService.withIfModifiedSince(cachePolicy.getLastModified()).getRequest(imageURL);

                if (connectionService.getResponseCode() != NOT_MODIFIED) {
                    toStore = newFileData;
                }

                newCache.setLastModified(connectionService.getLastModified());
                newCache.setExpires(connectionService.getExpires());
                // The Cache-Control header is combined with the request time and the old max age.
                newCache.setCacheControl(connectionService.getCacheControl(), current, cachePolicy.getMaxAge());
            } catch (ConnectionServiceException e) {
                // A failed request returns null, so the existing card file is left as it is.
                e.printStackTrace();
            }
        }
        else {
            newCache.cloneCache(cachePolicy);
        }
        return toStore;
    }

    /**
     * A URL with no saved entry gets a new CachePolicy.
     */
    @NonNull
    private CachePolicy getCachePolicy(URL imageURL) {

        cachePreferences = context.getSharedPreferences("cache_preferences", Context.MODE_PRIVATE);

        String cachePolicy = cachePreferences.getString(imageURL.toString(), "");

        if (cachePolicy.isEmpty()) {
            return new CachePolicy();
        }
        else {
            return CachePolicy.fromByteArray(Base64.decode(cachePolicy, Base64.DEFAULT));
        }
    }

    @NonNull
    private String getKey(X509Certificate cert) {
        CSCertificate csCertificate = new CSCertificate(null, cert, null);

        return csCertificate.getCert().getSerialNumber().toString()+csCertificate.getIssuer();
    }

    @Nullable
    private Metadata getMetadataInPreferences(X509Certificate cert) {

        String key = getKey(cert);

        String metadata = metadataCertificates.getString(key, "");

        if (!metadata.isEmpty()) {
            return Metadata.fromByteArray(Base64.decode(metadata, Base64.DEFAULT));
        }
        else {
            return null;
        }
    }

    private void loadMetadataCertificates() {
        this.metadataCertificates = context.getSharedPreferences("metadata_certificates", Context.MODE_PRIVATE);
    }

    /**
     * Stores the policy as Base64 under the URL text; commit writes synchronously, so the next
     * getCachePolicy sees it.
     */
    private void setCachePolicy(URL imageURL, CachePolicy newCache) {
        String byteArray = Base64.encodeToString(newCache.toByteArray(), Base64.DEFAULT);

        cachePreferences = context.getSharedPreferences("cache_preferences", Context.MODE_PRIVATE);

        SharedPreferences.Editor e = cachePreferences.edit();
        e.putString(imageURL.toString(), byteArray);
        e.commit();
    }

    /**
     * Refreshes the card image before storing the metadata, replacing any earlier entry for the
     * same serial and issuer.
     */
    void saveMetadataForCertificate(CSCertificate csCertificate, Metadata metadata, String server) {
        loadMetadataCertificates();
        downloadImageToPath(metadata, server);

        String metadataByte64 = Base64.encodeToString(metadata.toByteArray(), Base64.DEFAULT);
        SharedPreferences.Editor e = metadataCertificates.edit();
        e.putString(getKey(csCertificate.getCert()), metadataByte64);
        e.commit();
    }

    public MetadataServices(Context context) {
        this.context = context;
    }

    public void downloadImageToPath(Metadata metadata, String server) {
        try {
            URL imageURL = metadata.getImageUrl(server);

            File cardFileName = metadata.getCardFileName(context);

            CachePolicy cachePolicy = getCachePolicy(imageURL);

            // A missing file discards the stored policy, so an old expiry or Last-Modified no
            // longer decides whether the image is fetched.
            if (!cardFileName.exists()) {
                cachePolicy = new CachePolicy();
            }

            byte[] toStore = null;

            CachePolicy newCache = null;

            // On the main thread the download goes through the AsyncTask so network I/O runs on a
            // worker thread, though this call still blocks until get() returns; other threads
            // download directly.
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                ImageDownloadTask imageDownloadTask = new ImageDownloadTask();
                imageDownloadTask.fillParameters(imageURL, cachePolicy);

                toStore = imageDownloadTask.execute().get();

                newCache = imageDownloadTask.getNewCache();
            }
            else {
                newCache = new CachePolicy();
                toStore = downloadImage(imageURL, cachePolicy, newCache);
            }

            // Null bytes mean the current file is kept.
            if (toStore != null) {
                try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(cardFileName))) {
                    stream.write(toStore);
                }
            }

            // The policy is saved even when nothing was written, so headers from a 304 reply are
            // still recorded.
            setCachePolicy(imageURL, newCache);

        } catch (InterruptedException | ExecutionException | IOException e) {
            // Failures are only printed; the method returns normally.
            e.printStackTrace();
        }
    }

    @Nullable
    public Uri getImageForCertificate(X509Certificate cert, String server) {

        loadMetadataCertificates();

        Metadata metadata = getMetadataForCertificate(cert);

        if (metadata == null) {
            return null;
        }

        downloadImageToPath(metadata, server);

        File cardFileName = metadata.getCardFileName(context);

        if (!cardFileName.exists()) {
            return null;
        }

        return Uri.fromFile(cardFileName);
    }

    public Metadata getMetadataForCertificate(X509Certificate cert) {
        loadMetadataCertificates();
        return getMetadataInPreferences(cert);
    }

    /**
     * Only the metadata entry is removed; the card file and its cache policy entry stay.
     */
    public void removeMetadataForCertificate(X509Certificate cert) {
        loadMetadataCertificates();
        SharedPreferences.Editor e = metadataCertificates.edit();
        e.remove(getKey(cert));
        e.commit();
    }

}
