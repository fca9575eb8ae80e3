package br.com.selranix.mobileidframework.utils.json;

/**
 * The framework's name for the app's request-data model, which already builds the SAN and subject
 * JSON that EmissaoServices passes on.
 */
public class ResponseDataInformation extends br.com.selranix.mobileid.utils.json.ResponseDataInformation {
}
