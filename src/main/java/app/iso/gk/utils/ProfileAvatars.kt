/*
 * Lists the fixed set of profile avatars, each pairing a stable id with a display name and a
 * drawable resource.
 */
package app.iso.gk.utils

import app.iso.gk.R

/** Built-in avatar choices for profiles. */
object ProfileAvatars {
    data class Choice(val id: String, val name: String, val drawable: Int)
    val choices = listOf(
        Choice("app", "obvoTo", R.mipmap.ic_launcher), Choice("person", "Classic", R.drawable.ic_profile), Choice("cat", "Cat", R.drawable.avatar_cat),
        Choice("fox", "Fox", R.drawable.avatar_fox), Choice("robot", "Robot", R.drawable.avatar_robot),
        Choice("astronaut", "Explorer", R.drawable.avatar_astronaut), Choice("panda", "Panda", R.drawable.avatar_panda),
        Choice("owl", "Owl", R.drawable.avatar_owl), Choice("alien", "Alien", R.drawable.avatar_alien),
        Choice("lion", "Lion", R.drawable.avatar_lion), Choice("headphones", "Music fan", R.drawable.avatar_headphones)
    )
    /**
     * Any unknown id, including an empty one, falls back to ic_profile, the same image as the
     * "person" choice.
     */
    fun drawable(id: String) = choices.firstOrNull { it.id == id }?.drawable ?: R.drawable.ic_profile
}
