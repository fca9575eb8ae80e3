/*
 * Immutable snapshot of the cloud, engine and error states, plus an optional last-error message,
 * compared by value so that two snapshots with the same three states are equal.
 */
package com.prinevia.zdetection.api.v1;

import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;

/**
 * Class returned when ever there is a change in the cloud or engine  or if an error state has changed
 */
public class DetectionState {

	public final ZCloudState cloudState;
	public final ZEngineState engineState;
	public final ZErrorState errorState;
	/**
	 * Optional detail text: null when the three-argument constructor is used, and not part of
	 * equals or hashCode.
	 */
	private String lastError;

	public DetectionState(ZCloudState cloudState, ZEngineState engineState, ZErrorState errorState) {
		this.cloudState = cloudState;
		this.engineState = engineState;
		this.errorState = errorState;
	}

	public DetectionState(ZCloudState cloudState, ZEngineState engineState, ZErrorState errorState, String lastError) {
		this.cloudState = cloudState;
		this.engineState = engineState;
		this.errorState = errorState;
		this.lastError = lastError;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DetectionState that = (DetectionState) o;

		if (cloudState != that.cloudState) return false;
		if (engineState != that.engineState) return false;
		return errorState == that.errorState;

	}

	public String getLastError() {
		return lastError;
	}

	@Override
	public int hashCode() {
		// Calls hashCode on each state, so all three must be non-null; they are combined with the
		// usual 31 multiplier to stay consistent with equals.
		int result = cloudState.hashCode();
		result = 31 * result + engineState.hashCode();
		result = 31 * result + errorState.hashCode();
		return result;
	}

	@Override
	public String toString() {
		// When present, lastError is appended directly after errorState with no separator.
		return "DetectionState{" +
				"cloudState=" + cloudState +
				", engineState=" + engineState +
				", errorState=" + errorState +
				(lastError != null ? lastError : "") +
				'}';
	}
}
