/*
 * Computes current TOTP values by delegating to TOTPHelper, turning an unrecoverable key into
 * TotpSeedNotFoundException.
 */
package br.com.selranix.totp.clientside;

import br.com.selranix.totp.TotpValue;
import br.com.selranix.totp.exceptions.TotpSeedNotFoundException;
import br.com.selranix.totp.lowlevel.TOTPHelper;

import java.security.UnrecoverableKeyException;
import java.util.List;

public class DefaultTotpGenerator implements TotpGenerator {

	private TOTPHelper totpHelper;
	
	@Override
	public TotpValue calculateCurrentTotpAsTotpValue(String alias) throws TotpSeedNotFoundException{
		try {
			return totpHelper.generateNewTOTPAsTotpValue(alias);
		} catch (UnrecoverableKeyException e) {
			throw new TotpSeedNotFoundException("Semente do OTP não encontrado");
		}
	}
	
	@Override
	public List<String> listAllAliases(){
		// Aliases come back as their toString forms.
		return totpHelper.listAllAlias();
	}

	public void setTotpHelper(TOTPHelper totpHelper) {
		this.totpHelper = totpHelper;
	}
}
