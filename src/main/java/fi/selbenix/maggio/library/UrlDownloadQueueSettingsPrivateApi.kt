/*
 * Switches certificate pinning on a settings object that is reached only by reflection. It loads
 * the class by name, reads its INSTANCE field, looks up the setter and invokes it with the flag.
 */
package fi.selbenix.maggio.library

import java.lang.reflect.Method

@SuppressWarnings("TooGenericExceptionCaught")
object UrlDownloadQueueSettingsPrivateApi {

	fun setCertificatePinningDisabled(disableCertificatePinning: Boolean) {
		// `UrlDownloadQueueSettings` is reached via reflection.
		val instance = getUrlDownloadQueueSettingsInstance()
		val setCertificatePinningDisabledMethod = getSetCertificatePinningDisabledMethod(instance)

		// This call is outside any try, so exceptions from invoke are not wrapped.
		setCertificatePinningDisabledMethod.invoke(instance, disableCertificatePinning)
	}

	fun getUrlDownloadQueueSettingsInstance(): Any {
		return try {
			val clazz = Class.forName("fi.selbenix.common.urldownload.UrlDownloadQueueSettings")
			val instanceField = clazz.getField("INSTANCE")

			// A non-enum INSTANCE fails here, and the catch below wraps this exception in a second
			// IllegalStateException.
			if (!instanceField.isEnumConstant) {
				throw IllegalStateException("INSTANCE is not enum constant")
			}

			instanceField.isAccessible = true

			// The argument is ignored for a static field. A null value fails the !! and gets
			// wrapped like the other errors.
			instanceField.get(clazz)!!
		} catch (ex: Exception) {
			throw IllegalStateException(ex)
		}
	}

	fun getSetCertificatePinningDisabledMethod(instance: Any): Method {
		return try {
			// Matches only a method declared on the runtime class itself that takes a primitive
			// boolean.
			instance.javaClass.getDeclaredMethod(
				"setCertificatePinningDisabled",
				Boolean::class.javaPrimitiveType
			).apply {
				isAccessible = true
			}
		} catch (ex: Exception) {
			throw IllegalStateException(ex)
		}
	}
}
