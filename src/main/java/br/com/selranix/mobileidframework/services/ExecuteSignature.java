/*
 * Signs a slice of a JSON array of digests through a keystore service, writing each signature back
 * into its entry as "signatureValue". call walks indices beginRange through endRange,
 * Base64-decodes each "digest", takes the entry's algorithm and signs with the given certificate.
 * Entries outside the range are not touched, so tasks given disjoint ranges write to different
 * entries.
 */
package br.com.selranix.mobileidframework.services;

import android.util.Base64;
import android.util.Log;

import br.com.selranix.mobileidframework.keystore.CSCertificate;
import br.com.selranix.mobileidframework.keystore.CertificateNotFoundException;
import br.com.selranix.mobileidframework.keystore.IKeyStoreService;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExecuteSignature implements Callable<Void> {
    private String digestAlgorithm;
    private IKeyStoreService keyStoreService;
    private CSCertificate certificate;
    private JSONArray jsonArrayDigest;
    private int beginRange;
    private int endRange;

    public ExecuteSignature(IKeyStoreService keyStoreService, CSCertificate certificate, JSONArray jsonArrayDigest, int beginRange, int endRange, String digestAlgorithm) {
        this.keyStoreService = keyStoreService;
        this.certificate = certificate;
        this.jsonArrayDigest = jsonArrayDigest;
        this.beginRange = beginRange;
        this.endRange = endRange;
        this.digestAlgorithm = digestAlgorithm;

        Log.d(">>>RANGE :", beginRange + " - " + endRange + " - " + Thread.currentThread().getName());
    }

    @Override
    public Void call() throws CertificateNotFoundException, JSONException {
        // Both bounds are inclusive: range 0 to 4 signs five entries. An index past the array end
        // makes getJSONObject throw JSONException.
        for (int cont = beginRange; cont <= endRange; cont++) {
            JSONObject jsonHashExtra = jsonArrayDigest.getJSONObject(cont);
            byte[] digest;
            try {
                digest = Base64.decode(jsonHashExtra.getString("digest"), Base64.DEFAULT);
            } catch (Exception e) {
                Log.d(">>>HASH : ", Thread.currentThread().getName() + " - " + jsonHashExtra.optString("digest") + " - FAIL BASE64");
                continue;
            }

            // An entry without "algorithm" keeps the algorithm currently in use
            try {
                digestAlgorithm = jsonHashExtra.getString("algorithm");
            } catch (Exception e) {
            }

            // A CertificateNotFoundException from sign ends the loop; entries signed before it
            // keep their values.
            String signdata = Base64.encodeToString(keyStoreService.sign(digest, digestAlgorithm, certificate), Base64.DEFAULT);
            JSONObject jsonHashExtraAssinado = new JSONObject();
            try {
                jsonHashExtraAssinado.put("id", jsonHashExtra.getInt("id"));
            } catch (Exception e) {
                jsonHashExtraAssinado.put("id", 0);
            }
            jsonHashExtraAssinado.put("signatureValue", signdata);
            // The input entry is where the result lands, since call returns null.
            jsonHashExtra.put("signatureValue", signdata);
        }
        return null;
    }
}
