package app.hop.android.update

/**
 * Pure policy over a Play update snapshot: no Play SDK on the input side, just values.
 *
 *  - [immediateStarted] — an immediate flow was started earlier; resume it when it is still
 *    in progress and immediate updates are allowed.
 *  - [immediateDeclinedCode] — the version code the user declined the immediate flow for;
 *    that code is never started immediately again.
 */
object PlayPolicy {

    fun action(
        info: PlayInfo,
        sosActive: Boolean,
        immediateDeclinedCode: Int,
        immediateStarted: Boolean,
    ): PlayAction = when (info.install) {
        // Checked first: a completed download shows ready whatever the availability or flags say.
        PlayInfo.InstallProgress.DOWNLOADED -> PlayAction.SHOW_READY
        PlayInfo.InstallProgress.PENDING,
        PlayInfo.InstallProgress.DOWNLOADING,
        PlayInfo.InstallProgress.INSTALLING,
        -> when {
            info.availability == PlayInfo.Availability.IN_PROGRESS &&
                immediateStarted &&
                info.immediateAllowed -> PlayAction.RESUME_IMMEDIATE
            else -> PlayAction.SHOW_DOWNLOADING
        }
        else -> when {
            // Also reached for FAILED, CANCELED and NONE, so an in-progress availability still
            // resumes or shows downloading.
            info.availability == PlayInfo.Availability.IN_PROGRESS ->
                if (immediateStarted && info.immediateAllowed) {
                    PlayAction.RESUME_IMMEDIATE
                } else {
                    PlayAction.SHOW_DOWNLOADING
                }
            // UNKNOWN and NOT_AVAILABLE never start or offer anything.
            info.availability != PlayInfo.Availability.AVAILABLE -> PlayAction.NONE
            // Priority 4 and above goes straight to the immediate flow unless SOS is active
            // or the user already declined this exact code.
            info.priority >= UpdatePolicy.IMMEDIATE_PRIORITY &&
                info.immediateAllowed &&
                !sosActive &&
                info.availableCode != immediateDeclinedCode -> PlayAction.START_IMMEDIATE
            // Flexible wins over an immediate offer when both are allowed and the immediate start
            // was skipped.
            info.flexibleAllowed -> PlayAction.OFFER_FLEXIBLE
            info.immediateAllowed -> PlayAction.OFFER_IMMEDIATE
            else -> PlayAction.NONE
        }
    }
}
