/*
 * Adapts a TermoContentResponse to a RecyclerView with one card per entry in its imagens list, and
 * each entry is a Base64 string decoded into a bitmap when its card is bound.
 */
package br.com.selranix.mobileid.adapters

import android.graphics.BitmapFactory
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import br.com.selranix.mobileid.R
import br.com.selranix.mobileid.viewHolders.AceiteCardViewHolder
import br.com.selranix.mobileidframework.services.modelo.TermoContentResponse

class AceiteListAdapter (var termoContentResponse: TermoContentResponse): RecyclerView.Adapter<AceiteCardViewHolder>(){


    override fun onBindViewHolder(holder: AceiteCardViewHolder, position: Int) {
        // Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
        // returns null for bytes that aren't an image, which leaves the card's ImageView empty.
        val image = termoContentResponse.imagens.get(position)
        val decodedString = Base64.decode(image, Base64.DEFAULT)
        val decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
        holder.imageView.setImageBitmap(decodedByte)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AceiteCardViewHolder {
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.aceite_card_view, parent, false)
        return AceiteCardViewHolder(v)
    }

    override fun getItemCount(): Int {
        // The item count follows the imagens list, so positions passed to onBindViewHolder stay
        // within its bounds.
        return termoContentResponse.imagens.size
    }


}
