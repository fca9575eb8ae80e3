package br.com.selranix.mobileid.viewHolders

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import br.com.selranix.mobileid.R

/** One page of the term of acceptance, shown as an image. */
class AceiteCardViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    val imageView: ImageView = v.findViewById(R.id.imageView)
}
