#!/usr/bin/env python3
"""Stand-in for the signage backend, which can't be had here; see README.md."""
import argparse, json, os, random, re, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

codes, playlists = {}, {}  # code -> [expiry time, screen once paired]; screen id -> items


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        sent = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or "{}")
        code = re.fullmatch(r"/api/pairing-codes/(\d+)(/pair)?", self.path)
        entry = codes.get(code and code[1])
        live = entry and (entry[1] or entry[0] > time.time())
        screen = re.fullmatch(r"/api/screens/(\d+)/playlist", self.path)
        screen = screen and int(screen[1])
        media = os.path.join(args.media, os.path.basename(self.path))
        body = None
        if self.path == "/api/pairing-codes" and self.command == "POST":
            code = "%06d" % random.randrange(10 ** 6)
            codes[code] = [time.time() + args.code_lifetime, None]
            body = {"code": code, "expiresIn": args.code_lifetime}
        elif live and self.command == "GET" and not code[2]:
            body = {"paired": True, "screen": entry[1]} if entry[1] else {"paired": False}
        elif live and self.command == "POST" and code[2] and not entry[1]:
            playlists[len(playlists) + 1] = []
            body = entry[1] = {"id": len(playlists), "name": sent["name"]}
        elif screen in playlists:
            playlists[screen] = sent["items"] if self.command == "PUT" else playlists[screen]
            body = {"items": playlists[screen]}
        elif self.path.startswith("/media/") and os.path.isfile(media):
            with open(media, "rb") as f:
                body = f.read()
        self.send_response(404 if body is None else 200)
        self.end_headers()
        self.wfile.write(body if isinstance(body, bytes) else json.dumps(body).encode())

    do_POST = do_PUT = do_GET


parser = argparse.ArgumentParser()
parser.add_argument("--port", type=int, default=18080)
parser.add_argument("--media", default="media")
parser.add_argument("--code-lifetime", type=int, default=300)
args = parser.parse_args()
ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
