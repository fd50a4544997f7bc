/*
 * Names the kinds of link a voice room offers; each RoomItem carries one in its link field.
 */
package app.hop.android.voice

enum class RoomLinkKind { HOTSPOT, SHARED, P2P_ONLY }
