package app.hop.android.real

import app.hop.mesh.MeshEngine

/** Referencja do `applyPolicies` związana z tym sterownikiem. */
internal fun RealController.applyPoliciesRef(): (MeshEngine) -> Unit = ::applyPolicies
