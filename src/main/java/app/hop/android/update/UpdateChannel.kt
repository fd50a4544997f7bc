package app.hop.android.update

/**
 * Which delivery path updates for this installation come through:
 *
 *  - `PLAY`    — installed by the Play Store: in-app update through Play.
 *  - `WEBSITE` — update info and release taken from the website.
 *  - `NONE`    — no update channel.
 */
enum class UpdateChannel { PLAY, WEBSITE, NONE }
