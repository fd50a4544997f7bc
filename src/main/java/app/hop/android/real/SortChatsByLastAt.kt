package app.hop.android.real

import app.hop.android.model.ChatSummary

// Newest chat first, by the time of each chat's last message.
internal fun List<ChatSummary>.sortedByLastAtDescending(): List<ChatSummary> = sortedByDescending { it.last.atSec }
