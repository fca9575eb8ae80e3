/*
 * Declares Retrofit GET endpoints that fetch a term's content and its hash for an order code.
 * Retrofit URL-encodes the code and puts it into the path. Callers run the returned Call with
 * execute or enqueue.
 */
package br.com.selranix.mobileidframework.retrofit

import br.com.selranix.mobileidframework.services.modelo.TermoContentResponse
import br.com.selranix.mobileidframework.services.modelo.TermoHashResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface TermoApi {

    @GET("termos/{codPedido}")
    fun getContent(
        @Path("codPedido") codigoPedido : String
    ): Call<TermoContentResponse>


    @GET("termos/{codPedido}/hash")
    fun getHash(
        @Path("codPedido") codigoPedido: String
    ): Call<TermoHashResponse>

}
