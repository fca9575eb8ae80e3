/*
 * Lets the user define a new app password or replace an existing one by typing it and then typing
 * it again to confirm. On creation it asks PasswordService whether a password already exists. If
 * one does, it first asks for the old password through AppPasswordIntermediateViews and keeps it,
 * closing if that check is refused. Each keystroke updates the continue button and the prompt. A
 * matching confirmation either hands the password to ConfirmPasswordActivity and waits for its
 * result, or replaces the stored password on a background task. Password arrays are zero-filled
 * once they are used.
 */
package br.com.selranix.mobileid.keystore;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.selranix.mobileid.R;
import br.com.selranix.mobileidframework.keystore.PasswordService;
import br.com.selranix.mobileidframework.services.BiConsumer;

import java.util.Arrays;

public class AppPasswordActivity extends AppCompatActivity {

    private EditText passwordField;
    private TextView text;
    private Button continueButton;

    /**
     * Set only in the replace flow, by the old-password dialog callback, and passed as the current
     * password to setPassword.
     */
    private char[] currentPassword = null;
    /**
     * Also marks the step: null means the first entry is awaited, and non-null means the
     * confirmation is awaited (see getPassoNovaSenha).
     */
    private char[] newPassword = null;
    private boolean passwordPreviouslyDefined;

    /**
     * Used both to enable the continue button and in the length warning; for example, three typed
     * characters keep the button disabled and show the warning with 4.
     */
    private static final int MIN_PASSWORD_LEN = 4;
    /**
     * Request code used to recognise the result of ConfirmPasswordActivity in onActivityResult.
     */
    private static final int RESULT_FROM_DISPLAY_MESSAGE = 1860;

    /**
     * The two entry steps, each with one prompt for a first-time password and one for a
     * replacement; the confirmation step uses the same string in both cases.
     */
    private enum PassoNovaSenha{
        NOVA_SENHA(R.string.insert_password, R.string.replace_password),
        CONFIRMA_SENHA(R.string.text_confirm, R.string.text_confirm);

        private int newMessageCode, replaceMessageCode;

        PassoNovaSenha(int newMessageCode, int replaceMessageCode){
            this.newMessageCode = newMessageCode;
            this.replaceMessageCode = replaceMessageCode;
        }
        /**
         * Chooses the replacement prompt when a password already existed at creation time.
         */
        public String getMessage(Context context, boolean passwordPreviouslyDefined){
            return context.getString(passwordPreviouslyDefined ? replaceMessageCode : newMessageCode);
        }
    }

    private void addEventOnNewCharacterTyped(){
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button state and the prompt are recomputed on every change, so deleting
                // characters can disable the button again.
                continueButton.setEnabled(enableContinueButton());
                setupMessage();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Counts the Editable's length without building a String; "abc" gives 3, which is below 4, so
     * false, and "abcd" gives true.
     */
    private boolean enableContinueButton(){
        int tamanhoPassword = passwordField.getText().length();
        return tamanhoPassword >= MIN_PASSWORD_LEN;
    }

    private PassoNovaSenha getPassoNovaSenha(){
        if(newPassword == null){
            //primeira senha digitada
            return PassoNovaSenha.NOVA_SENHA;
        }else{
            //confirmação de senha
            return PassoNovaSenha.CONFIRMA_SENHA;
        }
    }

    private void setupMessage(){
        String messageText;
        int tamanhoDigitado = passwordField.getText().length();
        // An empty field falls through to the step prompt instead of the length warning, so
        // clearing the field brings back the normal instruction.
        if((tamanhoDigitado > 0) && (tamanhoDigitado < MIN_PASSWORD_LEN)){
            messageText = String.format(getString(R.string.max_password), String.valueOf(MIN_PASSWORD_LEN));
        }else{
            messageText = getPassoNovaSenha().getMessage(this, passwordPreviouslyDefined);
        }
        text.setText(messageText);
    }

    public void cancelButton(View v) {
        finish();
    }

    /**
     * Overwrites the arrays with zeros before dropping them, so the typed characters do not stay
     * in memory. This runs on the UI thread after ConfirmPasswordActivity is launched, and on the
     * worker thread inside ReplacePasswordTask.
     */
    public void cleanPasswordFields(){
        Log.w("MOBILEID", "Limpando as senhas digitadas");
        if(currentPassword != null){
            Arrays.fill(currentPassword, '\0');
            currentPassword = null;
        }
        Arrays.fill(newPassword, '\0');
        newPassword = null;
    }

    /**
     * The first press stores the typed password and moves to confirmation. The second press
     * compares the new entry with the stored one and either creates the password, replaces it, or
     * shows a mismatch message.
     */
    public void continueButton(View v) {
        PassoNovaSenha passoNovaSenha = getPassoNovaSenha();
        if(passoNovaSenha == PassoNovaSenha.NOVA_SENHA){
            //Armazena a senha digitada para futura confirmação
            int tamanhoSenha = passwordField.length();
            char[] senhaConfirmacao = new char[tamanhoSenha];
            // Characters are copied straight from the Editable into a char array, so no String
            // holding the password is created, and the array can be wiped later.
            passwordField.getText().getChars(0, tamanhoSenha, senhaConfirmacao, 0);
            newPassword = senhaConfirmacao;

            //Passa para a próxima etapa
            text.setText(R.string.text_confirm);
            // Clearing the field fires onTextChanged, which now sees newPassword set, shows the
            // confirmation prompt and disables the button because the length is 0.
            passwordField.setText("");
            continueButton.setText(R.string.alert_dialog_ok);
        }else{
            //Carrega a senha digitada para confirmação
            int tamanhoSenha = passwordField.length();
            char[] senhaConfirmacao = new char[tamanhoSenha];
            // On a mismatch newPassword is kept, so the user stays in the confirmation step and
            // can retype.
            passwordField.getText().getChars(0, tamanhoSenha, senhaConfirmacao, 0);
            //Verifica se a confirmação está correta
            if(!Arrays.equals(newPassword, senhaConfirmacao)){
                //Senha não confirmada
                text.setText(R.string.wrong_confirm);
            }else{
                //Senha confirmada
                if(!passwordPreviouslyDefined){
                    //Cria uma nova senha
                    Intent intent = new Intent(this, ConfirmPasswordActivity.class);
                    // Passed as a char array under the key "newPassword", which
                    // ConfirmPasswordActivity reads back with getCharArrayExtra.
                    intent.putExtra("newPassword", newPassword);
                    startActivityForResult(intent, RESULT_FROM_DISPLAY_MESSAGE);
                    // The entered passwords are cleared right after launching; the outcome arrives
                    // later in onActivityResult.
                    cleanPasswordFields();
                }else{
                    //Troca a senha existente
                    new ReplacePasswordTask().execute();
                }
            }
            //Limpa a area de memória da senha confirmada
            Arrays.fill(senhaConfirmacao, '\0');
        }
    }

    /**
     * An OK result is set only when the activity was started without an intent action; the toast
     * and finish happen in both cases.
     */
    public void indicateSuccessAndFinish(){
        if(getIntent().getAction() == null){
            setResult(RESULT_OK, new Intent());
        }
        Toast.makeText(this, getString(R.string.password_ok), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_CANCELED only the field is emptied. newPassword was already nulled by
        // cleanPasswordFields, so the flow restarts at the first-entry step.
        if(requestCode == RESULT_FROM_DISPLAY_MESSAGE){
            if(resultCode == RESULT_OK){
                indicateSuccessAndFinish();
            }else if(resultCode == RESULT_CANCELED){
                passwordField.setText("");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_password);
        passwordField = findViewById(R.id.password_edit);
        text = findViewById(R.id.password_view);
        continueButton = findViewById(R.id.password_continue);

        // Whether a password exists decides the whole flow. The same identifier string is passed
        // to every PasswordService built in these files.
        passwordPreviouslyDefined =  new PasswordService(this, "427120331911").exists();
        if(passwordPreviouslyDefined){
            //Se uma senha já foi previamente definida, inicia o processo de validação
            //da senha antiga
            new AppPasswordIntermediateViews(this).requestAppPassword(
                    new BiConsumer<Boolean, char[]>() {
                        @Override
                        public void accept(Boolean password_ok, char[] password) {
                            // A true result comes from a separately started thread in
                            // AppPasswordIntermediateViews. A false result comes from cancelling
                            // the dialog and closes this activity, so no replacement can proceed
                            // without the old password.
                            if(password_ok){
                                //senha antiga confirmada com sucesso
                                currentPassword = password;
                            }else{
                                //Senha antiga não confirmada,
                                //abortando troca de senha
                                finish();
                            }
                        }
                    }
            );
        }

        // Changes the title and the first prompt for the replace flow; the new-password flow keeps
        // the layout defaults.
        if(passwordPreviouslyDefined){
            setTitle(getString(R.string.title_activity_password_for_change));
            text.setText(getString(R.string.text_password_replace));
        }
        addEventOnNewCharacterTyped();
    }

    /**
     * Stores the replacement off the UI thread, because setPassword may be slow. The button is
     * disabled meanwhile so the same confirmation cannot be submitted twice, and success is shown
     * on the UI thread afterwards.
     */
    private class ReplacePasswordTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            PasswordService ps = new PasswordService(AppPasswordActivity.this, "427120331911");
            // Relies on currentPassword having been filled by the old-password dialog callback
            // during onCreate.
            ps.setPassword(currentPassword, newPassword);
            cleanPasswordFields();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            continueButton.setEnabled(false);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            continueButton.setEnabled(true);
            indicateSuccessAndFinish();
        }
    }
}
