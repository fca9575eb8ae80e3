/*
 * Builds the list of runtime permissions the app requests, plus a lookup that finds a permission's
 * warning text from its request code. getPermissions joins the phone, Bluetooth and storage
 * arrays, and the device SDK level decides which Bluetooth and storage entries are used. The
 * Permission objects in that list carry empty warnings. The request-code map holds every code
 * whatever the SDK level, so a result callback can get back the permission and its message from
 * the code it receives.
 */
package br.com.selranix.mobileid.utils

import android.Manifest
import android.os.Build

class PermissionUtils {
    companion object {
        /**
         * All request codes are distinct, so each is a unique key in getPermissionByRequestCode.
         * This one alone sits outside the 112–118 run.
         */
        const val RC_READ_EXTERNAL_STORAGE = 1
        const val RC_PERMISSION_WRITE_EXTERNAL_STORAGE = 112
        const val RC_READ_PHONE_STATE = 113
        const val RC_BLUETOOTH_CONNECT_STATE = 114
        const val RC_READ_MEDIA_IMAGES = 115
        const val RC_READ_MEDIA_AUDIO = 116
        const val RC_READ_MEDIA_VIDEO = 117
        const val RC_BLUETOOTH = 118

        private val permissionPhone = arrayOf(
            Permission(Manifest.permission.READ_PHONE_STATE, RC_READ_PHONE_STATE)
        )

        /**
         * Chosen once, when the companion object initializes. API 31 and up gets
         * BLUETOOTH_CONNECT, and older levels get BLUETOOTH.
         */
        private val permissionsBluetooth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Permission(Manifest.permission.BLUETOOTH_CONNECT, RC_BLUETOOTH_CONNECT_STATE))
        } else {
            arrayOf(Permission(Manifest.permission.BLUETOOTH, RC_BLUETOOTH))
        }

        /**
         * This is a function, not a property, so the SDK branch is evaluated again on each call
         * and a new array is returned each time.
         */
        private fun permissionsStorage() = when {
            // API 33 and up request the three separate media permissions instead of external
            // storage.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                arrayOf(
                    Permission("android.permission.READ_MEDIA_IMAGES", RC_READ_MEDIA_IMAGES),
                    Permission("android.permission.READ_MEDIA_AUDIO", RC_READ_MEDIA_AUDIO),
                    Permission("android.permission.READ_MEDIA_VIDEO", RC_READ_MEDIA_VIDEO)
                )
            }
            // Only API 31 exactly matches here, and it gets read access alone. Every other level
            // below 33, e.g. 30, falls to the else branch with both read and write.
            Build.VERSION.SDK_INT == Build.VERSION_CODES.S -> {
                arrayOf(
                    Permission(
                        Manifest.permission.READ_EXTERNAL_STORAGE, RC_READ_EXTERNAL_STORAGE
                    )
                )
            }

            else -> {
                arrayOf(
                    Permission(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        RC_READ_EXTERNAL_STORAGE
                    ),
                    Permission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        RC_PERMISSION_WRITE_EXTERNAL_STORAGE
                    )
                )
            }
        }

        /**
         * Built as a mutable map inside apply but exposed as a read-only Map, and indexing it with
         * an unknown code returns null. The storage and media codes share one warning text, and
         * the phone and Bluetooth codes share another.
         */
        val getPermissionByRequestCode: Map<Int, Permission> = mutableMapOf<Int, Permission>().apply {
                this[RC_BLUETOOTH] = Permission(
                    permission = Manifest.permission.BLUETOOTH,
                    requestCode = RC_BLUETOOTH,
                    messageWarning = "A aplicação não foi autorizada a acessar as configurações do telefone, usada para obter o nome do dispositivo."
                )
                this[RC_READ_EXTERNAL_STORAGE] = Permission(
                    permission = Manifest.permission.READ_EXTERNAL_STORAGE,
                    requestCode = RC_READ_EXTERNAL_STORAGE,
                    messageWarning = "A aplicação não foi autorizada a acessar as mídias, deste modo nao conseguirar criar arquivos de certificado."
                )
                this[RC_PERMISSION_WRITE_EXTERNAL_STORAGE] = Permission(
                    permission = Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    requestCode = RC_PERMISSION_WRITE_EXTERNAL_STORAGE,
                    messageWarning = "A aplicação não foi autorizada a acessar as mídias, deste modo nao conseguirar criar arquivos de certificado."
                )
                this[RC_READ_PHONE_STATE] = Permission(
                    permission = Manifest.permission.READ_PHONE_STATE,
                    requestCode = RC_READ_PHONE_STATE,
                    messageWarning = "A aplicação não foi autorizada a acessar as configurações do telefone, usada para obter o nome do dispositivo."
                )
                this[RC_BLUETOOTH_CONNECT_STATE] = Permission(
                    permission = Manifest.permission.BLUETOOTH_CONNECT,
                    requestCode = RC_BLUETOOTH_CONNECT_STATE,
                    messageWarning = "A aplicação não foi autorizada a acessar as configurações do telefone, usada para obter o nome do dispositivo."
                )
                this[RC_READ_MEDIA_IMAGES] = Permission(
                    permission = Manifest.permission.READ_MEDIA_IMAGES,
                    requestCode = RC_READ_MEDIA_IMAGES,
                    messageWarning = "A aplicação não foi autorizada a acessar as mídias, deste modo nao conseguirar criar arquivos de certificado."
                )
                this[RC_READ_MEDIA_AUDIO] = Permission(
                    permission = Manifest.permission.READ_MEDIA_AUDIO,
                    requestCode = RC_READ_MEDIA_AUDIO,
                    messageWarning = "A aplicação não foi autorizada a acessar as mídias, deste modo nao conseguirar criar arquivos de certificado."
                )
                this[RC_READ_MEDIA_VIDEO] = Permission(
                    permission = Manifest.permission.READ_MEDIA_VIDEO,
                    requestCode = RC_READ_MEDIA_VIDEO,
                    messageWarning = "A aplicação não foi autorizada a acessar as mídias, deste modo nao conseguirar criar arquivos de certificado."
                )
            }

        /**
         * Order is phone, Bluetooth, then storage. For example, API 33 yields 1 + 1 + 3 = 5
         * entries, API 31 yields 3 and API 30 yields 4.
         */
        fun getPermissions(): Array<Permission> =
            permissionPhone + permissionsBluetooth + permissionsStorage()
    }
}
