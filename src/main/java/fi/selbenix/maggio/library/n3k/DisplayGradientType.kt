/*
 * Display-side gradient kinds; config LINEAR gradients map to AXIAL, the only kind defined here.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.GradientKind

enum class DisplayGradientType {
    AXIAL,
    ;

    companion object {
		fun fromGradientKind(kind: GradientKind): DisplayGradientType {
			return when (kind) {
				GradientKind.LINEAR -> AXIAL
			}
		}
    }
}
