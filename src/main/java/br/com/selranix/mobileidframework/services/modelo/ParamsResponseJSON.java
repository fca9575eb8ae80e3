/*
 * Mutable bean holding the string fields of a parameters response plus a nested ProdutoJSON, with
 * a getter and a setter for each field and no other logic. Nothing is validated or defaulted, so
 * every field is null until its setter runs.
 */
package br.com.selranix.mobileidframework.services.modelo;

public class ParamsResponseJSON {

    private String arCliente;
    private String assinatura;
    /**
     * certId and certificateId are separate fields; setting one leaves the other unchanged.
     */
    private String certId;
    private String certificateId;
    private String cpf;
    private String email;
    private String fullAppContext;
    private String nome;
    private String nomeProduto;
    private String pedId;
    private String pin1;
    private String pin2;

    /**
     * Holds the reference passed to setProduto, so changes made to that object later show through
     * getProduto.
     */
    private ProdutoJSON produto;
    private String urlRetorno;

    public String getArCliente() {
        return arCliente;
    }

    public String getAssinatura() {
        return assinatura;
    }

    public String getCertId() {
        return certId;
    }

    public String getCertificateId() {
        return certificateId;
    }

    public String getCpf() {
        return cpf;
    }

    public String getEmail() {
        return email;
    }

    public String getFullAppContext() {
        return fullAppContext;
    }

    public String getNome() {
        return nome;
    }

    public String getNomeProduto() {
        return nomeProduto;
    }

    public String getPedId() {
        return pedId;
    }

    public String getPin1() {
        return pin1;
    }

    public String getPin2() {
        return pin2;
    }

    public ProdutoJSON getProduto() {
        return produto;
    }

    public String getUrlRetorno() {
        return urlRetorno;
    }

    public void setArCliente(String s) {
        this.arCliente = s;
    }

    public void setAssinatura(String s) {
        this.assinatura = s;
    }

    public void setCertId(String s) {
        this.certId = s;
    }

    public void setCertificateId(String s) {
        this.certificateId = s;
    }

    public void setCpf(String s) {
        this.cpf = s;
    }

    public void setEmail(String s) {
        this.email = s;
    }

    public void setFullAppContext(String s) {
        this.fullAppContext = s;
    }

    public void setNome(String s) {
        this.nome = s;
    }

    public void setNomeProduto(String s) {
        this.nomeProduto = s;
    }

    public void setPedId(String s) {
        this.pedId = s;
    }

    public void setPin1(String s) {
        this.pin1 = s;
    }

    public void setPin2(String s) {
        this.pin2 = s;
    }

    public void setProduto(ProdutoJSON produtoJSON) {
        this.produto = produtoJSON;
    }

    public void setUrlRetorno(String s) {
        this.urlRetorno = s;
    }
}
