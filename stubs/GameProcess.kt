/*
 * Stand-in for Android's binder between a game's process and the console's service. A call made
 * through call() crosses as the driver would carry it: on a binder thread that carries the game's
 * uid, with the game's own Binder token arriving at the service as a proxy. kill() ends the
 * process, and the service hears of it through the proxy's death recipients.
 */
package stubs

import android.os.IBinder
import android.os.Parcel
import java.util.concurrent.Executors
import org.robolectric.shadows.ShadowBinder

class GameProcess(val uid: Int, private val service: IBinder) : IBinder by service {
    private val thread = Executors.newSingleThreadExecutor()
    private val proxies = mutableMapOf<IBinder, Proxy>()

    /** A token from this process as the service sees it. */
    inner class Proxy(token: IBinder) : IBinder by token {
        @Volatile var alive = true
        private val recipients = mutableListOf<IBinder.DeathRecipient>()
        override fun isBinderAlive() = alive
        override fun pingBinder() = alive
        override fun linkToDeath(recipient: IBinder.DeathRecipient, flags: Int) {
            if (!alive) throw android.os.DeadObjectException()
            synchronized(recipients) { recipients += recipient }
        }
        override fun unlinkToDeath(recipient: IBinder.DeathRecipient, flags: Int) = synchronized(recipients) { recipients.remove(recipient) }
        fun die() {
            alive = false
            synchronized(recipients) { recipients.toList() }.forEach { it.binderDied() }
        }
    }

    override fun transact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        data.setDataPosition(0)
        data.enforceInterface(DESCRIPTOR)
        val token = data.readStrongBinder()
        val text = data.readString()
        return thread.submit<Boolean> {
            ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder().setUid(uid).build())
            val carried = Parcel.obtain()
            val answer = Parcel.obtain()
            try {
                carried.writeInterfaceToken(DESCRIPTOR)
                carried.writeStrongBinder(token?.let { synchronized(proxies) { proxies.getOrPut(it) { Proxy(it) } } })
                carried.writeString(text)
                carried.setDataPosition(0)
                service.transact(code, carried, answer, flags).also {
                    reply?.appendFrom(answer, 0, answer.dataSize())
                    reply?.setDataPosition(0)
                }
            } finally {
                answer.recycle()
                carried.recycle()
            }
        }.get()
    }

    fun kill() = synchronized(proxies) { proxies.values.toList() }.forEach(Proxy::die)

    companion object {
        const val DESCRIPTOR = "com.elteren.nordic.sdk.v1"
    }
}
