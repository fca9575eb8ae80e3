/*
 * Response holding a PDF string and image strings, with defaults that allow construction without
 * arguments.
 */
package br.com.selranix.mobileidframework.services.modelo

data class TermoContentResponse(

    var pdf: String = "",

    var imagens: MutableList<String> = mutableListOf()

)
