package com.nornetec.lyricoverlay

import android.app.Application
import android.app.Service
import android.media.MediaRecorder
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import com.nornetec.lyricoverlay.ui.OverlayView
import java.io.File
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The host's part, for the tests and the start: runs the stand-ins from stubs/ and sends the app's
 * outgoing requests to them, feeds the microphone, starts and stops the services Android would, and lets
 * time pass on the device clock and the wall clock together.
 */
object Host {
    /** Starts stubs/server.py once per JVM and sends every http(s) request of the JVM to it. */
    fun stubs(): Int {
        System.getProperty("stubs.port")?.let { return it.toInt() }
        val p = ProcessBuilder("python3", "stubs/server.py", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val port = p.inputStream.bufferedReader().readLine().removePrefix("PORT ").trim().toInt()
        // Made before the factory is set, so URLs built relative to these keep the JDK's own handler.
        val stub = URL("http://127.0.0.1:$port/")
        val closed = URL("http://127.0.0.1:1/")
        URL.setURLStreamHandlerFactory { proto ->
            if (proto != "http" && proto != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection {
                    if (u.host in hosts("stubs.slow")) Thread.sleep(1000)
                    return if (u.host in hosts("stubs.down")) URL(closed, "/").openConnection()
                    else URL(stub, "/" + u.host + u.file).openConnection()
                }
            }
        }
        System.setProperty("stubs.port", port.toString())
        return port
    }

    /**
     * Hosts named, comma-separated, in a system property: stubs.down for those that don't answer (connection
     * refused), stubs.slow for those that answer a second late.
     */
    private fun hosts(prop: String) = System.getProperty(prop, "").split(',').filter { it.isNotEmpty() }.toSet()

    /** 16 kHz mono PCM16 of a WAV file (its data chunk). */
    fun wav(file: File): ShortArray {
        val b = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        var i = 12
        while (i + 8 <= b.limit()) {
            val id = String(b.array(), i, 4); val n = b.getInt(i + 4)
            if (id == "data") return ShortArray(minOf(n, b.limit() - i - 8) / 2) { b.getShort(i + 8 + it * 2) }
            i += 8 + n + (n and 1)
        }
        error("no data chunk in $file")
    }

    /** The sound of catalogue songs, made by stubs/wav.py from its arguments (SONG START SECONDS [SONG2 SECONDS2 …]). */
    fun song(vararg args: Any): ShortArray {
        val f = File.createTempFile("song", ".wav")
        val a = args.map { it.toString() }
        val p = ProcessBuilder(listOf("python3", "stubs/wav.py") + a.take(3) + f.path + a.drop(3)).inheritIO().start()
        check(p.waitFor() == 0) { "wav.py failed" }
        return wav(f).also { f.delete() }
    }

    /** Sound in the room from now on: the microphone hears [pcm] in real time, then silence. */
    fun mic(pcm: ShortArray) = sound(pcm, ShortArray(0))

    /** Sound from now on: the microphone hears [room], internal-audio capture hears [played]. */
    fun sound(room: ShortArray, played: ShortArray) {
        val start = SystemClock.elapsedRealtime()
        ShadowAudioRecord.setSourceProvider { rec ->
            val pcm = if (rec.audioSource == MediaRecorder.AudioSource.REMOTE_SUBMIX) played else room
            object : ShadowAudioRecord.AudioRecordSource {
                var next = -1L
                override fun readInShortArray(buf: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                    while (true) {
                        val due = (SystemClock.elapsedRealtime() - start) * 16
                        if (next < 0) next = due
                        val n = minOf(size.toLong(), due - next).toInt()
                        if (n > 0) {
                            for (k in 0 until n) buf[off + k] = pcm.getOrElse((next + k).toInt()) { 0 }
                            next += n
                            return n
                        }
                        Thread.sleep(5)
                    }
                }
            }
        }
    }

    private val services = HashMap<String, ServiceController<out Service>>()
    private var appSeen: Application? = null

    /** Starts the services the app asked for and stops those it stopped, as Android would. */
    fun pump() {
        val ctx = RuntimeEnvironment.getApplication()
        if (ctx !== appSeen) { services.clear(); appSeen = ctx }
        val app = shadowOf(ctx)
        while (true) {
            val i = app.nextStartedService ?: break
            val name = i.component!!.className
            @Suppress("UNCHECKED_CAST")
            val c = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, i).create() }
            c.withIntent(i).startCommand(0, 1)
        }
        while (true) { val i = app.nextStoppedService ?: break; services.remove(i.component!!.className)?.destroy() }
        services.entries.removeAll { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    }

    /** Ends a test's run as the process's end would: destroys the services still running and stops the sound. */
    fun end() {
        services.values.forEach { it.destroy() }
        services.clear()
        ShadowAudioRecord.clearSource()
    }

    /** Lets [seconds] pass, 100 ms at a time, running the main thread and the services meanwhile. */
    fun pass(seconds: Double, each: () -> Unit = {}) {
        repeat((seconds * 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            pump()
            Thread.sleep(100)
            each()
        }
    }

    /** The app started from its launcher activity, with [permissions] and drawing over apps granted. */
    fun launch(vararg permissions: String): MainActivity {
        stubs()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        ShadowSettings.setCanDrawOverlays(true)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Lets time pass until [ok] holds or [seconds] are over; tells whether it holds. */
    fun until(seconds: Double = 20.0, ok: () -> Boolean): Boolean {
        var t = 0.0
        while (!ok() && t < seconds) { pass(0.1); t += 0.1 }
        return ok()
    }

    /** The overlay's view, while the service shows one. */
    fun overlay(): OverlayView? = windows().filterIsInstance<OverlayView>().firstOrNull()

    /** The views the app has put in windows of their own (the overlay). */
    fun windows(): List<View> {
        val wm = RuntimeEnvironment.getApplication().getSystemService(WindowManager::class.java)
        return Shadow.extract<ShadowWindowManagerImpl>(wm).views
    }
}

/** A user's tap on one of the screen's views. */
fun MainActivity.tap(id: Int) = findViewById<View>(id).performClick()

/** A user's manual track, "Title - Artist", typed on the main screen and sent. */
fun MainActivity.manual(spec: String) {
    findViewById<EditText>(R.id.manual).setText(spec)
    tap(R.id.manual_go)
}
