package br.com.selranix.mobileidframework.services

import android.os.Handler
import android.os.Looper
import br.com.selranix.mobileidframework.retrofit.TermoApi
import br.com.selranix.mobileidframework.services.modelo.TermoContentResponse
import br.com.selranix.mobileidframework.services.modelo.TermoHashResponse
import br.com.selranix.mobileidframework.utils.TermoUtils
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

/**
 * Fetches the term of use of an order from the term server of the chosen environment. Calls are
 * asynchronous and the callbacks run on the main thread.
 */
object TermoService {

    /**
     * Term server addresses; the system properties termo.server.prod and termo.server.homolog
     * replace them. Each must end with '/'.
     */
    private const val DEFAULT_PROD_SERVER = "https://termos.example/"
    private const val DEFAULT_HOMOLOG_SERVER = "https://termos-homolog.example/"

    private fun baseUrl(environment: Int): String =
        if (environment == TermoUtils.TERMO_PREF_HOMOLOG)
            System.getProperty("termo.server.homolog", DEFAULT_HOMOLOG_SERVER)
        else
            System.getProperty("termo.server.prod", DEFAULT_PROD_SERVER)

    private fun api(environment: Int): TermoApi {
        val mapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        return Retrofit.Builder()
            .baseUrl(baseUrl(environment))
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .addConverterFactory(JacksonConverterFactory.create(mapper))
            .build()
            .create(TermoApi::class.java)
    }

    /**
     * onNotFound runs when the server has no term for the order (HTTP 404); onFail on any other
     * error status, an empty body or a transport failure.
     */
    fun getTermoHash(environment: Int, codPedido: String, onOk: (TermoHashResponse) -> Unit,
                     onNotFound: () -> Unit, onFail: () -> Unit) {
        api(environment).getHash(codPedido).enqueue(object : Callback<TermoHashResponse> {
            override fun onResponse(call: Call<TermoHashResponse>, response: Response<TermoHashResponse>) {
                val body = response.body()
                when {
                    response.isSuccessful && body != null -> onOk(body)
                    response.code() == 404 -> onNotFound()
                    else -> onFail()
                }
            }

            override fun onFailure(call: Call<TermoHashResponse>, t: Throwable) {
                onFail()
            }
        })
    }

    fun getTermoContent(environment: Int, codPedido: String, onOk: (TermoContentResponse) -> Unit,
                        onFail: () -> Unit) {
        api(environment).getContent(codPedido).enqueue(object : Callback<TermoContentResponse> {
            override fun onResponse(call: Call<TermoContentResponse>, response: Response<TermoContentResponse>) {
                val body = response.body()
                if (response.isSuccessful && body != null) onOk(body) else onFail()
            }

            override fun onFailure(call: Call<TermoContentResponse>, t: Throwable) {
                onFail()
            }
        })
    }
}
