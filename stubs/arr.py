#!/usr/bin/env python3
"""Stand-in for Radarr, Sonarr or Prowlarr (one program per run), for local runs and tests.

Not the real servers: python3 standard library only, state kept in memory while it runs, listening on
127.0.0.1. Start:  python3 stubs/arr.py radarr|sonarr|prowlarr [PORT] [API_KEY]
(PORT 0 or none picks a free port; API_KEY defaults to ARR_STUB_KEY or "test-key"). It prints the URL it bound.
Every call needs the X-Api-Key header, else 401. It serves the calls src/main/java/ai/zallavel/core/arr makes:
  both v3 apps: system/status, rootfolder, qualityprofile, qualitydefinition(+/update), customformat,
    config/naming|downloadclient, queue (+DELETE), history/since, history/failed/<id>, parse, command;
  Radarr: movie (?tmdbId, /<id>, POST, /editor), movie/lookup/tmdb, history/movie;
  Sonarr: series (/<id>, POST, /editor), series/lookup, episode, episode/monitor, history/series, tag, releaseprofile;
  Prowlarr (v1): system/status, indexer, indexer/schema, appprofile, applications (+/schema, PUT).
Each write call (POST, PUT, DELETE) is logged on stderr with its status and the title/ids it carried.
Test-only: POST /test/seed {"<collection>": [objects]} adds rows (ids given when missing), e.g. movie, series,
episode, queue, history, catalogue (what lookups find), indexerschema; GET /test/state/<collection> reads one back.
"""
import json, re, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

APP = (sys.argv[1] if len(sys.argv) > 1 else "radarr").lower()
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 0
KEY = sys.argv[3] if len(sys.argv) > 3 else __import__("os").environ.get("ARR_STUB_KEY", "test-key")
NAME = {"radarr": "Radarr", "sonarr": "Sonarr", "prowlarr": "Prowlarr"}[APP]
API = "/api/v1" if APP == "prowlarr" else "/api/v3"
LOCK = threading.RLock()

QUALITIES = ["Unknown", "SDTV", "DVD", "WEBDL-1080p", "HDTV-720p", "WEBDL-720p", "Bluray-720p", "Bluray-1080p",
             "HDTV-1080p", "WEBRip-720p", "WEBRip-1080p", "HDTV-2160p", "WEBRip-2160p", "WEBDL-2160p", "Bluray-2160p",
             "Remux-1080p", "Remux-2160p"]
db = {name: [] for name in ["rootfolder", "qualityprofile", "customformat", "queue", "history", "command", "movie",
                            "series", "episode", "tag", "releaseprofile", "catalogue", "indexer", "indexerschema",
                            "appprofile", "applications", "blocklist"]}
db["qualitydefinition"] = [{"id": i + 1, "quality": {"id": i, "name": q}, "title": q, "minSize": 0, "maxSize": None,
                            "preferredSize": None} for i, q in enumerate(QUALITIES)]
db["qualityprofile"] = [{"id": i + 1, "name": n, "upgradeAllowed": False, "cutoff": 0, "items": [], "formatItems": []}
                        for i, n in enumerate(["Any", "SD", "HD-720p", "HD-1080p", "Ultra-HD", "HD - 720p/1080p"])]
db["appprofile"] = [{"id": 1, "name": "Standard"}]
config = {"naming": {"id": 1, "renameEpisodes": True, "renameMovies": True},
          "downloadclient": {"id": 1, "enableCompletedDownloadHandling": True}}
APP_FIELDS = ["prowlarrUrl", "baseUrl", "apiKey", "syncCategories"]
SCHEMAS = [{"implementation": a, "implementationName": a, "name": "", "syncLevel": "addOnly",
            "fields": [{"name": f, "value": None} for f in APP_FIELDS]} for a in ("Radarr", "Sonarr")]


def add(collection, row):
    rows = db[collection]
    if not row.get("id"):
        row["id"] = max([r["id"] for r in rows], default=0) + 1
    rows.append(row)
    return row


def find(collection, rid):
    return next((r for r in db[collection] if r["id"] == rid), None)


def key_of(title):
    return re.sub(r"[^a-z0-9]", "", (title or "").lower())


def parse(title):
    """Reads a release name the way the apps do, as far as this stand-in needs."""
    name = re.sub(r"\.(mkv|mp4|avi|m4v)$", "", title, flags=re.I)
    if APP == "sonarr":
        m = re.match(r"^(?:\[[^\]]*\]\s*)?(.+?)[ ._-]+S(\d{1,2})E(\d{1,3})(?:-?E(\d{1,3}))?", name, re.I)
        info = None
        if m:
            eps = [int(m.group(3))] + ([int(m.group(4))] if m.group(4) else [])
            info = {"seriesTitle": m.group(1), "seasonNumber": int(m.group(2)), "episodeNumbers": eps,
                    "absoluteEpisodeNumbers": []}
        else:
            m = re.match(r"^(?:\[[^\]]*\]\s*)?(.+?) - (\d{1,4})\b", name)
            if m:
                info = {"seriesTitle": m.group(1), "seasonNumber": None, "episodeNumbers": [],
                        "absoluteEpisodeNumbers": [int(m.group(2))]}
        series = info and next((s for s in db["series"] if key_of(s["title"]) == key_of(info["seriesTitle"])), None)
        return {"title": title, "parsedEpisodeInfo": info, "series": series}
    m = re.match(r"^(.+?)[ ._(\[]+((?:19|20)\d{2})\b", name)
    info = m and {"movieTitle": m.group(1).replace(".", " ").strip(), "movieTitles": [m.group(1).replace(".", " ").strip()],
                  "year": int(m.group(2))}
    movie = info and next((x for x in db["movie"] if key_of(x["title"]) == key_of(info["movieTitle"])), None)
    return {"title": title, "parsedMovieInfo": info, "movie": movie}


def history_rows(match, with_episode=False):
    rows = [dict(h) for h in db["history"] if all(h.get(k) == v for k, v in match.items())]
    if with_episode:
        for h in rows:
            episode = find("episode", h.get("episodeId"))
            if episode:
                h["episode"] = episode
    return rows


def in_library(item):
    """The catalogue item with its library id when the library holds it."""
    field = "tvdbId" if APP == "sonarr" else "tmdbId"
    held = next((x for x in db["series" if APP == "sonarr" else "movie"] if x.get(field) == item.get(field)), None)
    return dict(item, id=held["id"]) if held else dict(item, id=0)


def handle(method, path, query, body):
    """Returns (status, answer) for one call under the API root."""
    parts = path.strip("/").split("/")
    head, rest = parts[0], parts[1:]
    rid = int(rest[0]) if rest and rest[0].isdigit() else None
    if head == "system" and rest == ["status"]:
        return 200, {"appName": NAME, "instanceName": NAME, "version": "5.0.0.0-stub"}
    if head == "config" and rest and rest[0] in config:
        if method == "PUT":
            config[rest[0]] = dict(body, id=config[rest[0]]["id"])
        return 200, config[rest[0]]
    if head == "qualitydefinition" and rest == ["update"] and method == "PUT":
        for row in body:
            current = find("qualitydefinition", row["id"])
            if current:
                current.update({k: row[k] for k in ("minSize", "maxSize", "preferredSize") if k in row})
        return 202, db["qualitydefinition"]
    if head == "queue":
        if method == "DELETE":
            row = find("queue", rid)
            if not row:
                return 404, {"message": "Queue item not found"}
            db["queue"].remove(row)
            return 200, {}
        rows = [dict(q) for q in db["queue"]]
        for q in rows:
            if query.get("includeMovie") == "true":
                q["movie"] = find("movie", q.get("movieId"))
            if query.get("includeSeries") == "true":
                q["series"] = find("series", q.get("seriesId"))
        return 200, {"page": 1, "pageSize": len(rows), "totalRecords": len(rows), "records": rows}
    if head == "history":
        if rest[:1] == ["since"]:
            return 200, [h for h in db["history"] if h.get("date", "") >= query.get("date", "")]
        if rest[:1] == ["movie"]:
            return 200, history_rows({"movieId": int(query["movieId"])})
        if rest[:1] == ["series"]:
            return 200, history_rows({"seriesId": int(query["seriesId"])}, query.get("includeEpisode") == "true")
        if rest[:1] == ["failed"] and method == "POST":
            grab = find("history", int(rest[1]))
            if not grab:
                return 404, {"message": "History item not found"}
            add("blocklist", {"sourceTitle": grab.get("sourceTitle"), "movieId": grab.get("movieId"),
                              "seriesId": grab.get("seriesId")})
            add("history", dict(grab, id=0, eventType="downloadFailed"))
            return 200, {}
    if head == "parse":
        return 200, parse(query.get("title", ""))
    if head == "command" and method == "POST":
        return 201, add("command", dict(body, status="queued"))
    if head == "movie" and rest[:1] == ["lookup"]:
        item = next((c for c in db["catalogue"] if c.get("tmdbId") == int(query.get("tmdbId", 0))), None)
        return (200, in_library(item)) if item else (404, {"message": "Movie not found"})
    if head == "series" and rest[:1] == ["lookup"]:
        term = query.get("term", "")
        m = re.match(r"tvdb:(\d+)", term)
        hits = [c for c in db["catalogue"] if (c.get("tvdbId") == int(m.group(1)) if m else key_of(term) in key_of(c.get("title")))]
        return 200, [in_library(c) for c in hits]
    if head in ("movie", "series") and rest[:1] == ["editor"] and method == "PUT":
        ids = body.get("movieIds") or body.get("seriesIds") or []
        for item in (find(head, i) for i in ids):
            if item is None:
                continue
            if "monitored" in body:
                item["monitored"] = body["monitored"]
            if "tags" in body:
                tags = set(item.get("tags", []))
                tags = tags | set(body["tags"]) if body.get("applyTags") == "add" else \
                    tags - set(body["tags"]) if body.get("applyTags") == "remove" else set(body["tags"])
                item["tags"] = sorted(tags)
        return 202, {}
    if head == "episode" and rest == ["monitor"] and method == "PUT":
        for episode in (find("episode", i) for i in body.get("episodeIds", [])):
            if episode:
                episode["monitored"] = body.get("monitored", True)
        return 202, {}
    if head == "episode" and method == "GET":
        return 200, [e for e in db["episode"] if e.get("seriesId") == int(query.get("seriesId", 0))]
    if head == "indexer" and rest == ["schema"]:
        return 200, db["indexerschema"]
    if head == "applications" and rest == ["schema"]:
        return 200, SCHEMAS
    if head == "movie" and method == "GET" and "tmdbId" in query:
        return 200, [m for m in db["movie"] if m.get("tmdbId") == int(query["tmdbId"])]
    if head in db:
        return crud(head, method, rid, body)
    return 404, {"message": "Not found: " + path}


def crud(collection, method, rid, body):
    if method == "GET":
        if rid is None:
            return 200, db[collection]
        row = find(collection, rid)
        return (200, row) if row else (404, {"message": "Not found"})
    if method == "POST":
        refusal = refuse(collection, body)
        if refusal:
            return 400, [{"propertyName": "", "errorMessage": refusal}]
        return 201, add(collection, dict(body, id=0))
    if method == "PUT":
        row = find(collection, rid)
        if not row:
            return 404, {"message": "Not found"}
        row.clear()
        row.update(body, id=rid)
        return 202, row
    if method == "DELETE":
        row = find(collection, rid)
        if row:
            db[collection].remove(row)
        return (200, {}) if row else (404, {"message": "Not found"})
    return 405, {"message": "Method not allowed"}


def refuse(collection, body):
    """The validation the real apps apply to an add, as far as the client depends on it."""
    same = lambda field: any(r.get(field) == body.get(field) for r in db[collection])
    if collection == "rootfolder" and same("path"):
        return "Path is already configured as a root folder"
    if collection == "movie" and same("tmdbId"):
        return "This movie has already been added"
    if collection == "series" and same("tvdbId"):
        return "This series has already been added"
    if collection in ("tag", "customformat", "qualityprofile", "releaseprofile") and (same("label") if collection == "tag" else same("name")):
        return "Should be unique"
    if collection == "indexer":
        if not body.get("appProfileId"):
            return "App Profile must be set"
        if same("definitionName"):
            return "Should be unique"
    return None


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def answer(self, status, payload):
        data = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def serve(self, method):
        url = urlsplit(self.path)
        query = dict(parse_qsl(url.query))
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        body = json.loads(raw) if raw.strip() else {}
        with LOCK:
            if url.path == "/test/seed" and method == "POST":
                for collection, rows in body.items():
                    for row in rows:
                        add(collection, dict(row))
                return self.answer(200, {})
            if url.path.startswith("/test/state/"):
                name = url.path.rsplit("/", 1)[1]
                return self.answer(200, config.get(name) or db.get(name, []))
            if self.headers.get("X-Api-Key") != KEY:
                return self.answer(401, {"message": "Unauthorized"})
            if not url.path.startswith(API + "/"):
                return self.answer(404, {"message": "Not found"})
            status, payload = handle(method, url.path[len(API):], query, body)
            if method != "GET":  # writes go to stderr as a log; reads stay quiet
                what = " ".join("%s=%s" % (k, body[k]) for k in ("title", "tmdbId", "tvdbId") if isinstance(body, dict) and k in body)
                print("%s %s %s -> %d %s" % (NAME, method, url.path, status, what), file=sys.stderr, flush=True)
            self.answer(status, payload)

    def do_GET(self):
        self.serve("GET")

    def do_POST(self):
        self.serve("POST")

    def do_PUT(self):
        self.serve("PUT")

    def do_DELETE(self):
        self.serve("DELETE")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print("http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()
