package br.com.selranix.totp;

/**
 * A computed code with the counter it was computed from and the milliseconds already spent in
 * the current step.
 */
public class TotpValue {

	private long usedTime;
	private byte[] currentCounter;
	private String totpValue;

	public void setUsedTime(long usedTime) {
		this.usedTime = usedTime;
	}

	public byte[] getCurrentCounter() {
		return currentCounter;
	}

	public void setCurrentCounter(byte[] currentCounter) {
		this.currentCounter = currentCounter;
	}

	public String getTotpValue() {
		return totpValue;
	}

	public void setTotpValue(String totpValue) {
		this.totpValue = totpValue;
	}
}
