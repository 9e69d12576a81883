#!/usr/bin/env python3
"""Stand-in audio for the runs and tests (not a recording): a 16 kHz mono PCM16 WAV of catalogue songs' tones.

Usage: python3 stubs/wav.py SONG_ID START_SEC SECONDS OUT.wav [SONG2_ID SECONDS2 ...]
The first song plays from START_SEC, each later one from its start; the id "silence" gives silence.
Each second's tone is struck and dies away like a plucked note, so a fingerprint finds its onset.
"""
import array
import math
import sys
import wave

from server import load_catalogue

RATE = 16000


def tones(song_id):
    if song_id == "silence":
        return []
    return next(s for s in load_catalogue() if s["id"] == song_id)["tones"]


def main(a):
    parts = [(a[0], float(a[1]), float(a[2]))] + [(a[i], 0.0, float(a[i + 1])) for i in range(4, len(a) - 1, 2)]
    pcm, phase = array.array("h"), 0.0
    for song, start, secs in parts:
        t = tones(song)
        for n in range(int(secs * RATE)):
            x = start + n / RATE
            f = t[int(x)] if int(x) < len(t) else 0
            phase += 2 * math.pi * f / RATE
            pcm.append(int(9000 * math.exp(-3 * (x - int(x))) * math.sin(phase)) if f else 0)
    with wave.open(a[3], "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(RATE)
        w.writeframes(pcm.tobytes())


if __name__ == "__main__":
    main(sys.argv[1:])
