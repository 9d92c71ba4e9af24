package app.iso.gk.release

/** Where this build is distributed. */
enum class StoreChannel { DEVELOPMENT, PLAY, ALTERNATIVE }

/** Who takes payment for Pro. */
enum class BillingProvider { GOOGLE_PLAY, NONE }
