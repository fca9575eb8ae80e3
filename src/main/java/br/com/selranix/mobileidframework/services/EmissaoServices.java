/*
 * Client for the certificate issuing server. Each request POSTs JSON to a path appended to the
 * server URL from the default SharedPreferences and returns the reply as a JSONObject. Network
 * failures other than ConnectionServiceException come back as an object with "message" and
 * "status" "false", so callers detect failure from the status field. prepararEmissao must run
 * before issueCertificate and the IssuingCenter getters, since they read the device JSON and
 * ResponseDataInformation it stores. issueCertificate turns the reply into a
 * ResponseRegistryCertification or a CertificateIssuingException.
 */
package br.com.selranix.mobileidframework.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import br.com.selranix.mobileidframework.connection.ConnectionService;
import br.com.selranix.mobileidframework.connection.ConnectionServiceException;
import br.com.selranix.mobileidframework.keystore.CSCertificate;
import br.com.selranix.mobileidframework.services.modelo.Metadata;
import br.com.selranix.mobileidframework.utils.json.ResponseDataInformation;

import java.security.cert.CertificateException;

import org.json.JSONException;
import org.json.JSONObject;

public class EmissaoServices implements IssuingCenter {

    private final String INFORMACAO = "/emissao/informacao";
    private final String EMISSAO = "/emissao/emitir";
    private final String URL_DESAFIO = "/emissao/desafio";
    private final String URL_RENOVACAO = "/emissao/renovacao";

    private Context _context;
    private SharedPreferences _settings;
    private ResponseDataInformation _response;
    private JSONObject _jsonDevice;
    private String _tipoEmitente;

    public EmissaoServices(Context _context) {
        this._context = _context;
        this._settings = PreferenceManager.getDefaultSharedPreferences(_context);
    }

    /**
     * Builds the body from the reference code of the stored ResponseDataInformation, the CSR, the
     * signed term and the device JSON.
     */
    private JSONObject emitirCertificado(String csr, String assinaturaTermo) throws ConnectionServiceException, JSONException {
        String responseString = "";
        String URL = getServer();

        URL += EMISSAO;
        JSONObject jsonEmitir = new JSONObject();
        jsonEmitir.put("referenceCode", _response.getReferenceCode());
        jsonEmitir.put("csr", csr);
        jsonEmitir.put("assinaturaTermo", assinaturaTermo);
        // Parsing the device JSON's text nests a separate object, so later edits to _jsonDevice do
        // not alter this body.
        jsonEmitir.put("origemEmissao", new JSONObject(_jsonDevice.toString()));

        try {
            responseString = new ConnectionService(_context)
                    .postRequest(URL, jsonEmitir.toString());
        } catch (ConnectionServiceException e) {
            e.printStackTrace();
            throw new ConnectionServiceException(e);
        } catch (Exception e) {
            e.printStackTrace();
            // quote escapes the message so quotes inside it keep the body valid JSON; with a null
            // message the body stays empty and parsing it below throws JSONException.
            if (e.getMessage() != null)
                responseString = "{\"message\":" + JSONObject.quote(e.getMessage()) + ",\"status\":\"false\"}";
        }

        return new JSONObject(responseString);
    }

    private String getServerGAR() {
        return _settings.getString("pref_server_gar", "https://ar-management.example/GestaoAR");
    }

    /**
     * Returns PEM text: a bare Base64 body "MIIB..." becomes "-----BEGIN
     * CERTIFICATE-----\nMIIB...\n-----END CERTIFICATE-----\n", while text already starting with
     * "-----" comes back unchanged.
     */
    public static StringBuffer normalizeCert(String cert) {
        StringBuffer certString = new StringBuffer();

        if (!cert.startsWith("-----")) {
            certString.append("-----BEGIN CERTIFICATE-----\n");
            certString.append(cert+"\n");
            // Reusing cert for the footer lets the single append below finish both branches.
            cert = "-----END CERTIFICATE-----\n";
        }

        return certString.append(cert);
    }

    /**
     * The IssuingCenter getters delegate to the ResponseDataInformation stored by prepararEmissao.
     */
    @Override
    public String generateSan() {
        return _response.generateSan();
    }

    @Override
    public String generateX500Certificate() {
        return _response.generateX500Certificate();
    }

    /**
     * Requests a challenge; like getInformacaoPedido and getRenovacao it logs the URL and body,
     * and returns network errors as the status "false" object instead of throwing them.
     */
    public JSONObject getDesafio(JSONObject systemInfo) throws JSONException {
        String responseString = "";
        String URL = getServer();

        URL += URL_DESAFIO;

        try {
            Log.i("::::", URL+" : "+systemInfo.toString());
            responseString = new ConnectionService(_context)
                    .postRequest(URL, systemInfo.toString());
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null)
                responseString = "{\"message\":" + JSONObject.quote(e.getMessage()) + ",\"status\":\"false\"}";
        }

        return new JSONObject(responseString);
    }

    /**
     * Same request pattern as getDesafio, posted to the information path.
     */
    public JSONObject getInformacaoPedido(JSONObject data) throws JSONException {
        String responseString = "";
        String URL = getServer();

        URL += INFORMACAO;

        try {
            Log.i("::::", URL+" : "+data.toString());
            responseString = new ConnectionService(_context)
                    .postRequest(URL, data.toString());
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null)
                responseString = "{\"message\":" + JSONObject.quote(e.getMessage()) + ",\"status\":\"false\"}";
        }

        return new JSONObject(responseString);
    }

    @Override
    public int getKeyLength() {
        return _response.getKeyLength();
    }

    /**
     * Same request pattern as getDesafio, posted to the renewal path.
     */
    public JSONObject getRenovacao(JSONObject data) throws JSONException {
        String responseString = "";
        String URL = getServer();

        URL += URL_RENOVACAO;

        try {
            Log.i("::::", URL+" : "+data.toString());
            responseString = new ConnectionService(_context)
                    .postRequest(URL, data.toString());
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null)
                responseString = "{\"message\":" + JSONObject.quote(e.getMessage()) + ",\"status\":\"false\"}";
        }

        return new JSONObject(responseString);
    }

    /**
     * Base URL from the "pref_server" preference, falling back to the default when it is unset.
     */
    public String getServer(){
        return _settings.getString("pref_server", "https://services.example/SignerServices");

    }

    @Override
    public ResponseRegistryCertification issueCertificate(String csr, String assinaturaTermo) throws CertificateIssuingException {
        JSONObject jsonEmiteCert;
        try {
            jsonEmiteCert = emitirCertificado(csr, assinaturaTermo);
            ResponseRegistryCertification responseRegistryCertification = new ResponseRegistryCertification();

            // A reply without "status" throws JSONException here, reported below as an issuing
            // failure; only the string "false" is treated as an error.
            if(jsonEmiteCert.get("status").equals("false")){
                responseRegistryCertification.setErrorMessage(jsonEmiteCert.get("message").toString());
            }

            if(jsonEmiteCert.has("base64Certificate")) {
                String base64Cert = jsonEmiteCert.get("base64Certificate").toString();
                if (base64Cert != null) {
                    try {
                        // The Base64 is wrapped as PEM before CSCertificate parses it, and the
                        // whole reply is passed on to build the Metadata.
                        responseRegistryCertification.setCsCertificate(new CSCertificate(EmissaoServices.normalizeCert(base64Cert).toString()));
                        responseRegistryCertification.setMetadata(new Metadata(jsonEmiteCert, _context));
                        return responseRegistryCertification;
                    } catch (CertificateException e) {
                        e.printStackTrace();
                    }
                }
            }

            throw new CertificateIssuingException(responseRegistryCertification.getErrorMessage());
        } catch (JSONException e) {
            throw new CertificateIssuingException(e.getMessage());
        } catch (ConnectionServiceException e) {
            throw new CertificateIssuingException(e.getMessage());
        }
    }

    /**
     * Stores the state that issueCertificate and the getters read; call it first.
     */
    public void prepararEmissao(String tipoEmitente, JSONObject jsonDevice, ResponseDataInformation response) {
        _tipoEmitente = tipoEmitente;
        _jsonDevice = jsonDevice;
        _response = response;
    }
}
