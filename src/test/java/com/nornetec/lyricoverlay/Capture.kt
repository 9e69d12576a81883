package com.nornetec.lyricoverlay

import android.app.ActivityOptions
import android.content.Intent
import android.media.AudioManager
import android.media.audiopolicy.AudioPolicy
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Bundle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager

/**
 * The system's part in internal-audio capture, which Robolectric lacks: the consent screen's result (a
 * projection that may capture audio), and the audio policy service that accepts the playback-capture mix.
 * Registered for every test in robolectric.properties.
 */
@Implements(AudioManager::class)
class CaptureAudioManager : ShadowAudioManager() {
    companion object {
        @JvmStatic @Implementation
        fun registerAudioPolicyStatic(policy: AudioPolicy): Int { policy.setRegistration("capture"); return AudioManager.SUCCESS }

        /** What the consent screen hands back when the user agrees. */
        fun consent(): Intent = Intent().putExtras(Bundle().apply {
            putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", Projection())
        })
    }

    private class Projection : IMediaProjection.Stub() {
        override fun start(c: IMediaProjectionCallback?) {}
        override fun stop() {}
        override fun canProjectAudio() = true
        override fun canProjectVideo() = false
        override fun canProjectSecureVideo() = false
        override fun applyVirtualDisplayFlags(f: Int) = f
        override fun registerCallback(c: IMediaProjectionCallback?) {}
        override fun unregisterCallback(c: IMediaProjectionCallback?) {}
        override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
        override fun getTaskId() = -1
        override fun setLaunchCookie(c: ActivityOptions.LaunchCookie?) {}
        override fun setTaskId(t: Int) {}
        override fun isValid() = true
        override fun notifyVirtualDisplayCreated(d: Int) {}
    }
}
