# Stand-in, not the real services: lyric look-ups (lrclib.net, api.lyrics.ovh, genius.com) and the
# duration searches (api.deezer.com, itunes.apple.com), answered from catalogue.json for the app's
# providers and lyrics.Duration. Only the endpoints and fields the app reads.
import html
import re
from urllib.parse import unquote

from server import reply


def tokens(text):
    return set(re.findall(r"\w+", text.casefold()))


def same(a, b):
    return a.casefold().strip() == b.casefold().strip()


def search(songs, *pairs):
    """Songs where every (query, field text) pair has all the query's tokens in the field."""
    return [s for s in songs if all(q.strip() and tokens(q) <= tokens(f(s)) for q, f in pairs)]


def slug(s):
    return re.sub(r"[^A-Za-z0-9]+", "-", (s["artist"] + " " + s["title"]).strip()).strip("-").capitalize() + "-lyrics"


def routes(songs):
    def lrclib_record(s):
        return {"trackName": s["title"], "artistName": s["artist"], "duration": s["duration"], "instrumental": False,
                "plainLyrics": s["plain"], "syncedLyrics": s["synced"]}

    def lrclib(req):
        if req.path == "/api/get":
            dur = req.arg("duration")
            hits = [s for s in songs if same(s["title"], req.arg("track_name")) and same(s["artist"], req.arg("artist_name"))
                    and (not dur or abs(s["duration"] - float(dur)) <= 2)]
            if hits:
                return reply(200, lrclib_record(hits[0]))
            return reply(404, {"code": 404, "name": "TrackNotFound", "message": "Failed to find specified track"})
        if req.path == "/api/search":
            if req.arg("q"):
                hits = search(songs, (req.arg("q"), lambda s: " ".join((s["title"], s["artist"], s["album"]))))
            else:
                hits = search(songs, (req.arg("track_name"), lambda s: s["title"]),
                              *([(req.arg("artist_name"), lambda s: s["artist"])] if req.arg("artist_name") else []))
            return reply(200, [lrclib_record(s) for s in hits])
        return reply(404, {"code": 404, "name": "NotFound"})

    def ovh(req):
        parts = req.path.split("/")
        if len(parts) == 4 and parts[1] == "v1":
            artist, title = unquote(parts[2]), unquote(parts[3])
            for s in songs:
                if same(s["artist"], artist) and same(s["title"], title):
                    return reply(200, {"lyrics": s["plain"]})
        return reply(404, {"error": "No lyrics found"})

    def genius(req):
        if req.path == "/api/search/song":
            hits = search(songs, (req.arg("q"), lambda s: s["title"] + " " + s["artist"]))
            hits = hits[:int(req.arg("per_page", "5"))]
            return reply(200, {"response": {"sections": [{"hits": [
                {"result": {"title": s["title"], "artist_names": s["artist"],
                                            "url": "https://genius.com/" + slug(s)}} for s in hits]}]}})
        for s in songs:
            if req.path == "/" + slug(s):
                lines = "<br/>".join(html.escape(line) for line in s["plain"].split("\n"))
                page = ("<html><head><title>%s</title></head><body><div class=\"Lyrics\">"
                        "<div data-lyrics-container=\"true\" class=\"Lyrics__Container\">%s</div></div></body></html>"
                        % (html.escape(s["title"]), lines))
                return reply(200, page, "text/html; charset=utf-8")
        return reply(404, "<html><body>Page not found</body></html>", "text/html; charset=utf-8")

    def deezer(req):
        if req.path != "/search":
            return reply(404, {"error": {"type": "DataException", "message": "no data", "code": 800}})
        q = req.arg("q")
        fields = dict(re.findall(r'(artist|track):"([^"]*)"', q))
        if fields:
            hits = search(songs, (fields.get("track", ""), lambda s: s["title"]),
                          *([(fields["artist"], lambda s: s["artist"])] if fields.get("artist") else []))
        else:
            hits = search(songs, (q, lambda s: s["title"] + " " + s["artist"]))
        hits = hits[:int(req.arg("limit", "25"))]
        return reply(200, {"data": [{"title": s["title"], "duration": s["duration"], "artist": {"name": s["artist"]}}
                                    for s in hits]})

    def itunes(req):
        if req.path != "/search":
            return reply(404, {"errorMessage": "Invalid request"})
        hits = search(songs, (req.arg("term"), lambda s: s["title"] + " " + s["artist"]))[:int(req.arg("limit", "50"))]
        return reply(200, {"results": [
            {"trackName": s["title"], "artistName": s["artist"], "trackTimeMillis": s["duration"] * 1000} for s in hits]})

    return {"lrclib.net": lrclib, "api.lyrics.ovh": ovh, "genius.com": genius,
            "api.deezer.com": deezer, "itunes.apple.com": itunes}
