/*
 * Shows a term's pages as a scrolling list and returns the user's choice to the calling activity
 * as a result. onCreate reads the order code, issuer type and response data from the launching
 * intent. It then chains two TermoService calls, both using the environment read from shared
 * preferences: the hash request, and the content request made inside the hash request's first
 * callback. The content is handed to AceiteListAdapter, and the other callbacks end the activity
 * with result code 103 or 104. Accept returns RESULT_OK with the hash and the two passed-in
 * strings, while decline returns RESULT_CANCELED.
 */
package br.com.selranix.mobileid

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.selranix.mobileid.adapters.AceiteListAdapter
import br.com.selranix.mobileid.utils.Utils
import br.com.selranix.mobileidframework.services.TermoService
import br.com.selranix.mobileidframework.utils.TermoUtils

class AcceptTermoActivity : AppCompatActivity() {

    lateinit var consultaInfoResponseData:String
    lateinit var tipoEmitente:String
    lateinit var termoHash:String
    lateinit var codPedido:String



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_accept_termo)
        findViewById<RecyclerView>(R.id.recycleView).setHasFixedSize(true)

        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycleView).layoutManager = layoutManager

        // The !! makes a missing extra throw at startup, so the caller must supply all three
        // strings.
        codPedido = intent.getStringExtra("COD_PEDIDO")!!
        tipoEmitente = intent.getStringExtra("TIPO_EMITENTE")!!
        consultaInfoResponseData = intent.getStringExtra("CONSULTA_INFO_RESPONSE_DATA")!!
        // The int read under TERMO_PREF_SELECTION, with TERMO_PREF_PROD also passed, picks the
        // environment for both service calls.
        val environment = Utils.getIntSharedPreferences(this, TermoUtils.TERMO_PREF_SELECTION,TermoUtils.TERMO_PREF_PROD)

        TermoService.getTermoHash(environment, codPedido, {
            TermoService.getTermoContent(environment, codPedido,{
                // termoHash is assigned only here, from the content response's pdf field, so
                // accept does nothing until the content has loaded.
                termoHash = it.pdf

                // The list stays hidden behind the progress bar until this callback swaps their
                // visibility.
                findViewById<ProgressBar>(R.id.progressBar2).visibility = View.GONE
                findViewById<RecyclerView>(R.id.recycleView).visibility = View.VISIBLE
                val adapter = AceiteListAdapter(it)
                findViewById<RecyclerView>(R.id.recycleView).adapter = adapter
            },
            {
                val returnIntent = Intent()
                setResult(103, returnIntent)
                finish()
            })

        },{
            val returnIntent = Intent()
            returnIntent.putExtra("TIPO_EMITENTE", tipoEmitente)
            returnIntent.putExtra("CONSULTA_INFO_RESPONSE_DATA", consultaInfoResponseData)
            setResult(104, returnIntent)
            finish()
        },{
            val returnIntent = Intent()
            setResult(103, returnIntent)
            finish()
        })

        findViewById<Button>(R.id.buttonAccept).setOnClickListener {
            // Ignores a tap made before the content callback has run, since reading the lateinit
            // field then would throw UninitializedPropertyAccessException.
            if (!::termoHash.isInitialized) return@setOnClickListener
            val returnIntent = Intent()
            returnIntent.putExtra("TIPO_EMITENTE", tipoEmitente)
            returnIntent.putExtra("CONSULTA_INFO_RESPONSE_DATA", consultaInfoResponseData)
            returnIntent.putExtra("TERMO_HASH", termoHash)
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }
        findViewById<Button>(R.id.buttonDecline).setOnClickListener {
            val returnIntent = Intent()
            setResult(Activity.RESULT_CANCELED, returnIntent)
            finish()
        }


    }
}
