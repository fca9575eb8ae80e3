/*
 * Same shape as the content response; the hash endpoint returns it.
 */
package br.com.selranix.mobileidframework.services.modelo

data class TermoHashResponse (

    var pdf: String = "",

    var imagens: MutableList<String> = mutableListOf()

)
