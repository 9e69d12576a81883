#!/usr/bin/env python3
"""Stand-in for the outside services the app can't reach here (lyrics, duration look-ups,
song recognition, cover art). Not the real services: one local HTTP server that answers from
catalogue.json by real look-ups. The app keeps its real URLs; the run and the tests send every
outgoing request here as http://127.0.0.1:PORT/<original host><original path>.

Usage: python3 stubs/server.py [PORT]   (0 or nothing: any free port; prints "PORT n" when ready)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)


def load_catalogue():
    with open(os.path.join(HERE, "catalogue.json"), encoding="utf-8") as f:
        return json.load(f)["songs"]


class Request:
    def __init__(self, method, path, query, body):
        self.method, self.path, self.query, self.body = method, path, query, body

    def arg(self, name, default=""):
        return self.query.get(name, [default])[0]

    def form(self):
        return {k: v[0] for k, v in parse_qs(self.body.decode("utf-8", "replace")).items()}


def reply(status, body, ctype="application/json; charset=utf-8", headers=None):
    """A handler's answer: (status, bytes, content type, extra headers)."""
    if not isinstance(body, (bytes, bytearray)):
        body = (json.dumps(body, ensure_ascii=False) if ctype.startswith("application/json") else body).encode("utf-8")
    return status, bytes(body), ctype, headers or {}


def routes(songs):
    import lyrics_stub
    import recognition_stub
    table = {}
    table.update(lyrics_stub.routes(songs))
    table.update(recognition_stub.routes(songs))
    return table


class Handler(BaseHTTPRequestHandler):
    table = {}

    def handle_any(self):
        parts = urlsplit(self.path)
        host, _, rest = parts.path.lstrip("/").partition("/")
        n = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(n) if n else b""
        req = Request(self.command, "/" + rest, parse_qs(parts.query), body)
        fn = self.table.get(host)
        try:
            status, data, ctype, extra = fn(req) if fn else reply(404, {"error": "no such host: " + host})
        except Exception as e:  # a stand-in fault answers 500, as a real server would
            status, data, ctype, extra = reply(500, {"error": repr(e)})
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in extra.items():
            for one in (v if isinstance(v, list) else [v]):
                self.send_header(k, one)
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = handle_any

    def log_message(self, fmt, *args):
        if os.environ.get("STUBS_LOG"):
            sys.stderr.write("stub: " + fmt % args + "\n")


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    Handler.table = routes(load_catalogue())
    srv = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("PORT %d" % srv.server_address[1], flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
