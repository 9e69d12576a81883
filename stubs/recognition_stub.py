# Stand-in, not the real services: song recognition (Shazam's discovery tag endpoint on amp.shazam.com, AudD's
# api.audd.io) and the cover art it links (is1-ssl.mzstatic.com). It finds the posted clip's tones over time (from the
# signature's frequency peaks, or from the audio) and matches them against the catalogue songs' tone sequences
# (one tone a second). Only the endpoints and fields the app reads.
import base64
import cmath
import io
import json
import math
import struct
import wave
import zlib

from server import reply

RATE = 16000
TOL = 8  # Hz: catalogue tones lie on a 20 Hz grid


def sig_peaks(uri):
    """(seconds, Hz, magnitude) of the peaks in a signature data URI as ShazamSignature writes it."""
    raw = base64.b64decode(uri.split(",", 1)[1])
    magic, crc, size, magic2 = struct.unpack_from("<IIII", raw)
    if (magic, magic2, struct.unpack_from("<I", raw, 48)[0]) != (0xCAFE2580, 0x94119C00, 0x40000000) \
            or crc != zlib.crc32(raw[8:]) or size != len(raw) - 48:
        raise ValueError("not a signature")
    peaks, pos = [], 56
    while pos < len(raw):
        tag, n = struct.unpack_from("<II", raw, pos)
        blob, pos = raw[pos + 8:pos + 8 + n], pos + 8 + n + (-n % 4)
        i = fft_pass = 0
        while i < len(blob):
            if blob[i] == 0xFF:  # the absolute pass follows, then a delta of 0
                fft_pass = struct.unpack_from("<I", blob, i + 1)[0]
                i += 5
                continue
            fft_pass += blob[i]
            mag, b = struct.unpack_from("<HH", blob, i + 1)
            i += 5
            # pass p is the 2048-sample FFT ending at sample (p + 1) * 128; bins are in 1/64 of 16000/2048 Hz
            peaks.append((((fft_pass + 1) * 128 - 1024) / RATE, b * RATE / 2048 / 64, mag))
    return peaks


def fft(x):
    n = len(x)
    if n == 1:
        return x
    even, odd = fft(x[0::2]), fft(x[1::2])
    tw = [cmath.exp(-2j * math.pi * k / n) * odd[k] for k in range(n // 2)]
    return [e + t for e, t in zip(even, tw)] + [e - t for e, t in zip(even, tw)]


def audio_tones(pcm, seconds=4.0, n=1024, hop=800):
    """(seconds, Hz) of the strongest tone in each frame of the first few seconds."""
    win = [0.5 - 0.5 * math.cos(2 * math.pi * i / n) for i in range(n)]
    out = []
    for start in range(0, min(len(pcm), int(seconds * RATE)) - n + 1, hop):
        mags = [abs(c) + 1e-9 for c in fft([pcm[start + i] * win[i] for i in range(n)])[:n // 2]]
        k = max(range(1, n // 2 - 1), key=mags.__getitem__)
        if mags[k] < n:
            continue  # silence
        a, b, c = (math.log(mags[k + d]) for d in (-1, 0, 1))
        out.append(((start + n / 2) / RATE, (k + 0.5 * (a - c) / (a - 2 * b + c)) * RATE / n))
    return out


def match(songs, found):
    """(song, song position at the clip's start) that the (seconds, Hz) tones follow, or None."""
    cands = []
    for s in songs:
        tones = s["tones"]
        near = [(t, f) for t, f in found if min(tones) - TOL <= f <= max(tones) + TOL]

        def score(o):
            return sum(1 for t, f in near if 0 <= math.floor(o + t) < len(tones) and abs(tones[math.floor(o + t)] - f) <= TOL)
        # A tone heard at t from song second k puts the clip's start at k - t or (up to a second) later.
        for o in {k - t + 1e-6 for t, f in near for k, tone in enumerate(tones) if abs(tone - f) <= TOL}:
            sc = score(o)
            if sc >= 3 and sc >= 2 * len(found) / 3:
                cands.append((sc, o, s))
    if not cands:
        return None
    sc, o, s = max(cands, key=lambda c: (c[0], c[1]))
    if any(c[0] == sc and (c[2] is not s or abs(c[1] - o) >= 1) for c in cands):
        return None  # ambiguous
    return s, max(o, 0.0)


def png(rgb, size=8):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * size for _ in range(size))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def routes(songs):
    by_id = {s["id"]: s for s in songs}

    def shazam(req):
        if req.method != "POST" or not req.path.startswith("/discovery/v5/") or "/tag/" not in req.path:
            return reply(404, {"error": "not found"})
        peaks = sig_peaks(json.loads(req.body)["signature"]["uri"])
        top = max((m for _, _, m in peaks), default=0)
        hit = match(songs, [(t, f) for t, f, m in peaks if m >= top - 6000])  # the strongest peaks
        if not hit:
            return reply(200, {"matches": []})
        s, offset = hit
        sections = [{"type": "SONG", "metadata": [{"title": "Album", "text": s["album"]}]}]
        if s.get("plain"):
            sections.append({"type": "LYRICS", "text": s["plain"].split("\n")})
        return reply(200, {"matches": [{"offset": round(offset, 3)}],
                           "track": {"key": s["id"], "title": s["title"], "subtitle": s["artist"], "sections": sections,
                                     "images": {"coverart": "https://is1-ssl.mzstatic.com/image/thumb/%s/400x400cc.png" % s["id"]}}})

    def cover(req):
        parts = req.path.split("/")
        s = by_id.get(parts[3]) if len(parts) > 3 and parts[1:3] == ["image", "thumb"] else None
        if not s:
            return reply(404, b"", "text/plain")
        return reply(200, png(zlib.crc32(s["id"].encode()).to_bytes(4, "big")[:3]), "image/png")

    def audd(req):
        form = req.form()
        if not form.get("api_token"):
            return reply(200, {"status": "error", "error": {"error_code": 900, "error_message": "api_token is missing"}})
        with wave.open(io.BytesIO(base64.b64decode(form.get("audio", "")))) as w:
            data = w.readframes(w.getnframes())
        hit = match(songs, audio_tones(struct.unpack("<%dh" % (len(data) // 2), data)))
        if not hit:
            return reply(200, {"status": "success", "result": None})
        s, offset = hit
        return reply(200, {"status": "success", "result": {"title": s["title"], "artist": s["artist"], "album": s["album"],
                                                           "timecode": "%02d:%02d" % divmod(round(offset), 60)}})

    return {"amp.shazam.com": shazam, "is1-ssl.mzstatic.com": cover, "api.audd.io": audd}
