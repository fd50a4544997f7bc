package app.hop.mesh

/** Receives every event the engine emits. */
fun interface MeshListener {
    fun onEvent(event: MeshEvent)
}
