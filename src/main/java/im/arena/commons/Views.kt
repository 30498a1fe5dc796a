package im.arena.commons

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.squareup.picasso.Picasso

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun goneViews(vararg views: View) = views.forEach { it.gone() }

/**
 * Shows the placeholder, then the image at the URL once Picasso has loaded it; a null URL leaves
 * the placeholder.
 */
fun ImageView.load(url: String?, placeholder: Drawable?) {
    Picasso.with(context).load(url).placeholder(placeholder).into(this)
}
