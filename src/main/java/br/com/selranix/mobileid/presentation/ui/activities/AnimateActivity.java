/*
 * Keeps a signing session open while a stored token is valid, showing a countdown to the token's
 * expiry and a running count of signatures. onCreate loads the token from the intent or else from
 * a file, and starts a one-second Timer that counts down a Calendar. It also starts two threads
 * that share a queue: LocatePendingRequest polls the server every 7 seconds and enqueues new
 * request contents, and ConsumerQueue signs each queued item and saves the new count. The volatile
 * continueProcess and closeAfter flags tie them together. A false continueProcess, or the
 * countdown reaching zero, makes the next tick call finishTimer.
 */
package br.com.selranix.mobileid.presentation.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import br.com.selranix.mobileid.R;
import br.com.selranix.mobileidframework.keystore.CSCertificate;
import br.com.selranix.mobileidframework.keystore.CertificateNotFoundException;
import br.com.selranix.mobileidframework.keystore.IKeyStoreService;
import br.com.selranix.mobileidframework.keystore.KeyStoreException;
import br.com.selranix.mobileidframework.services.BiConsumer;
import br.com.selranix.mobileidframework.services.RequestServices;
import br.com.selranix.mobileidframework.services.SessionKeyStoreHolder;
import br.com.selranix.mobileidframework.services.modelo.CertificateID;
import br.com.selranix.mobileidframework.services.modelo.Identity;
import br.com.selranix.mobileidframework.services.modelo.PendingRequest;
import br.com.selranix.mobileidframework.services.modelo.RequestData;
import br.com.selranix.mobileidframework.services.modelo.RequestID;
import br.com.selranix.mobileidframework.services.modelo.Token;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AnimateActivity extends AppCompatActivity{

	/**
	 * Seconds that LocatePendingRequest sleeps between polls.
	 */
	private static final int TIME_LOCATE_TRANSACTION = 7;

	private RequestServices services = null;
	
	private static final byte PROGRESSIVA = 1;
	private static final byte REGRESSIVA = -1;

	private Token token;
	private Timer cronometro = new Timer();
	private DateFormat formato = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Holds the remaining time in its hour, minute and second fields; getTime takes one second off
	 * on every call.
	 */
	private Calendar calendario = Calendar.getInstance();

	private TextView txtTimer = null;
	private TextView txtCount = null;

	/**
	 * Shared by both threads. The producer adds only contents not already present, and the
	 * consumer peeks the head and removes it only after trying to sign it.
	 */
	private BlockingQueue<String> queue = new LinkedBlockingQueue<>();
	private int signatureCount = 0;

	/**
	 * Set to false by onStop or by ConsumerQueue; the next timer tick then calls finishTimer
	 * instead of updating the display.
	 */
	private volatile boolean continueProcess = true;
	/**
	 * Overwritten by every server poll. Once true, ConsumerQueue stops as soon as the queue is
	 * empty, and finishTimer erases the token.
	 */
	private volatile boolean closeAfter = false;

	private IKeyStoreService keyStoreService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_animate);

		ActionBar ab = getSupportActionBar();
		ab.hide();

		token = (Token)getIntent().getSerializableExtra("token");
		if(token == null) {
			// With no token in the intent, the token saved on disk is used.
			token = Token.loadToken(getFilesDir());
		}

		// Returning here means neither thread is created, which onStop must allow for.
		if(token == null || !token.isValid()){ 
			finish();
			return;
		}

		txtTimer = findViewById(R.id.lblTime);
		txtCount = findViewById(R.id.lblCount);

		keyStoreService = SessionKeyStoreHolder.getSessionKeyStore(token.getSignedToken());

		// Must run after txtTimer and txtCount are set, because it writes txtCount and starts the
		// ticks that write txtTimer.
		configureTime(token);

		ImageView imgAnimate = findViewById(R.id.imgAnimate);
		Animation rotacao = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotator);
		rotacao.setInterpolator(new LinearInterpolator());
		imgAnimate.startAnimation(rotacao);
				
		services = new RequestServices(this, "YOUR_SENDER_ID");

		Log.d(">>><<<", "onCreate");
		Log.d(">>><<<", "ThreadQueue   : " + ((threadQueue == null) ? "null" : "ja criado"));
		Log.d(">>><<<", "ConsumerQueue : " + ((threadLocatePending == null) ? "null" : "ja criado"));

		// Inicia Threads
		threadQueue = new ConsumerQueue();
		threadQueue.setName("Thread-ConsumerQueue");		
		threadQueue.start();
				
		threadLocatePending = new LocatePendingRequest();
		threadLocatePending.setName("Thread-LocatePendingRequest");
		threadLocatePending.start();
	}

	private LocatePendingRequest threadLocatePending;
	private ConsumerQueue threadQueue;

	/**
	 * Back is ignored, so the screen closes only through the button, the countdown or a stop flag.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onStop() {
		Log.d(">>><<<","Activity parada");
		// The timer keeps running. Its next tick on the UI thread sees the false flag and calls
		// finishTimer(false), which erases the token only if closeAfter is set.
		this.continueProcess = false;
		// Without a valid token onCreate finished before the threads were created.
		if (threadLocatePending != null) {
			threadLocatePending.interrupt();
			threadQueue.interrupt();
		}
		super.onStop();
	}

	/*
	 * Configura o Tempo de Função a partir da expiração do token.
	 * */
	private void configureTime(Token t) {
		try {
			String d = t.getExp();
			
	        // Expiry text such as "2030-01-01T12:00:00.000-0300", with a numeric zone offset.
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ"); 
			Date dataFinal = sdf.parse(d);
			Date dataAtual = new Date();
			
			// Example: 3725 seconds left gives hour 1, minute 2 and seconds 5 + 1 = 6. The extra
			// second is taken off by the first getTime call, so the first display is 01:02:05.
			long diff = (dataFinal.getTime() - dataAtual.getTime())/1000;
			int hour = (int) (diff / 3600);
			int minute = (int) (diff % 3600) / 60;
			int seconds = (int) (diff % 3600 % 60) + 1;
			
			setTime(hour, minute, seconds);
			
			signatureCount = t.getCountSign();
			this.txtCount.setText("Total de Assinaturas: " + signatureCount);
			
			cronometro();
		} catch (Exception e) {
			// On a parse or other failure no timer starts and the count is not shown, so only the
			// button or onStop can end the screen.
			e.printStackTrace();
		}
	}

	/*
	 * Inicia o cronometro.
	 * */
	private void cronometro(){		
		this.continueProcess = true;
		
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String time = getTime();
						
						// The Calendar reaching midnight means the countdown has ended.
						// finishTimer then gets the current continueProcess value, which is true
						// in the zero case and so erases the token.
						if(continueProcess && !time.equals("00:00:00")){
							txtTimer.setText(time);								
							Log.d(">>><<<", time);
						} else {
							finishTimer(continueProcess);
						}
					}
				});
			}
		};
		// The first tick fires at once and then every 1000 ms on the Timer's thread; each tick
		// posts its work to the UI thread.
		cronometro.scheduleAtFixedRate(timerTask, 0, 1000);
	}

	/* Trata das varries instancias para fechar a Activity. */
	private final void finishTimer(boolean error){
		// Every way of closing reports RESULT_OK.
		setResult(Activity.RESULT_OK);
		// cancel stops further ticks, and purge drops the cancelled task from the timer's queue.
		cronometro.cancel();
		cronometro.purge();

		// The token file and the session keystore are erased when the countdown expires, when the
		// session is closed, or when the server asked for closeAfter.
		if(error || closeAfter) {
			Token.eraseToken(getFilesDir().getAbsolutePath());
			SessionKeyStoreHolder.deleteSessionKeyStore();
		}

		// Interrupting wakes each thread from its sleep, and its InterruptedException handler ends
		// run.
		threadLocatePending.interrupt();
		threadQueue.interrupt();

		finish();
	}

	/* Retorna a String no formato HH:mm:ss */
	private String getTime(){
		// Decrementing before formatting means each call moves the countdown on by one second.
		calendario.add(Calendar.SECOND, -1);
		return formato.format(calendario.getTime());
	}

	/* Configura Tempo */
	private void setTime(int h, int m, int s){
		// Only the time-of-day fields matter, because getTime formats just HH:mm:ss.
		calendario.set(0, 0, 0, h, m, s);
	}

	/* Action do botão */
	public void closeSession(View view){
		// On success the session is torn down and the token erased through finishTimer(true). On
		// failure the server's message is shown and the screen stays open.
		services.closeSession(token, new BiConsumer<Boolean, String>() {
			@Override
			public void accept(Boolean result, String message) {
				if(result) {
					Toast.makeText(getBaseContext(), "Sessão fechada com sucesso", Toast.LENGTH_SHORT).show();
					finishTimer(true);
				} else {
					Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/* Consome o Conteudo da Fila, Assinando os itens configurados */
	private class ConsumerQueue extends Thread {
		@Override
		public void run() {

			// Gerando Identidades
			Identity identity = new Identity(token.getIdentityCode(), token.getIdentityType());
			// The identity and certificate lookup keys both come from the token loaded in
			// onCreate.
			CertificateID certificateID = new CertificateID(token.getIssuer(), token.getSerialNumber());

			CSCertificate certificate = null;

			try {
				// Uses the first certificate matching the token's issuer and serial number. On a
				// keystore error nothing can be signed, and the next timer tick closes the activity.
				certificate = services.listFilteredCertificates(certificateID, identity).get(0);
			} catch (KeyStoreException | CertificateNotFoundException e) {
				e.printStackTrace();
				continueProcess = false;
				return;
			}

			try {
				while(!Thread.interrupted()){
					String content = null;

					// While the queue is empty, the queue is checked once a second. The thread
					// exits when closeAfter is set or it has been interrupted, and clears
					// continueProcess so the timer closes the screen.
					while((content = queue.peek()) == null){
						Thread.sleep(1000);

						if(closeAfter || Thread.interrupted()) {
							continueProcess = false;
							return;
						}

						Log.d(">>><<<ThreadConsume","Ok " + closeAfter + " - Thread : " + Thread.interrupted());
					}

					Log.d(">>><<<", "Retirado fila : "+content);

					// Each queued string is a request token that is parsed into RequestData to
					// obtain its request ID.
					RequestData requestData = new RequestData.Builder().fromToken(content).build();

					RequestID requestID = requestData.getRequestID();

					// The item was only peeked. It leaves the queue once tried; one that failed is
					// still pending on the server, so the next poll queues it again.
					if(services.signRequestWithToken(requestID, certificate, token.getSignedToken(), keyStoreService, content)) {
						// Se Sucesso.
						signatureCount++;
						token.setCountSign(signatureCount);
						Token.saveToken(getFilesDir().getAbsolutePath(), token);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								txtCount.setText("Total de Assinaturas : "+signatureCount);
							}
						});
					}
					// This thread is the only one that removes items, so the head is still the
					// content just handled.
					queue.poll();
				}
			} catch (InterruptedException e) {
			}
		}
	}

	/* Requere Novas Requests periodicamente */
	private class LocatePendingRequest extends Thread {
		@Override
		public void run() {
			try {
				while(!Thread.interrupted()){
					// The thread sleeps first, so the first poll happens 7 seconds after start.
					Thread.sleep(TIME_LOCATE_TRANSACTION * 1000);

					PendingRequest pendingRequest = PendingRequest
							.generatePendingRequest(services.locatePendingRequest(token.getSession()));

					Log.d(">>><<<toString ", pendingRequest.toString());

					// A later response can reset closeAfter to false, as long as the consumer has
					// not already stopped.
					closeAfter = pendingRequest.getCloseAfter();
					Log.d(">>><<<CloseAfter", Boolean.toString(closeAfter));
					
					Log.d(">>><<<", "1");
					if(pendingRequest.getStatus()){
						Log.d(">>><<<", "2");

						for(int i=0; i<pendingRequest.getPendingRequest().size(); i++){
							Log.d(">>><<<", "3");
							// Contents being signed stay in the queue until polled, so the
							// contains check keeps a poll from queueing an item a second time
							// while it is in progress.
							synchronized(queue){
								if(!queue.contains(pendingRequest.getPendingRequest().get(i))) {
									queue.add(pendingRequest.getPendingRequest().get(i));
									Log.d(">>><<<Add :", pendingRequest.getPendingRequest().get(i));
								}
							}
						}						
					}
				}
			} catch (InterruptedException e) {
			}
		}
	}
}
