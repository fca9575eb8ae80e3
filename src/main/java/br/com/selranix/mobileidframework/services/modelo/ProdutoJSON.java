/*
 * Mutable bean of product data: strings, two booleans, four double prices and three ints, each
 * with a getter and a setter and no other logic. Strings that were never set read as null,
 * booleans as false, prices as 0.0 and ints as 0.
 */
package br.com.selranix.mobileidframework.services.modelo;

public class ProdutoJSON {

    /**
     * Several values come in pairs with and without the prd prefix, such as descricao and prdDesc,
     * id and prdId, and preco and prdPreco. Each is a separate field, and no setter copies one
     * value into its partner.
     */
    private String descricao;
    private String diretorioProduto;
    /**
     * enviaPin and prdEnviaPin are strings, not booleans, so they hold whatever text was set.
     */
    private String enviaPin;
    private String id;
    private String prdDesc;
    private String prdEnviaPin;
    private String prdId;
    private String prdPessoa;
    private String prdUrl;
    private String tipoPessoa;
    private String url;

    /**
     * Primitive fields cannot be null, so a value that was never set cannot be told apart from
     * false.
     */
    private boolean ativo;
    private boolean prdAtivo;

    /**
     * Prices are doubles, so a decimal amount such as 19.90 is held as the nearest binary value.
     */
    private double preco;
    private double precoRenovacao;
    private double prdPreco;
    private double prdPrecoRenovacao;

    /**
     * stId, status and tipo are plain ints; nothing in this class limits their range.
     */
    private int stId;
    private int status;
    private int tipo;

    public String getDescricao() {
        return descricao;
    }

    public String getDiretorioProduto() {
        return diretorioProduto;
    }

    public String getEnviaPin() {
        return enviaPin;
    }

    public String getId() {
        return id;
    }

    public String getPrdDesc() {
        return prdDesc;
    }

    public String getPrdEnviaPin() {
        return prdEnviaPin;
    }

    public String getPrdId() {
        return prdId;
    }

    public String getPrdPessoa() {
        return prdPessoa;
    }

    public double getPrdPreco() {
        return prdPreco;
    }

    public double getPrdPrecoRenovacao() { return prdPrecoRenovacao; }

    public String getPrdUrl() {
        return prdUrl;
    }

    public double getPreco() {
        return preco;
    }

    public double getPrecoRenovacao() {
        return precoRenovacao;
    }

    public int getStId() {
        return stId;
    }

    public int getStatus() {
        return status;
    }

    public int getTipo() {
        return tipo;
    }

    public String getTipoPessoa() {
        return tipoPessoa;
    }

    public String getUrl() {
        return url;
    }

    public boolean isAtivo() {
        return ativo;
    }

    public boolean isPrdAtivo() {
        return prdAtivo;
    }

    public void setAtivo(boolean ativo) {
        this.ativo = ativo;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setDiretorioProduto(String diretorioProduto) {
        this.diretorioProduto = diretorioProduto;
    }

    public void setEnviaPin(String enviaPin) {
        this.enviaPin = enviaPin;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPrdAtivo(boolean prdAtivo) {
        this.prdAtivo = prdAtivo;
    }

    public void setPrdDesc(String prdDesc) {
        this.prdDesc = prdDesc;
    }

    public void setPrdEnviaPin(String prdEnviaPin) {
        this.prdEnviaPin = prdEnviaPin;
    }

    public void setPrdId(String prdId) {
        this.prdId = prdId;
    }

    public void setPrdPessoa(String prdPessoa) {
        this.prdPessoa = prdPessoa;
    }

    public void setPrdPreco(double prdPreco) {
        this.prdPreco = prdPreco;
    }

    public void setPrdPrecoRenovacao(double prdPrecoRenovacao) {
        this.prdPrecoRenovacao = prdPrecoRenovacao;
    }

    public void setPrdUrl(String prdUrl) {
        this.prdUrl = prdUrl;
    }

    public void setPreco(double preco) {
        this.preco = preco;
    }

    public void setPrecoRenovacao(double precoRenovacao) {
        this.precoRenovacao = precoRenovacao;
    }

    public void setStId(int stId) {
        this.stId = stId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public void setTipoPessoa(String tipoPessoa) {
        this.tipoPessoa = tipoPessoa;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
