/*
 * Posts the user's e-mail and the client's Diffie-Hellman public key to the server's OTP payload
 * endpoint and turns the JSON reply into a TotpPayloadResponse. Each getTotpPayload call starts
 * its own thread for the network work and then passes either the parsed response or an IOException
 * wrapping the failure to the callback, so the callback can touch the UI. The context is kept only
 * to build a new ConnectionService for each request.
 */
package br.com.selranix.totp.certinext;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import br.com.selranix.mobileidframework.connection.ConnectionService;
import br.com.selranix.mobileidframework.connection.ConnectionServiceException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Client of the server's OTP endpoint. The request runs on a background thread and the answer is
 * delivered on the main thread.
 */
public class CertiNextProxy {

	private static final String URL_OTP_PAYLOAD = "/otp/payload";

	private final Context context;

	public CertiNextProxy(Context context) {
		this.context = context;
	}

	/**
	 * Sends {email, publicKey (Base64 of the X.509 DH key)} and parses the reply. Transport and
	 * parse failures arrive as an IOException, with no response.
	 */
	public void getTotpPayload(final TotpPayload payload, final ResponseReceived<TotpPayloadResponse> responseReceived) {
		// The Handler is bound to the main looper rather than to the calling thread, so
		// getTotpPayload may be called from a thread without a Looper.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Exactly one of response and error is non-null when the callback runs, because
				// the catch clears response whenever it sets error.
				TotpPayloadResponse response = null;
				IOException error = null;
				try {
					ConnectionService connectionService = new ConnectionService(context);
					JSONObject request = new JSONObject();
					request.put("email", payload.getEmail());
					request.put("publicKey", Base64.encodeToString(payload.getPublicPart(), Base64.NO_WRAP));

					String reply = connectionService.postRequest(connectionService.getServer() + URL_OTP_PAYLOAD, request.toString());
					JSONObject json = new JSONObject(reply);

					response = new TotpPayloadResponse();
					// optBoolean gives false when status is missing or is not a boolean.
					response.setStatus(json.optBoolean("status"));
					response.setMessage(json.optString("message", null));
					if (json.has("serverDhPublicKey")) {
						// A present but malformed key makes Base64.decode throw
						// IllegalArgumentException, which the catch below turns into an
						// IOException for the whole reply.
						response.setServerDhPublicKey(Base64.decode(json.getString("serverDhPublicKey"), Base64.DEFAULT));
					}
					// Passing null as the fallback keeps absent fields null rather than "".
					response.setUserEmail(json.optString("userEmail", null));
					response.setUserName(json.optString("userName", null));
					response.setOrganizationName(json.optString("organizationName", null));
					response.setOrigin(json.optString("origin", null));
				} catch (ConnectionServiceException | JSONException | IllegalArgumentException e) {
					response = null;
					error = new IOException(e);
				}

				// These are copied into final locals because the anonymous Runnable can capture
				// only final or effectively final variables, and response and error are
				// reassigned.
				final TotpPayloadResponse message = response;
				final IOException failure = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						responseReceived.onResponseReceived(failure, message);
					}
				});
			}
		}).start();
	}
}
