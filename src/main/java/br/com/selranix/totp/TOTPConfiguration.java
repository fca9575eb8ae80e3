package br.com.selranix.totp;

/**
 * Code length (at most 9 digits), step length in seconds and the start of counting in
 * milliseconds since the epoch.
 */
public class TOTPConfiguration {

	private final int digits;
	private final int secondsToStepBy;
	private final long timeToStartCounting;

	public TOTPConfiguration(int digits, int secondsToStepBy, long timeToStartCounting) {
		this.digits = digits;
		this.secondsToStepBy = secondsToStepBy;
		this.timeToStartCounting = timeToStartCounting;
	}

	public int getDigits() {
		return digits;
	}

	public int getSecondsToStepBy() {
		return secondsToStepBy;
	}

	public long getTimeToStartCounting() {
		return timeToStartCounting;
	}
}
