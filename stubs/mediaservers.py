#!/usr/bin/env python3
"""Stand-in for the outside media services core.media talks to, on 127.0.0.1 (state in memory):
  /plextv/api/v2/...  plex.tv: PIN sign-in, user, resources (servers), shared_servers/friends (invites).
                      Point the app at it with ORGO_PLEX_TV_URL=<base>/plextv.
                      POST /plextv/link {"code"} plays the user entering the PIN at plex.tv/link.
  /pms/...            one Plex Media Server (the one /resources lists): identity, library sections, items with
                      Guids/files/view counts, episodes (allLeaves), section refresh, Fix Match (matches/match).
  /jellyfin/...       one Jellyfin server (admin "admin"/"secret"): System/Info(/Public), AuthenticateByName,
                      Auth/Keys, Sessions/Logout, Library/VirtualFolders, Items, PlayedItems, Users, Users/New,
                      Users/{id}/Policy.
  /mdblist/...        MDBList API (key "mdb-key"): user, lists/user, lists/{id}/items; 429 after
                      STUB_MDBLIST_LIMIT calls (default 1000).
  /test/state         the whole state as JSON (for tests).
Usage: mediaservers.py [port]   (0 = any free port); prints its base URL on the first line of stdout.
"""
import json, re, secrets, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs
import os

CATALOGUE = {603: ("The Matrix", 1999, "movie"), 27205: ("Inception", 2010, "movie"),
             1396: ("Breaking Bad", 2008, "show"), 1399: ("Game of Thrones", 2011, "show")}

state = {
    "pins": {},            # id -> {code, token}
    "accounts": {},        # plex account token -> {username, email}
    "server_token": "pms-" + secrets.token_hex(6),
    "machine": "machine-" + secrets.token_hex(4),
    "friends": [],         # {id, email, sections}
    "sections": [{"key": "1", "type": "movie", "title": "Movies", "path": "/media/movies"},
                 {"key": "2", "type": "show", "title": "TV Shows", "path": "/media/tv"}],
    "items": {             # ratingKey -> item
        "10": {"section": "1", "type": "movie", "title": "The Matrix", "year": 1999, "tmdb": 603,
               "file": "/media/movies/The Matrix (1999)/The Matrix (1999).mkv", "viewCount": 1},
        "11": {"section": "1", "type": "movie", "title": "Inception", "year": 2010, "tmdb": None,
               "file": "/media/movies/Inception (2010)/Inception (2010).mkv", "viewCount": 0},
        "20": {"section": "2", "type": "show", "title": "Breaking Bad", "year": 2008, "tmdb": 1396,
               "episodes": {"21": (1, 1), "22": (1, 2)}},
    },
    "scans": [],
    "jf": {"id": "jf-" + secrets.token_hex(4), "name": "Den", "admin": ("admin", "secret"), "user_id": "u-admin",
           "sessions": set(), "keys": [], "played": set(),
           "users": [{"Id": "u-admin", "Name": "admin", "Policy": {"IsAdministrator": True, "IsDisabled": False, "EnableAllFolders": True}}],
           "libraries": [{"Name": "Movies", "LibraryOptions": {"SaveLocalMetadata": False, "MetadataSavers": []}},
                         {"Name": "Shows", "LibraryOptions": {"SaveLocalMetadata": True, "MetadataSavers": ["Nfo"]}}],
           "items": [{"Id": "m1", "Name": "The Matrix", "Type": "Movie", "ProviderIds": {"Tmdb": "603"}, "Path": "/media/movies/The Matrix (1999)"},
                     {"Id": "s1", "Name": "Breaking Bad", "Type": "Series", "ProviderIds": {"Tmdb": "1396"}, "Path": "/media/tv/Breaking Bad"},
                     {"Id": "e1", "Name": "Pilot", "Type": "Episode", "SeriesId": "s1", "ParentIndexNumber": 1, "IndexNumber": 1},
                     {"Id": "e2", "Name": "Special", "Type": "Episode", "SeriesId": "s1"}]},
    "mdb": {"key": "mdb-key", "calls": 0,
            "lists": {7: {"name": "Top Picks", "movies": [{"id": 603, "title": "The Matrix", "release_year": 1999, "mediatype": "movie"},
                                                          {"id": 27205, "title": "Inception", "release_year": 2010, "mediatype": "movie"}],
                          "shows": [{"id": 1396, "title": "Breaking Bad", "release_year": 2008, "tvdb_id": 81189, "mediatype": "show"},
                                    {"title": "Game of Thrones", "release_year": 2011, "tvdb_id": 121361, "mediatype": "show"}]}}},
}
LIMIT = int(os.environ.get("STUB_MDBLIST_LIMIT", "1000"))


class Refuse(Exception):
    def __init__(self, status, message=""):
        self.status, self.message = status, message


def plex_item(rk, item):
    out = {"ratingKey": rk, "key": f"/library/metadata/{rk}", "type": item["type"], "title": item["title"], "year": item["year"],
           "Guid": [{"id": f"tmdb://{item['tmdb']}"}] if item.get("tmdb") else [],
           "guid": f"plex://{item['type']}/{item['tmdb'] or 'unmatched-' + rk}"}
    if item["type"] == "movie":
        out["viewCount"] = item.get("viewCount", 0)
        out["Media"] = [{"Part": [{"file": item["file"]}]}]
    else:
        eps = item.get("episodes", {})
        out["leafCount"] = len(eps)
        out["viewedLeafCount"] = 0
    return out


def container(**kw):
    return {"MediaContainer": kw}


def plextv(h, method, path, q, body):
    cid = h.headers.get("X-Plex-Client-Identifier")
    if not cid:
        raise Refuse(400, "X-Plex-Client-Identifier missing")
    if path == "/link" and method == "POST":       # the user enters the code at plex.tv/link
        for pin in state["pins"].values():
            if pin["code"] == body.get("code") and pin["token"] is None:
                pin["token"] = "acct-" + secrets.token_hex(6)
                state["accounts"][pin["token"]] = {"username": body.get("username", "jordan"), "email": body.get("email", "jordan@example.com")}
                return {"linked": True}
        raise Refuse(404, "no such code")
    m = re.fullmatch(r"/api/v2/(.*)", path)
    if not m:
        raise Refuse(404)
    route = m.group(1)
    if route == "pins" and method == "POST":
        pid = len(state["pins"]) + 1001
        state["pins"][pid] = {"code": secrets.token_hex(2).upper(), "token": None, "client": cid}
        return {"id": pid, "code": state["pins"][pid]["code"], "expiresIn": 900}
    if route.startswith("pins/") and method == "GET":
        pin = state["pins"].get(int(route[5:]))
        if not pin or pin["client"] != cid:
            raise Refuse(404)
        return {"id": int(route[5:]), "code": pin["code"], "authToken": pin["token"]}
    account = state["accounts"].get(h.headers.get("X-Plex-Token"))
    if account is None:
        raise Refuse(401, "unauthorized")
    base = h.base()
    if route == "user":
        return account
    if route.startswith("resources"):
        return [{"name": "Living Room", "clientIdentifier": state["machine"], "provides": "server", "owned": True,
                 "accessToken": state["server_token"],
                 "connections": [{"uri": base + "/pms", "local": True, "relay": False}]}]
    if route == "shared_servers" and method == "POST":
        if body.get("machineIdentifier") != state["machine"] or "@" not in body.get("invitedEmail", ""):
            raise Refuse(422, "bad invite")
        friend = {"id": len(state["friends"]) + 1, "email": body["invitedEmail"], "sections": body.get("librarySectionIds", [])}
        state["friends"].append(friend)
        return friend
    if route == "friends" and method == "GET":
        return state["friends"]
    if route.startswith("friends/") and method == "DELETE":
        before = len(state["friends"])
        state["friends"] = [f for f in state["friends"] if str(f["id"]) != route[8:]]
        if len(state["friends"]) == before:
            raise Refuse(404)
        return {}
    raise Refuse(404)


def pms(h, method, path, q, body):
    if path == "/identity":
        return container(machineIdentifier=state["machine"], version="1.40.0", claimed=True)
    if h.headers.get("X-Plex-Token") != state["server_token"]:
        raise Refuse(401)
    items = state["items"]
    if path == "/library/sections":
        return container(Directory=[{"key": s["key"], "type": s["type"], "title": s["title"], "Location": [{"path": s["path"]}]}
                                    for s in state["sections"]])
    m = re.fullmatch(r"/library/sections/(\w+)/(all|refresh)", path)
    if m:
        key, what = m.groups()
        if what == "refresh":
            state["scans"].append({"section": key, "path": q.get("path", [None])[0]})
            return {}
        rows = [plex_item(rk, it) for rk, it in items.items() if it["section"] == key]
        if q.get("X-Plex-Container-Size") == ["0"]:
            return container(totalSize=len(rows), size=0)
        return container(totalSize=len(rows), Metadata=rows)
    m = re.fullmatch(r"/library/metadata/(\w+)(/allLeaves|/matches|/match)?", path)
    if m:
        rk, what = m.groups()
        if what == "/allLeaves":
            show = items.get(rk)
            if not show or show["type"] != "show":
                raise Refuse(404)
            return container(Metadata=[{"ratingKey": k, "parentIndex": s, "index": e} for k, (s, e) in show["episodes"].items()])
        item = items.get(rk)
        if not item:
            raise Refuse(404)
        if what == "/matches":
            title = q.get("title", [""])[0]
            hit = re.fullmatch(r"tmdb-(\d+)", title)
            tmdb = int(hit.group(1)) if hit else None
            found = CATALOGUE.get(tmdb)
            results = [{"guid": f"plex://{found[2]}/{tmdb}", "name": found[0], "year": found[1], "score": 100}] if found else []
            return container(SearchResult=results)
        if what == "/match" and method == "PUT":
            hit = re.fullmatch(r"plex://\w+/(\d+)", q.get("guid", [""])[0])
            if not hit:
                raise Refuse(400, "bad guid")
            item["tmdb"] = int(hit.group(1))
            return {}
        return container(Metadata=[plex_item(rk, item)])
    raise Refuse(404)


def jellyfin(h, method, path, q, body):
    jf = state["jf"]
    if path == "/System/Info/Public":
        return {"Id": jf["id"], "ServerName": jf["name"], "Version": "10.9.0"}
    if path == "/Users/AuthenticateByName" and method == "POST":
        if (body.get("Username"), body.get("Pw")) != jf["admin"]:
            raise Refuse(401)
        token = "sess-" + secrets.token_hex(6)
        jf["sessions"].add(token)
        return {"AccessToken": token, "User": {"Id": jf["user_id"], "Name": jf["admin"][0], "Policy": {"IsAdministrator": True}}}
    token = (re.search(r'Token="([^"]+)"', h.headers.get("Authorization", "")) or [None, None])[1]
    is_session = token in jf["sessions"]
    is_key = token in [k["AccessToken"] for k in jf["keys"]]
    if not (is_session or is_key):
        raise Refuse(401)
    if path == "/Auth/Keys" and method == "POST":
        if not is_session:
            raise Refuse(403)
        jf["keys"].append({"AccessToken": "key-" + secrets.token_hex(8), "AppName": q.get("App", ["?"])[0],
                           "DateCreated": time.strftime("%Y-%m-%dT%H:%M:%S", time.gmtime()) + f".{len(jf['keys']):03d}Z"})
        return None
    if path == "/Auth/Keys" and method == "GET":
        return {"Items": jf["keys"]}
    if path.startswith("/Auth/Keys/") and method == "DELETE":
        key = path[len("/Auth/Keys/"):]
        if key not in [k["AccessToken"] for k in jf["keys"]]:
            raise Refuse(404)
        jf["keys"] = [k for k in jf["keys"] if k["AccessToken"] != key]
        return None
    if path == "/Sessions/Logout":
        jf["sessions"].discard(token)
        return None
    if path == "/System/Info":
        return {"Id": jf["id"], "ServerName": jf["name"], "Version": "10.9.0"}
    if path == "/Library/VirtualFolders":
        return jf["libraries"]
    if path == "/Items":
        types = set(q.get("IncludeItemTypes", [""])[0].split(","))
        term = q.get("SearchTerm", [""])[0].lower()
        user = q.get("UserId", [None])[0]
        rows = [dict(i) for i in jf["items"] if i["Type"] in types and term in i["Name"].lower()]
        if user:
            for r in rows:
                r["UserData"] = {"Played": (user, r["Id"]) in jf["played"]}
        return {"Items": rows, "TotalRecordCount": len(rows)}
    if path == "/Users" and method == "GET":
        return jf["users"]
    if path == "/Users/New" and method == "POST":
        name = (body.get("Name") or "").strip()
        if not name or name.lower() in [u["Name"].lower() for u in jf["users"]]:
            raise Refuse(400, f"A user with the name '{name}' already exists." if name else "Name is required")
        user = {"Id": "u-" + secrets.token_hex(4), "Name": name, "HasPassword": bool(body.get("Password")),
                "Policy": {"IsAdministrator": False, "IsDisabled": False, "EnableAllFolders": True}}
        jf["users"].append(user)
        return user
    m = re.fullmatch(r"/Users/([^/]+)/Policy", path)
    if m and method == "POST":
        user = next((u for u in jf["users"] if u["Id"] == m.group(1)), None)
        if user is None:
            raise Refuse(404)
        user["Policy"] = body
        return None
    m = re.fullmatch(r"/Users/([^/]+)/PlayedItems/([^/]+)", path)
    if m and method == "POST":
        if m.group(2) not in [i["Id"] for i in jf["items"]]:
            raise Refuse(404)
        jf["played"].add((m.group(1), m.group(2)))
        return {"Played": True}
    raise Refuse(404)


def mdblist(h, method, path, q, body):
    mdb = state["mdb"]
    mdb["calls"] += 1
    if mdb["calls"] > LIMIT:
        raise Refuse(429, "rate limited")
    if q.get("apikey", [None])[0] != mdb["key"]:
        raise Refuse(401, "invalid api key")
    if path == "/user":
        return {"user_id": 1, "username": "listfan", "api_requests": LIMIT, "api_requests_count": mdb["calls"]}
    if path == "/lists/user":
        return [{"id": i, "name": l["name"], "items": len(l["movies"]) + len(l["shows"])} for i, l in mdb["lists"].items()]
    m = re.fullmatch(r"/lists/(\d+)/items", path)
    if m and int(m.group(1)) in mdb["lists"]:
        l = mdb["lists"][int(m.group(1))]
        return {"movies": l["movies"], "shows": l["shows"]}
    raise Refuse(404)


ROUTES = {"/plextv": plextv, "/pms": pms, "/jellyfin": jellyfin, "/mdblist": mdblist}


def snapshot():
    jf = dict(state["jf"], sessions=len(state["jf"]["sessions"]), played=sorted(map(list, state["jf"]["played"])))
    return dict(state, jf=jf, mdb=dict(state["mdb"], lists={str(k): v for k, v in state["mdb"]["lists"].items()}))


class Handler(BaseHTTPRequestHandler):
    def base(self):
        return f"http://127.0.0.1:{self.server.server_port}"

    def handle_any(self, method):
        url = urlparse(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            body = json.loads(raw) if raw else {}
            if url.path == "/test/state":
                result, status = snapshot(), 200
            else:
                prefix = next((p for p in ROUTES if url.path == p or url.path.startswith(p + "/")), None)
                if prefix is None:
                    raise Refuse(404)
                result = ROUTES[prefix](self, method, url.path[len(prefix):], parse_qs(url.query), body)
                status = 200 if result is not None else 204
        except Refuse as r:
            result, status = {"error": r.message or "refused"}, r.status
        except (ValueError, KeyError) as e:
            result, status = {"error": str(e)}, 400
        data = b"" if status == 204 else json.dumps(result, default=list).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self): self.handle_any("GET")
    def do_POST(self): self.handle_any("POST")
    def do_PUT(self): self.handle_any("PUT")
    def do_DELETE(self): self.handle_any("DELETE")

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print(f"http://127.0.0.1:{server.server_port}", flush=True)
    server.serve_forever()
