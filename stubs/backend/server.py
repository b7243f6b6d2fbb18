#!/usr/bin/env python3
"""STAND-IN for the site's backend: the plain page at /app/ and the API endpoints the app calls.

  python3 stubs/backend/server.py [--port 8765] [--data DIR] [--log FILE]

It works from its data files and the clock: the shop's favourites and their stock come from DATA/shop.json,
the seed/tool/decor slots end on their grid (slot seconds in shop.json) counted from now, weather windows
repeat on their period, and app-config comes from DATA/app-config.json, read on every request. A session is
the `sid` cookie that /app/ sets; the API answers `unauthorized` without one. Presence, push tokens and
purchase checks are appended to the log file as JSON lines. billing/iap/verify always answers unpaid.
Item icons (/icons/NAME.png) are solid squares in a colour made from NAME.
"""
import argparse, datetime, hashlib, json, os, struct, time, uuid, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
ARGS = None

PAGE = """<!doctype html><html lang="vi"><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1"><title>PTG VN</title>
<body style="font-family:sans-serif;margin:24px"><h1>PTG VN</h1>
<p>Trang thử của máy chủ giả lập (stubs/backend).</p>
<script>window.ptgNativeReply = function (id, json) { console.log('reply', id, JSON.stringify(json)); };</script>
</body></html>"""


def load(name):
    with open(os.path.join(ARGS.data, name), encoding="utf-8") as f:
        return json.load(f)


def record(event, **fields):
    if ARGS.log:
        with open(ARGS.log, "a", encoding="utf-8") as f:
            f.write(json.dumps(dict(event=event, at=int(time.time()), **fields), ensure_ascii=False) + "\n")


def iso(sec):
    return datetime.datetime.fromtimestamp(sec, datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def shop_watch(now):
    shop = load("shop.json")
    slots = {}
    for kind, every in shop["slots"].items():
        start = now - now % every
        slots[kind] = {"remain_sec": start + every - now, "ends_at": start + every, "created_at": iso(start)}
    weather = []
    for w in shop["weather"]:
        start = now - (now - w["offset_sec"]) % w["period_sec"]
        if now >= start + w["duration_sec"]:
            start += w["period_sec"]
        weather.append({k: w[k] for k in ("key", "name", "zone", "zone_key", "icon", "color")}
                       | {"starts_at": start, "ends_at": start + w["duration_sec"]})
    favorites = shop["favorites"]
    return {"ok": True, "server_now": now, "watch_count": len(favorites), "favorites": favorites,
            "slots": slots, "weather": weather, "maintenance": shop.get("maintenance", False)}


def icon_png(name, size=64):
    r, g, b = hashlib.md5(name.encode()).digest()[:3]
    row = b"\0" + bytes((r, g, b)) * size
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * size)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype="application/json; charset=utf-8", headers=()):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def session(self):
        for part in self.headers.get("Cookie", "").split(";"):
            k, _, v = part.strip().partition("=")
            if k == "sid" and v:
                return v
        return None

    def route(self, method):
        url = urlsplit(self.path)
        path, source = url.path, parse_qs(url.query).get("source", [""])[0]
        if method == "GET" and path.startswith("/app/"):
            cookie = [] if self.session() else [("Set-Cookie", "sid=" + uuid.uuid4().hex + "; Path=/")]
            return self.send(200, PAGE.encode(), "text/html; charset=utf-8", cookie)
        if method == "GET" and path.startswith("/icons/"):
            return self.send(200, icon_png(path[len("/icons/"):]), "image/png")
        if method == "GET" and path == "/api/native/app-config":
            return self.send(200, {"ok": True, "android": load("app-config.json")})
        sid = self.session()
        if not path.startswith("/api/"):
            return self.send(404, {"ok": False, "error": "not_found"})
        if sid is None:
            return self.send(401, {"ok": False, "error": "unauthorized", "message": "Chưa đăng nhập"})
        body = {}
        if method == "POST":
            raw = self.rfile.read(int(self.headers.get("Content-Length", 0) or 0))
            try:
                body = json.loads(raw or b"{}")
            except ValueError:
                return self.send(400, {"ok": False, "error": "bad_json"})
        endpoint = (method, path[len("/api/"):])
        if endpoint == ("GET", "native/shop-watch"):
            return self.send(200, shop_watch(int(time.time())))
        if endpoint == ("POST", "native/presence"):
            record("presence", sid=sid, source=source or body.get("source", ""))
            return self.send(200, {"ok": True})
        if endpoint in (("POST", "push/register"), ("POST", "push/unregister")):
            if not body.get("token"):
                return self.send(400, {"ok": False, "error": "no_token"})
            record(endpoint[1].replace("/", "_"), sid=sid, token=body["token"], platform=body.get("platform", ""))
            return self.send(200, {"ok": True})
        if endpoint == ("POST", "billing/iap/verify"):
            record("iap_verify", sid=sid, product_id=body.get("product_id", ""))
            return self.send(402, {"ok": False, "error": "not_paid",
                                   "message": "Chưa nhận được thanh toán cho giao dịch này"})
        return self.send(404, {"ok": False, "error": "not_found"})

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def log_message(self, fmt, *args):
        pass


def main():
    global ARGS
    p = argparse.ArgumentParser()
    p.add_argument("--port", type=int, default=8765)
    p.add_argument("--data", default=os.path.join(HERE, "data"))
    p.add_argument("--log", default="")
    ARGS = p.parse_args()
    ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
