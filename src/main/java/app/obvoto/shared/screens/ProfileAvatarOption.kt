package app.obvoto.shared.screens

/** A selectable profile avatar. */
data class ProfileAvatarOption(val id: String, val label: String)
