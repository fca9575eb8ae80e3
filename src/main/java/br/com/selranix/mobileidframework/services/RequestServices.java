/*
 * Drives the client side of a remote signing request: it asks the server for digests, signs them
 * with a key from the device keystore, and posts the signatures back. It also closes sessions,
 * looks up pending requests, lists transactions and filters certificates. signRequest asks for the
 * app password, then testConnectionAndSign checks connectivity and starts SignRequestTask, which
 * on a worker thread runs getDigestFromServerAndSign or, for SESSION origin,
 * getDigestFromServerAndSignSession. Both call getDigest first and done or doneSession last. Most
 * exchanges and failures are reduced to a JSONObject with "status" and "message", and results
 * reach callers through BiConsumer callbacks from onPostExecute, except signRequestWithToken and
 * locatePendingRequest, which return directly.
 */
package br.com.selranix.mobileidframework.services;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import br.com.selranix.mobileidframework.R;
import br.com.selranix.mobileidframework.connection.ConnectionService;
import br.com.selranix.mobileidframework.connection.ConnectionServiceException;
import br.com.selranix.mobileidframework.keystore.CSCertificate;
import br.com.selranix.mobileidframework.keystore.CertificateNotFoundException;
import br.com.selranix.mobileidframework.keystore.IKeyStoreService;
import br.com.selranix.mobileidframework.keystore.KeyStoreServiceFactory;
import br.com.selranix.mobileidframework.notification.DeviceService;
import br.com.selranix.mobileidframework.services.modelo.CertificateID;
import br.com.selranix.mobileidframework.services.modelo.Identity;
import br.com.selranix.mobileidframework.services.modelo.Metadata;
import br.com.selranix.mobileidframework.services.modelo.PayloadToken;
import br.com.selranix.mobileidframework.services.modelo.RequestData;
import br.com.selranix.mobileidframework.services.modelo.RequestID;
import br.com.selranix.mobileidframework.services.modelo.RequestOrigin;
import br.com.selranix.mobileidframework.services.modelo.Token;
import br.com.selranix.mobileidframework.services.threading.LoggingServiceTask;

import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inner AsyncTask classes are non-static and use connectionService, _context and
 * _projectNumber directly, so they share the single factory and connection service built in the
 * constructor.
 */
public class RequestServices {
	/**
	 * Passed to the keystore factory and to every DeviceService created here, which supplies the
	 * registration id sent as "deviceCode".
	 */
	private String _projectNumber;
	private Context _context;
	private KeyStoreServiceFactory keyStoreFactory;
	private final ConnectionService connectionService;
	/**
	 * Digests-per-core threshold: below it signing runs on the current thread, at or above it the
	 * digests are split across a fixed thread pool.
	 */
	private static final int NUMBER_MAX_PER_PROCESSOR = 5;

	/**
	 * Construtor para instanciar a factory de KeyStore
	 *
	 * @param context       contexto da aplicacao
	 * @param projectNumber numero do projeto
	 */
	public RequestServices(Context context, String projectNumber) {
		_context = context;
		_projectNumber = projectNumber;
		keyStoreFactory = new KeyStoreServiceFactory(context, projectNumber);
		connectionService = new ConnectionService(context);
	}

	/**
	 * Executa a assinatura de digest do token que retorna do servidor.
	 *
	 * @param password
	 * @param selectedCertificate
	 * @param requestData
	 */
	private JSONObject getDigestFromServerAndSign(char[] password, CSCertificate selectedCertificate, RequestID requestData) {
		// Holds first the digest response, then the done response, or the error object built in
		// the catch; a false digest status therefore returns the server's digest response
		// unchanged.
		JSONObject digestJsonArrayFromServer;
		
		
		try {
			Log.d(">>DEBUG : DIGEST : ", "Inicio - "+ (new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")).format(Calendar.getInstance().getTime()));
			digestJsonArrayFromServer = getDigest(requestData, selectedCertificate.getCert(), null);
			Log.d(">>DEBUG : DIGEST : ", "Fim - "+ (new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")).format(Calendar.getInstance().getTime()));
			// A missing "status" key throws JSONException, which the outer catch turns into the
			// error object.
			boolean digestStatus = digestJsonArrayFromServer.getBoolean("status");
			
			if(digestStatus) {
				IKeyStoreService keystoreService;
				byte[] signedData;
				String algorithm;

				// Without a top-level "digestAlgorithm", an RSA origin falls back to SHA-256 and
				// any other origin to an empty string, which per-digest "algorithm" values may
				// still replace.
				try {
					algorithm = digestJsonArrayFromServer.getString("digestAlgorithm");
				} catch (Exception e1) {
					// TODO: verificar o caso de múltiplos algoritmos digestAlgorithm
					if (requestData.getOrigin() == RequestOrigin.RSA) 
						algorithm = "SHA-256";
					else algorithm = "";
				}

				Log.d(">>DEBUG : KEYSTORE : ", "Inicio - "+ (new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")).format(Calendar.getInstance().getTime()));
				
				// The keystore is opened only after the server accepted the request; any exception
				// thrown here becomes the returned error message.
				keystoreService = this.keyStoreFactory.newInstanceOfDeviceKeyStoreService(password);

				Log.d(">>DEBUG : KEYSTORE : ", "Fim - "+ (new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")).format(Calendar.getInstance().getTime()));
				
				JSONArray listHashSigner = digestJsonArrayFromServer.getJSONArray("digestArray");

				// Lista de assinaturas com o indice (coluna id) e assinatura em si (coluna "signatureValue")
				JSONArray signaturesFromMobile = new JSONArray();
				
				// verifica se possui quantidade de cores do processador +1 para multiplicar pota n threads 
				int numberOfCores = getNumberOfCores();
				
				// Integer division picks the path: with 4 cores, 8 digests give 8/4 = 2 < 5 and
				// are signed sequentially, while 40 digests give 10 and go to the thread pool.
				if(listHashSigner.length() / numberOfCores < NUMBER_MAX_PER_PROCESSOR) {
					
					Log.d(">>DEBUG : THREAD : ", "PROCESSAMENTO UNICO SEM THREADS - Inicio - "+ (new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")).format(Calendar.getInstance().getTime()));
					
					for (int i = 0; i < listHashSigner.length(); i++) {
						JSONObject objectHashSigner = listHashSigner.getJSONObject(i);

						byte[] digestBytes = Base64.decode(objectHashSigner.getString("digest"), Base64.DEFAULT);
						try {
							// A per-digest "algorithm" replaces the shared value and, since the
							// variable is not reset, is also used for later digests that omit the
							// key.
							algorithm = objectHashSigner.getString("algorithm");
						}catch(Exception ex) {}
						signedData = keystoreService.sign(digestBytes, algorithm, selectedCertificate);
						String signatureValue = Base64.encodeToString(signedData, Base64.DEFAULT);

						JSONObject signatureJsonObject = new JSONObject();

						try {
							// A missing or non-integer "id" is sent as 0, so several such
							// signatures would share id 0.
							signatureJsonObject.put("id",objectHashSigner.getInt("id"));
						}catch(Exception ex) {
							signatureJsonObject.put("id",0);
						}

						signatureJsonObject.put("signatureValue", signatureValue);

						signaturesFromMobile.put(signatureJsonObject);
					}
					
					Log.d(">>DEBUG : THREAD : ", "PROCESSAMENTO UNICO SEM THREADS - Fim - "+ (new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")).format(Calendar.getInstance().getTime()));
				}else {
					// Chunking example: 40 digests on 4 cores give divisor 11 and index pairs
					// 0–11, 12–22, 23–33 and 34–39; the last end is clipped to length - 1 and each
					// next chunk starts at end + 1.
					int divisor = listHashSigner.length() / numberOfCores + 1;
					int init = 0;
					int end = 0;
					
					List<Future<?>> results = new ArrayList<Future<?>>();
					
					// Pool size equals the core count, and the loop below submits exactly one
					// ExecuteSignature per core.
					ExecutorService pool = Executors.newFixedThreadPool(numberOfCores);
			        
			        Log.d(">>DEBUG : Thread   : ",Thread.currentThread().getName());
			        Log.d(">>DEBUG : Nr. Hahs : ","" + (0) + "" + (1));
			        Log.d(">>DEBUG : Inicio   : ",""+ (new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")).format(Calendar.getInstance().getTime()));
			        
			        for(int x = 0;x < numberOfCores;x++){
			        	end += divisor;
			        	
			        	if(end >= listHashSigner.length())
			        		end = listHashSigner.length() - 1;
			        	
                        // Every task gets the same keystoreService, certificate and listHashSigner
                        // array; only the init/end bounds differ between tasks.
                        ExecuteSignature executeSignatures = new ExecuteSignature(keystoreService, selectedCertificate, listHashSigner, init, end, algorithm);
                        results.add(pool.submit(executeSignatures));
                        
                        init = end + 1;
                    }
					
					// Polls every 100 ms until all futures report done; isDone is also true for a
					// task that ended in an exception, and get is never called, so such an
					// exception is not rethrown here.
					boolean done;
					do{
						Thread.sleep(100);
						done = true;
						for(int t = 0;t < results.size();t++){
							done = done && results.get(t).isDone();
						}
					}while(!done);
					
					JSONArray array = new JSONArray();
			        
		        	// Results are read back from listHashSigner itself: each digest object is
		        	// expected to carry a "signatureValue" written by its task, and get throws
		        	// JSONException for one that lacks it, sending the whole call to the error
		        	// branch after the log line.
		        	for(int f=0; f < listHashSigner.length(); f++){
		        		JSONObject arr = new JSONObject();
		        		if (!listHashSigner.getJSONObject(f).has("signatureValue")){
		        			Log.d(">>><<<Erro",listHashSigner.getJSONObject(f).toString() );
		        		}

		        		try {
		        			arr.put("id",listHashSigner.getJSONObject(f).getInt("id"));
		        		}catch(Exception ex) {
		        			arr.put("id",0);
						}
		        		
		        		arr.put("signatureValue", listHashSigner.getJSONObject(f).get("signatureValue"));
		        		
		        		array.put(arr);
		        	}
		        	// Replaces the empty list with entries of the same {"id", "signatureValue"}
		        	// shape the sequential path builds, so done receives identical input either
		        	// way.
		        	signaturesFromMobile = array;
					// All tasks have already finished, so shutdown only releases the pool threads.
					pool.shutdown();
					Log.d(">>DEBUG : Fim      : ",""+ (new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")).format(Calendar.getInstance().getTime()));
				}
			
				Log.d(">>DEBUG : Inicio envio:",""+ (new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")).format(Calendar.getInstance().getTime()));

				// The response of done becomes the method's return value; this runs only when the
				// digest status was true.
				digestJsonArrayFromServer = done(requestData, selectedCertificate.getCert(), signaturesFromMobile);

				Log.d(">>DEBUG : Fim envio   :",""+ (new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")).format(Calendar.getInstance().getTime()));

			}
		} catch (Exception e) {
			e.printStackTrace();
			// Error objects store "status" as the string "false", which JSONObject.getBoolean in
			// callers reads as false; the message falls back to a localized text when the
			// exception has none.
			digestJsonArrayFromServer = new JSONObject();
			try {
				digestJsonArrayFromServer.put("status", "false");
				digestJsonArrayFromServer.put("message", e.getMessage() == null ? _context.getString(R.string.sign_request_task_error) : e.getMessage());
			} catch (JSONException e1) {
			}
		}
		return digestJsonArrayFromServer;
	}


	/**
	 * Executa a assinatura de digest do token que retorna do servidor.
	 *
	 * @param password
	 * @param selectedCertificate
	 * @param requestData
	 */
	private JSONObject getDigestFromServerAndSignSession(char[] password, CSCertificate selectedCertificate, RequestID requestData) {
		// Session variant: instead of signing the server's digests, it signs one JWT built from
		// the digest response and, on success, stores the keystore service and signed token for
		// later reuse.
		JSONObject digestJsonArrayFromServer;


		try {
			Log.d(">>DEBUG : DIGEST : ", "Inicio - "+ (new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")).format(Calendar.getInstance().getTime()));
			digestJsonArrayFromServer = getDigest(requestData, selectedCertificate.getCert(), null);
			Log.d(">>DEBUG : DIGEST : ", "Fim - "+ (new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")).format(Calendar.getInstance().getTime()));
			boolean digestStatus = digestJsonArrayFromServer.getBoolean("status");

			if(digestStatus) {
				IKeyStoreService keystoreService;

				String algorithm;
				try {
					algorithm = digestJsonArrayFromServer.getString("digestAlgorithm");
				} catch (Exception e1) {
					// TODO: verificar o caso de múltiplos algoritmos digestAlgorithm
					if (requestData.getOrigin() == RequestOrigin.RSA)
						algorithm = "SHA-256";
					else algorithm = "";
				}

				// The whole digest response becomes the payload of an unsigned JWT; this token
				// string, not the individual server digests, is what gets hashed and signed.
				Token tokenJWT = Token.generateToken(PayloadToken.generatePayLoad(digestJsonArrayFromServer.toString()));
				String token = tokenJWT.getUnsignedToken();

				Log.d(">>DEBUG : KEYSTORE : ", "Inicio - "+ (new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")).format(Calendar.getInstance().getTime()));
				keystoreService = this.keyStoreFactory.newInstanceOfDeviceKeyStoreService(password);
				Log.d(">>DEBUG : KEYSTORE : ", "Fim - "+ (new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")).format(Calendar.getInstance().getTime()));

				// An empty algorithm, chosen when "digestAlgorithm" is missing and the origin is
				// not RSA, makes getInstance throw NoSuchAlgorithmException, which ends in the
				// error object.
				MessageDigest digest = MessageDigest.getInstance(algorithm);
				digest.update(token.getBytes("UTF-8"));
				// The signed token is the unsigned token, a dot and the Base64 signature;
				// Base64.DEFAULT inserts line breaks, so the newlines are removed to keep the
				// token on one line.
				String dataToSign = token + "." + Base64.encodeToString(
						keystoreService.sign(digest.digest(),algorithm,selectedCertificate),
						Base64.DEFAULT).replace("\n", "");

				Log.d(">>DEBUG : Inicio envio:",""+ (new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")).format(Calendar.getInstance().getTime()));

				digestJsonArrayFromServer = doneSession(requestData, dataToSign);

				Log.d(">>DEBUG : Fim envio   :",""+ (new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")).format(Calendar.getInstance().getTime()));

                // Only a "true" status stores the keystore service in SessionKeyStoreHolder and
                // saves the signed token under the app's files directory; getString turns a JSON
                // boolean true into "true".
                if(digestJsonArrayFromServer.getString("status").equals("true")) {
                    SessionKeyStoreHolder.addSessionKeyStore(keystoreService, dataToSign);
                    tokenJWT.setSignedToken(dataToSign);
                    Token.saveToken(_context.getFilesDir().getAbsolutePath(), tokenJWT);
                }
			}
		} catch (Exception e) {
			e.printStackTrace();
			digestJsonArrayFromServer = new JSONObject();
			try {
				digestJsonArrayFromServer.put("status", "false");
				digestJsonArrayFromServer.put("message", e.getMessage() == null ? _context.getString(R.string.sign_request_task_error) : e.getMessage());
			} catch (JSONException e1) {
			}
		}
		return digestJsonArrayFromServer;
	}


	/**
	 * availableProcessors never returns less than 1, so the divisions by this value cannot divide
	 * by zero.
	 */
	private int getNumberOfCores() {
		return Runtime.getRuntime().availableProcessors();
    }

	/**
	 * Joins with exactly one slash: server "srv" and path "session/close" give
	 * "srv/session/close", and a server already ending in "/" gets no second slash.
	 */
	private String makeUrl(String server, String path) {
		StringBuilder urlTemp = new StringBuilder(server);
		if (!server.endsWith("/")) {
			urlTemp.append("/");
		}
		urlTemp.append(path);
		return urlTemp.toString();
	}

	/**
	 * Recebe os dados necessarios para assinatura (certificado e senha) e
	 * dispara uma task/thread (AsyncTask) para criar a requisicao de assinatura
	 * no servidor, assinar o digest e enviar ao servidor.
	 *
	 * @param password
	 * @param selectedCertificate
	 * @param request
	 * @param consumer
	 */
	@SuppressWarnings("UnusedAssignment")
	private void testConnectionAndSign(final char[] password, final CSCertificate selectedCertificate, final RequestID request, final BiConsumer<Boolean, String> consumer) {
		// Failures found before the task starts call the consumer at once on the caller's thread;
		// otherwise the consumer is called later from SignRequestTask.onPostExecute. Connectivity
		// is checked before server availability, so an offline device reports not_connected.
		try {
			if (!connectionService.isConnected()) {
				consumer.accept(false, _context.getString(R.string.not_connected));
				return;
			}
			if (!connectionService.isServerAvailable()) {
				consumer.accept(false, _context.getString(R.string.not_avaliable));
				return;
			}
			// Passes a single null Void; doInBackground ignores its parameters.
			new SignRequestTask(password, selectedCertificate, request, consumer).execute((Void)null);;
		} catch (ServerConfigNotFoundException e) {
			e.printStackTrace();
			consumer.accept(false, _context.getString(R.string.server_not_configured));
		} catch (InvalidServerConfigException e) {
			e.printStackTrace();
			consumer.accept(false, _context.getString(R.string.invalid_server));
		}
	}

	/**
	 * Recebe o token JWT para assinar o pacote de digest. Se a assinatura teve
	 * sucesso, envia o request para o servidor.
	 *
     * @param request
	 * @param certificate
	 * @param token
	 * @param keyStoreService
	 * @param pass
	 * @return boolean indicando se o processo obteve sucesso ou falha.*
	 */
	@SuppressWarnings("UnusedAssignment")
	private boolean testConnectionAndSignWithToken(RequestID request, CSCertificate certificate, String token, IKeyStoreService keyStoreService, String pass) {

        // Runs entirely on the caller's thread and reports every failure as a plain false with no
        // message; the keystore service comes from the caller instead of being opened with a
        // password.
        if (!connectionService.isConnected())
			return false;

		try {
			if (!connectionService.isServerAvailable())
				return false;

			try {
				// The token is forwarded to getDigest, which adds it as "token" only when it is
				// not null.
				JSONObject responseDigest = getDigest(request, certificate.getCert(), token);
				if (!responseDigest.getBoolean("status"))
					return false;

				Log.d(">>><<<",responseDigest.toString());
				String signatureAlgorithm;

				try {
					signatureAlgorithm = responseDigest.getString("digestAlgorithm");
				} catch (Exception e1) {
					// TODO: verificar o caso de múltiplos algoritmos digestAlgorithm
					if (request.getOrigin() == RequestOrigin.RSA)
						signatureAlgorithm = "SHA-256";
					else signatureAlgorithm = "";
				}

				JSONArray digestsToSign = responseDigest.getJSONArray("digestArray");
				JSONObject digestToSignJsonObject;

				/**
				 * Gera a assinatura de resumo PKCS para cada hash enviado
				 */
				int tamDigest = digestsToSign.length();

				JSONArray signatures = new JSONArray();
				// Same per-digest signing as the sequential path of getDigestFromServerAndSign: a
				// per-digest "algorithm" carries forward and a missing "id" becomes 0.
				for (int i = 0; i < tamDigest; i++) {
					digestToSignJsonObject = digestsToSign.getJSONObject(i);
					byte[] digestoToBeSigned = Base64.decode(digestToSignJsonObject.getString("digest"), Base64.DEFAULT);

					try {
						signatureAlgorithm = digestToSignJsonObject.getString("algorithm");
					} catch (Exception e1) {}

					byte[] signedData = keyStoreService.sign(digestoToBeSigned, signatureAlgorithm, certificate);
					String signatureValue = Base64.encodeToString(signedData, Base64.DEFAULT);
					JSONObject signatureJsonObject = new JSONObject();

					try {
						signatureJsonObject.put("id",digestToSignJsonObject.getInt("id"));
					}catch(Exception ex) {
						signatureJsonObject.put("id",0);
					}

					signatureJsonObject.put("signatureValue", signatureValue);
					signatures.put(signatureJsonObject);
				}

				JSONObject response = done(request, certificate.getCert(), signatures);
				// A response without "status" counts as failure; the string "false" in done's
				// error object also reads as false.
				return response.has("status") ? response.getBoolean("status") : false;

			} catch (CertificateNotFoundException | JSONException e) {
				e.printStackTrace();
				return false;
			}
		} catch (ServerConfigNotFoundException | InvalidServerConfigException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Solicita ao servidor o fechamento da sessao do token informado.
	 *
	 * @param token
	 * @param consumer
	 */
    @SuppressWarnings("UnusedAssignment")
    public void closeSession(Token token, BiConsumer<Boolean, String> consumer) {
        // Both connectivity failures report the same close_session text; the server receives the
        // token's signed form.
        try {
            if (!connectionService.isConnected()) {
                consumer.accept(false, _context.getString(R.string.close_session));
                return;
            }
            if (!connectionService.isServerAvailable()) {
                consumer.accept(false, _context.getString(R.string.close_session));
                return;
            }
            new CloseSessionTask(token.getSignedToken(), consumer).execute();
        } catch (ServerConfigNotFoundException e) {
            e.printStackTrace();
            consumer.accept(false, _context.getString(R.string.server_not_configured));
        } catch (InvalidServerConfigException e) {
            e.printStackTrace();
            consumer.accept(false, _context.getString(R.string.invalid_server));
        }
    }

	/**
	 * Envia a assinatura ao servidor.
	 * @param requestData
	 * @param selectedCertificateCert
	 * @param signatures
	 * @return
     * @throws JSONException
     */
    public JSONObject done(RequestID requestData, X509Certificate selectedCertificateCert, JSONArray signatures) throws JSONException {
		// doneResponse starts as a generic failure object, so an exception with a null message
		// still yields a parseable result.
		JSONObject doneRequestJsonObject = null;
		String doneResponse = "{\"message\":\"Error finish signature.\",\"status\":\"false\"}";
		
		try {
			String certEncoded64 = null;
			
			MetadataServices metadataService = new MetadataServices(_context);
			Metadata metadata = metadataService.getMetadataForCertificate(selectedCertificateCert);
			
			String identityCode = metadata.getIdentityCode();
			String identityType = metadata.getIdentityType();
			// Base64.DEFAULT output includes line breaks, which are sent inside "certificate" as
			// they are.
			certEncoded64 = Base64.encodeToString(selectedCertificateCert.getEncoded(), Base64.DEFAULT); 
			DeviceService deviceService = new DeviceService(_context, _projectNumber);
			
			doneRequestJsonObject = new JSONObject();
			doneRequestJsonObject.put("requestCode", requestData.getRequestCode());
			doneRequestJsonObject.put("deviceCode", deviceService.getRegistrationId());
			doneRequestJsonObject.put("token", requestData.getToken());
			doneRequestJsonObject.put("identityCode", identityCode);
			doneRequestJsonObject.put("identityType", identityType);
			doneRequestJsonObject.put("certificate", certEncoded64);
			doneRequestJsonObject.put("signatureValuesArray", signatures);
			
			//Chama o servico para finalizar o request.
			String doneUrl = requestData.getDoneUrl(connectionService.getServer());
			// The done URL is derived by the request from the configured server.
			doneResponse = connectionService.postRequest(doneUrl, doneRequestJsonObject.toString());
			
			Log.d(">>>DEBUG: ","Done request : " + requestData.getRequestCode());
			Log.d(">>>DEBUG: ",doneResponse.toString());

		} catch (ConnectionServiceException | CertificateEncodingException e) {
			// Erro de conexao ou de codificacao do certificado
			if(e.getMessage() != null){
				// JSONObject.quote escapes the message so it can be embedded in the JSON literal.
				doneResponse = "{\"message\":" +
						JSONObject.quote(e.getMessage()) +
						",\"status\":\"false\"}";
			}
		}
		// If the server body is not valid JSON, the JSONException reaches the caller instead of
		// becoming an error object.
		return new JSONObject(doneResponse);
	}

	/**
	 * Sends only the request code and the signed session token, without device, identity or
	 * certificate fields; any exception becomes the usual {"message", "status":"false"} shape.
	 */
	public JSONObject doneSession(RequestID requestData, String dataToSign) throws JSONException {
		JSONObject doneRequestJsonObject = null;
		String doneResponse = null;

		try {
			doneRequestJsonObject = new JSONObject();
			doneRequestJsonObject.put("requestCode", requestData.getRequestCode());
			doneRequestJsonObject.put("token", dataToSign);

			//Chama o servico para finalizar o request.
			String doneUrl = requestData.getDoneUrl(connectionService.getServer());
			doneResponse = connectionService.postRequest(doneUrl, doneRequestJsonObject.toString());
		} catch (Exception e) {
			if(e.getMessage() != null){
				doneResponse = "{\"message\":" +
						JSONObject.quote(e.getMessage()) +
						",\"status\":\"false\"}";
			}else
				doneResponse = "{\"message\":\"Error ao enviar confirmação de sessão.\",\"status\":\"false\"}";
		}
		return new JSONObject(doneResponse);
	}

	/**
	 * Retorna do servidor o digest.
	 * @param requestData
	 * @param certificate
	 * @param token
     * @return
     * @throws JSONException
     */
    public JSONObject getDigest(RequestID requestData, X509Certificate certificate, String token) throws JSONException {
		String digestUrl;
		String digestResponse;
		JSONObject digestRequestJsonObject = null;
		
		try {
			String certEncoded64 = Base64.encodeToString(certificate.getEncoded(), Base64.DEFAULT);
			
			DeviceService deviceService = new DeviceService(_context, _projectNumber);
			String registrationId = deviceService.getRegistrationId();

			MetadataServices metadataService = new MetadataServices(_context);
			Metadata metadata = metadataService.getMetadataForCertificate(certificate);
			
			String identityCode = metadata.getIdentityCode();
			String identityType = metadata.getIdentityType();
			
			digestRequestJsonObject = new JSONObject();
			digestRequestJsonObject.put("requestCode", requestData.getRequestCode());
			digestRequestJsonObject.put("deviceCode", registrationId);
			digestRequestJsonObject.put("identityCode", identityCode);
			digestRequestJsonObject.put("identityType", identityType);
			
			// The encoded certificate is included only for PLUGIN or SESSION origins; other
			// origins identify the signer by device and identity fields alone.
			if(requestData.getOrigin() == RequestOrigin.PLUGIN ||
					requestData.getOrigin() == RequestOrigin.SESSION) {
				digestRequestJsonObject.put("certificate", certEncoded64);
			}
			// A null token leaves the key absent rather than sending a JSON null.
			if(token != null)
				digestRequestJsonObject.put("token", token);
			
			digestUrl = requestData.getDigestUrl(connectionService.getServer());
			Log.d(">>><<<", "Digest request : " + requestData.getRequestCode());
			digestResponse = connectionService.postRequest(digestUrl, digestRequestJsonObject.toString());
		} catch (Exception e) {
			// Em caso de erro, prepara uma mensagem de erro no formato da
			// resposta do servidor
			if(e.getMessage() != null){
				digestResponse = "{\"message\":" +
						JSONObject.quote(e.getMessage()) +
						",\"status\":\"false\"}";
			}else 
				digestResponse = "{\"message\":\"Error reading digest.\",\"status\":\"false\"}";
		}
		return new JSONObject(digestResponse);
	}

	/**
	 * Search requests data from current logged device.
	 */
	public void getTransactions(BiConsumer<String, List<RequestData>> consumer) {
	    // The registration id is read on the calling thread and handed to the task as its only
	    // parameter.
	    DeviceService deviceService = new DeviceService(_context, _projectNumber);
		GetTransactionsTask task = new GetTransactionsTask(consumer);
		task.execute(deviceService.getRegistrationId());
	}

	@NonNull
	public List<CSCertificate> listFilteredCertificates(CertificateID certificateID, Identity identity)
            throws CertificateNotFoundException {
	    // The keystore is opened with a null password, since only certificate listing happens
	    // here.
	    IKeyStoreService keyStoreService = this.keyStoreFactory.newInstanceOfDeviceKeyStoreService(null);
        List<CSCertificate> result;
        // Precedence: a non-empty serial number wins, then a non-empty identity code, otherwise
        // every certificate; a null serial with identity code "X" filters by identity.
        if (certificateID.getSerialNumber() == null || certificateID.getSerialNumber().equals("")) {
            if (identity.getCode() != null && !identity.getCode().equals(""))
                result = keyStoreService.getCertificatesFilteredBy(identity);
            else
                result = keyStoreService.getCertificates();
        } else {
            result = keyStoreService.getCertificatesFilteredBy(certificateID);
        }
        // An empty result throws, so a returned list is never empty.
        if (result.isEmpty())
            throw new CertificateNotFoundException(_context.getString(R.string.cert_notfound));
        return result;
    }

	/**
	 * Posts the session code to "session/pendingrequests" and returns the raw response body, or ""
	 * when building or posting the request fails.
	 */
	private class PendingRequestTask extends AsyncTask<Void, Void, String>{

		private String UUIDSession;

		public PendingRequestTask(String UUIDSession) {
			this.UUIDSession = UUIDSession;
		}

		@Override
		protected String doInBackground(Void... params) {
			String response = "";
			JSONObject sessionObject = new JSONObject();

			try {
				sessionObject.put("sessionCode", UUIDSession);

				String server = connectionService.getServer();
				String url = makeUrl(server, "session/pendingrequests");
				response = connectionService.postRequest(url, sessionObject.toString());
			} catch (JSONException|ConnectionServiceException e) {
				e.printStackTrace();
			}
			return response;
		}

	}

	public String locatePendingRequest(String UUIDSession){

		String json = "";
		try {
			PendingRequestTask pendingRequestTask = new PendingRequestTask(UUIDSession);
			pendingRequestTask.execute((Void) null);
			// get blocks the calling thread until the background work finishes, so this method
			// behaves synchronously and returns "" on interruption or failure.
			json = pendingRequestTask.get();
			Log.d(">>><<<json",json);
		} catch (InterruptedException|ExecutionException e) {
			e.printStackTrace();
		}
		return json;
	}

	private class SignRequestTask extends AsyncTask<Void, Void, JSONObject> {
		private char[] password;
		private CSCertificate certificate;
		private RequestID requestID;
		private BiConsumer<Boolean, String> afterSignature;

		public SignRequestTask(char[] password, CSCertificate certificate,
							   RequestID requestID, BiConsumer<Boolean, String> afterSignature) {
			this.password = password;
			this.certificate = certificate;
			this.requestID = requestID;
			this.afterSignature = afterSignature;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject signatureResponse;
			// The origin is normalized through its name before comparing; only SESSION takes the
			// JWT session flow.
			RequestOrigin requestType = RequestOrigin.fromName(requestID.getOrigin().getOriginName());
			if (requestType != RequestOrigin.SESSION) {
				signatureResponse = getDigestFromServerAndSign(this.password, this.certificate, this.requestID);
			} else {
				signatureResponse = getDigestFromServerAndSignSession(this.password, this.certificate, this.requestID);
			}
			return signatureResponse;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				String message = "";
				boolean afterSignSuccess = result.getBoolean("status");
				if (!afterSignSuccess) {
					message = result.getString("message");
					DeviceService deviceService = new DeviceService(_context, _projectNumber);
					String deviceCode = deviceService.getRegistrationId();

					String messageLoggingStr = result.getString("message");
					String alias = certificate.getIssuer();
					String dn = certificate.getCert().getIssuerDN().getName();
					String serialNumber = certificate.getSerialNumber().toString();
					String keyCert = Base64.encodeToString(certificate.getCert().getPublicKey().getEncoded(),
																Base64.NO_WRAP);

					LoggingServiceTask loggingServiceTask = new LoggingServiceTask(deviceCode, messageLoggingStr, alias, dn,
							serialNumber, keyCert, _context);
					loggingServiceTask.execute();
				}
				afterSignature.accept(afterSignSuccess, message);
			} catch(JSONException e) {
				afterSignature.accept(false, e.getMessage());
			}
		}
	}

	class GetTransactionsTask extends AsyncTask<String, Void, List<RequestData>> {

		private String errorMessage = null;
		private BiConsumer<String, List<RequestData>> transactionReceiver;

		public GetTransactionsTask(BiConsumer<String, List<RequestData>> transactionReceiver) {
			this.transactionReceiver = transactionReceiver;
		}

		@Override
		protected List<RequestData> doInBackground(String... params) {
			String deviceRegistrationId = params[0];
			// This local shadows the field: a JSON parsing failure keeps this default text, a
			// connection failure replaces it with the exception message, and only the failure path
			// copies it into the field read by onPostExecute.
			String errorMessage = "Erro ao interpretar resposta do servidor.";
			try {
				JSONArray transactions = getTransactionsInServer(deviceRegistrationId);
				List<RequestData> result = new ArrayList<>();
				for (int index = 0; index < transactions.length(); ++index) {
					JSONObject transactionObj = (JSONObject) transactions.get(index);
					// Each array element is turned into a RequestData through its builder, keeping
					// the server's order.
					RequestData request = new RequestData.Builder().fromJSONObject(transactionObj).build();
					result.add(request);
				}
				return result;
			} catch (ConnectionServiceException e) {
				errorMessage = e.getMessage();
			} catch (JSONException e) {
			}
			this.errorMessage = errorMessage;
			return null;
		}

		@Override
		protected void onPostExecute(List<RequestData> data) {
			// The receiver gets either a null error with the list, or the error text with null
			// data.
			if (errorMessage == null)
				transactionReceiver.accept(null, data);
			else transactionReceiver.accept(errorMessage, null);
		}
	}

	/**
	 * Retorna as transactions no servidor.
	 * @param deviceCode
	 * @throws ConnectionServiceException
	 * @throws JSONException
	 */
	public JSONArray getTransactionsInServer(String deviceCode) throws ConnectionServiceException, JSONException {
		JSONObject requestJsonObject = new JSONObject();
		requestJsonObject.put("deviceCode", deviceCode);
        // The URL is built by direct concatenation with a leading slash rather than through
        // makeUrl.
        String url = connectionService.getServer() + "/transaction/list";

        ConnectionService connectionService = new ConnectionService(_context);
        String response = connectionService.postRequest(url, requestJsonObject.toString());
        // The body must be a JSON array; anything else throws JSONException to the caller.
        return new JSONArray(response);
	}

	public void signRequest(final CSCertificate certificate, final RequestID requestID,
							AppPasswordRequest appPasswordRequest,
							final BiConsumer<Boolean, String> consumer) {
		// Signing starts only after the password prompt reports success; a cancelled prompt
		// reports false with a fixed message and never touches the network.
		appPasswordRequest.requestAppPassword(new BiConsumer<Boolean, char[]>() {
			@Override
			public void accept(Boolean authentication, char[] password) {
				if (authentication) {
					testConnectionAndSign(password, certificate, requestID, consumer);
				} else {
					consumer.accept(false, "Senha cancelada");
				}
			}
		});
	}

	public boolean signRequestWithToken(RequestID request, CSCertificate certificate,
										String token, IKeyStoreService keyStoreService, String pass) {
		// Synchronous counterpart of signRequest for callers that already hold an opened keystore
		// service and a token.
		return testConnectionAndSignWithToken(request, certificate, token, keyStoreService, pass);
	}

	/**
	 * Posts the signed session token to "session/close" in the background and converts the JSON
	 * reply into a success flag and message for the callback.
	 */
	private class CloseSessionTask extends AsyncTask<Void, Void, JSONObject> {

		private String token;
		private BiConsumer<Boolean, String> afterClose;

		public CloseSessionTask(String token, BiConsumer<Boolean, String> afterClose) {
			this.token = token;
			this.afterClose = afterClose;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			String response = "";
			try {
				JSONObject closeJsonObject = new JSONObject();
				closeJsonObject.put("token", token);

				String server = connectionService.getServer();
				String url = makeUrl(server, "session/close");

				response = connectionService.postRequest(url, closeJsonObject.toString());
			} catch (Exception e) {
				// Any failure while building or posting becomes the same {"message",
				// "status":"false"} shape the server uses.
				response = "{\"message\":" + JSONObject.quote(e.getMessage()) + ",\"status\":\"false\"}";
			}
			try {
				return new JSONObject(response);
			} catch (JSONException e) {
				e.printStackTrace();
				// A reply that is not JSON yields null, which onPostExecute reports with the
				// invalid_server text.
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result == null) {
				afterClose.accept(false, _context.getString(R.string.invalid_server));
				return;
			}
			try {
			    // A true status always reports a fixed success message; a false status passes the
			    // server's "message" through.
			    boolean closeSuccess = result.getBoolean("status");;
				if (!closeSuccess) {
					String message = result.getString("message");
					afterClose.accept(false, message);
				} else {
					afterClose.accept(true, "Sessão fechada com sucesso");
				}
			} catch(JSONException e) {
				afterClose.accept(false, e.getMessage());
			}
		}
	}

}
