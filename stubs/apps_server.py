#!/usr/bin/env python3
"""Stand-in for the free apps server that Settings reads, which can't be had here; written from the app's calls.
GET /api/apps.php: {"apps": [{"app": {"id", "package", "title", "desc"}}, ...]} from CATALOGUE, one app a line:
id, package, title, description, tab-separated. GET /images/<id>.png: that file from ICONS, sent as
application/octet-stream. Anything else: 404. Listens on 127.0.0.1:PORT (0: a free port) and prints its address.
Usage: python3 stubs/apps_server.py CATALOGUE ICONS PORT"""
import json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

catalogue, icons, port = sys.argv[1], sys.argv[2], int(sys.argv[3])


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        name = self.path[len("/images/"):]
        icon = os.path.join(icons, name)
        if self.path == "/api/apps.php":
            with open(catalogue, encoding="utf-8") as f:
                rows = [line.rstrip("\n").split("\t") for line in f if line.strip()]
            apps = [{"app": dict(zip(("id", "package", "title", "desc"), row))} for row in rows]
            self.answer(json.dumps({"apps": apps}).encode(), "application/json")
        elif self.path.startswith("/images/") and name.endswith(".png") and "/" not in name and os.path.isfile(icon):
            with open(icon, "rb") as f:
                self.answer(f.read(), "application/octet-stream")
        else:
            self.send_error(404)

    def answer(self, body, kind):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
print("http://127.0.0.1:%d" % server.server_address[1], flush=True)
server.serve_forever()
