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
        if self.path == "/api/pairing-codes" and self.command == "POST":
            code = "%06d" % random.randrange(10 ** 6)
            codes[code] = [time.time() + args.code_lifetime, None]
            self.reply({"code": code, "expiresIn": args.code_lifetime})
        elif live and self.command == "GET" and not code[2]:
            self.reply({"paired": True, "screen": entry[1]} if entry[1] else {"paired": False})
        elif live and self.command == "POST" and code[2] and not entry[1]:
            playlists[len(playlists) + 1] = []
            entry[1] = {"id": len(playlists), "name": sent["name"]}
            self.reply(entry[1])
        elif screen in playlists:
            playlists[screen] = sent["items"] if self.command == "PUT" else playlists[screen]
            self.reply({"items": playlists[screen]})
        elif self.path.startswith("/media/") and os.path.isfile(media):
            with open(media, "rb") as f:
                self.reply(f.read())
        else:
            self.reply({"error": "not found"}, 404)

    do_POST = do_PUT = do_GET

    def reply(self, body, status=200):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


parser = argparse.ArgumentParser()
parser.add_argument("--port", type=int, default=18080)
parser.add_argument("--media", default="media")
parser.add_argument("--code-lifetime", type=int, default=300)
args = parser.parse_args()
ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
